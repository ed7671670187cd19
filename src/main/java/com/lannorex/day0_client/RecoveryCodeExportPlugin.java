/*
 * Writes a text string from Flutter as UTF-8 into a document the user creates on the system
 * create-document screen, then answers true or false. A "save" call checks its arguments, parks
 * the content and the reply in fields, and launches the screen. MainActivity forwards the outcome
 * to handleActivityResult, which writes and replies. Only one export can be pending at a time.
 */
package com.lannorex.day0_client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import text.Strings;

public final class RecoveryCodeExportPlugin implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "day0/recovery_code_export";
    /**
     * Differs from FileSavePlugin's 53361 and FileOpenPlugin's 53362, so MainActivity can route
     * results by code.
     */
    private static final int REQUEST_CREATE_DOCUMENT = 53360;

    public static final Companion Companion = new Companion();

    private final MainActivity activity;
    private MethodChannel.Result pendingResult;
    private String pendingContent;

    public RecoveryCodeExportPlugin(MainActivity activity) {
        this.activity = activity;
    }

    public void register(BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"save".equals(call.method)) {
            result.notImplemented();
            return;
        }
        if (pendingResult != null) {
            result.error("already_saving", null, null);
            return;
        }
        String fileName = call.argument("filename");
        if (fileName == null || Strings.isBlank(fileName)) fileName = null;
        String content = call.argument("content");
        // Empty content passes and yields an empty document; only a missing value is rejected.
        if (fileName == null || content == null) {
            result.error("invalid_request", null, null);
            return;
        }
        pendingContent = content;
        pendingResult = result;
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            activity.startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
        } catch (Exception error) {
            pendingContent = null;
            pendingResult = null;
            // A launch failure answers false, like a cancel, rather than an error.
            result.success(false);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CREATE_DOCUMENT) {
            return false;
        }
        MethodChannel.Result result = pendingResult;
        String content = pendingContent;
        // Cleared before replying, so the text is not held and a new export can start.
        pendingResult = null;
        pendingContent = null;
        if (result == null || content == null) {
            return true;
        }
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            result.success(false);
            return true;
        }
        // The write is synchronous, and an exception while writing or closing is caught below and
        // answers false.
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IllegalStateException("output unavailable");
            output.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            result.success(false);
            return true;
        }
        // true is sent only after the stream has closed without error.
        result.success(true);
        return true;
    }

    public static final class Companion {
        private Companion() {}
    }
}
