/*
 * Handles the open call by launching the system app-details settings screen for this app's package
 * and replies whether the launch went through; any other method name gets notImplemented.
 */
package com.lannorex.day0_client;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import intrinsics.ConstructorMarker;
import intrinsics.Equality;

public final class AppSettingsPlugin implements MethodChannel.MethodCallHandler {
   public static final String CHANNEL = "day0/app_settings";
   private final MainActivity activity;
   public static final AppSettingsPlugin.Companion Companion = new AppSettingsPlugin.Companion(null);

   public AppSettingsPlugin(MainActivity activity) {
      this.activity = activity;
   }

   public final void register(BinaryMessenger messenger) {
      new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if (Equality.areEqual(call.method, "open")) {
         boolean opened = false;

         try {
            // The package URI built from the activity's own package name points settings at this
            // app's page.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", this.activity.getPackageName(), null));
            this.activity.startActivity(intent);
            opened = true;
         } catch (Exception e) {
         }

         // An exception from startActivity is swallowed, so Flutter gets false instead of an
         // error; true only means the launch call returned.
         result.success(opened);
      } else {
         result.notImplemented();
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(ConstructorMarker marker) {
         this();
      }
   }
}
