/*
 * Computes one value per kind each time produce is called. Kinds 0 to 2 call the key-store methods
 * of three plugins, kind 3 draws a random integer, and kind 4 creates a new SharedInstance. Kinds
 * 5 and 6 return ImagePickerApi.Companion.g() and UrlLauncherApi.Companion.c(). Any other kind
 * returns the fixed integer 0x02000000, boxed.
 */
package com.lannorex.day0_client;

import functions.Producer;

import io.flutter.plugins.imagepicker.ImagePickerApi;
import io.flutter.plugins.urllauncher.UrlLauncherApi;

import random.RandomSource;

import shared.SharedInstance;

public final class ValueSupplier implements Producer {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object produce() {
        switch (kind) {
            case 0:
                return AccountSessionPlugin.loadKeyStore();
            case 1:
                return CloudKeyStorePlugin.loadKeyStore();
            case 2:
                return FieldKeyStorePlugin.createAndroidKeyStore();
            case 3:
                {
                    // Random value in [65536, Integer.MAX_VALUE].
                    // nextInt(2147418112) gives 0 to 2147418111; adding 65536 gives 65536 to
                    // 2147483647 without overflow.
                    return RandomSource.defaultSource.generator().nextInt(2147418112) + 65536;
                }
            case 4:
                return new SharedInstance();
            case 5:
                return ImagePickerApi.Companion.g();
            case 6:
                return UrlLauncherApi.Companion.c();
            default:
                return 0x02000000;
        }
    }
}
