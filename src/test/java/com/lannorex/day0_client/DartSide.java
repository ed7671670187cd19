package com.lannorex.day0_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Dart side of the app, for the tests and the start example: launches MainActivity on a device
 * with a keystore, sends method calls through the engine's messenger and answers the system's
 * document pickers.
 */
class DartSide {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** Launches the app; a non-null intent is the one the activity is started with. */
    DartSide(Intent launch) {
        // Installed before the activity is built, so the keystore is there when the plugins first
        // use it.
        AndroidKeyStoreProvider.install();
        controller = launch == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, launch);
        // setup runs the activity through create, start and resume before the first call.
        activity = controller.setup().get();
    }

    void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, method, arguments, reply);
        // Runs pending main-looper work, so answers that wait on no outside event have arrived
        // when send returns.
        idle();
    }

    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        send(channel, method, arguments, reply);
        return reply;
    }

    /**
     * Answers the pending document picker with the file, or cancels it when file is null; returns
     * the intent the picker was started with.
     */
    Intent answerPicker(File file) {
        // A picker must already have been started. Otherwise picker is null and the next line
        // fails.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent,
                file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        idle();
        return picker.intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 5 s is 5_000_000_000 ns. nanoTime is used because it is monotonic.
        long end = System.nanoTime() + 5_000_000_000L;
        // Returns quietly on timeout, so callers check the outcome themselves.
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    /** A reply as the Dart side sees it; answers counts how often it was answered. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Counts answers of every kind, so a test can tell one reply from none or several.
         */
        int answers;
        Object value;
        String error;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            answers++;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers++;
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            answers++;
            notImplemented = true;
        }
    }
}
