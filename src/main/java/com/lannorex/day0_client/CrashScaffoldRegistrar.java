/*
 * A singleton with a register hook that takes a FlutterEngine and leaves it as it is; the private
 * constructor makes INSTANCE the only instance.
 */
package com.lannorex.day0_client;

import io.flutter.embedding.engine.FlutterEngine;

public final class CrashScaffoldRegistrar {
   public static final CrashScaffoldRegistrar INSTANCE = new CrashScaffoldRegistrar();

   private CrashScaffoldRegistrar() {
   }

   // Registers nothing on the engine.
   public final void register(FlutterEngine flutterEngine) {
   }
}
