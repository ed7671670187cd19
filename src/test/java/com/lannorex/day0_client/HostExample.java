/*
 * Reads a calls file line by line and plays each line against a launched MainActivity: channel
 * calls with printed replies, picker answers, biometric outcomes, new links, and pause or resume
 * with the window's secure flag printed. The app is launched when the first line needs it, with a
 * link as the launch intent when that first line is a link. An AtomicInteger shared with Printer
 * counts replies, so a pick line can wait for its late answer.
 */
package com.lannorex.day0_client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The start example, not a test: launches MainActivity under Robolectric and plays the Dart side,
 * the document pickers and the biometric prompt from the calls file named by -Dcalls (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final AtomicInteger answered = new AtomicInteger();
    private DartSide app;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name the calls file with -Dcalls=PATH");
        for (String raw : Files.readAllLines(Paths.get(calls))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A limit of three words keeps everything after the method as the third word, so JSON
            // arguments may contain spaces.
            String[] words = line.split("\\s+", 3);
            // Only a link read before the app exists becomes the launch intent; later links go to
            // newIntent.
            if (words[0].equals("link") && app == null) {
                app = new DartSide(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                continue;
            }
            if (app == null) app = new DartSide(null);
            // The reply count taken before this line lets pick wait for the answer this line
            // causes.
            int before = answered.get();
            switch (words[0]) {
                case "pick":
                    app.answerPicker(new File(words[1]).getAbsoluteFile());
                    // file_open copies the document on a background thread before it answers.
                    DartSide.idleUntil(() -> answered.get() > before);
                    break;
                case "cancel":
                    app.answerPicker(null);
                    break;
                case "prompt":
                    if (words[1].equals("ok")) {
                        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    } else {
                        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled by the user");
                    }
                    break;
                case "link":
                    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                    break;
                case "pause":
                case "resume":
                    if (words[0].equals("pause")) app.controller.pause(); else app.controller.resume();
                    System.out.println(words[0] + " -> secure "
                            + shadowOf(app.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
                    break;
                default:
                    // Any other first word is a channel, the second a method and the optional
                    // third JSON arguments, as in day0/cloud_key deviceKek.
                    app.send(words[0], words[1], words.length < 3 ? null : arguments(words[2]),
                            new Printer(words[0] + " " + words[1]));
            }
            // Idling after every line runs the callbacks the step queued before the next line is
            // read.
            DartSide.idle();
        }
    }

    /** JSON arguments; inside an object, an array of numbers becomes byte[] as Uint8List arrives. */
    private static Object arguments(String json) throws Exception {
        Object value = new JSONTokener(json).nextValue();
        // A top-level value that is not an object is passed as is, except that JSON null becomes
        // Java null.
        if (!(value instanceof JSONObject)) return value == JSONObject.NULL ? null : value;
        JSONObject object = (JSONObject) value;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object item = object.get(key);
            if (item instanceof JSONArray) {
                JSONArray array = (JSONArray) item;
                byte[] bytes = new byte[array.length()];
                // Each number is cast to a byte, so 255 becomes -1, the bit pattern of 0xff.
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.getInt(i);
                item = bytes;
            }
            map.put(key, item == JSONObject.NULL ? null : item);
        }
        return map;
    }

    /** Prints each reply when it arrives. */
    private final class Printer implements MethodChannel.Result {
        private final String call;

        Printer(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            // Byte arrays print as two hex digits per byte, so {1, -1} prints as 01ff; other
            // results use String.valueOf.
            String shown = String.valueOf(result);
            if (result instanceof byte[]) {
                StringBuilder hex = new StringBuilder();
                for (byte b : (byte[]) result) hex.append(String.format("%02x", b));
                shown = hex.toString();
            }
            print("success " + shown);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            print("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            print("notImplemented");
        }

        private void print(String outcome) {
            // Every kind of reply bumps the shared count that a pick line waits on.
            answered.incrementAndGet();
            System.out.println(call + " -> " + outcome);
        }
    }
}
