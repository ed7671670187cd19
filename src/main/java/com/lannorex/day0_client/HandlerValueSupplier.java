/*
 * Defers a lookup on one of three plugins until produce is called. Kind 0 uses
 * AccountSessionPlugin, kind 1 uses CloudKeyStorePlugin, and any other kind uses
 * FieldKeyStorePlugin. The stored handler is cast to that type, so a mismatched pair throws
 * ClassCastException.
 */
package com.lannorex.day0_client;

import functions.Producer;

import io.flutter.plugin.common.MethodChannel;

public final class HandlerValueSupplier implements Producer {
    public final int kind;

    public HandlerValueSupplier(MethodChannel.MethodCallHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }
    public final MethodChannel.MethodCallHandler handler;

    @Override
    public final Object produce() {
        switch (kind) {
            case 0:
                return AccountSessionPlugin.prefsFor((AccountSessionPlugin)this.handler);
            case 1:
                return CloudKeyStorePlugin.prefsFor((CloudKeyStorePlugin)this.handler);
            default:
                return FieldKeyStorePlugin.prefsOf((FieldKeyStorePlugin)this.handler);
        }
    }
}
