/*
 * Saves a byte array from Flutter to a location the user picks on the system create-document
 * screen. A "save" call checks its arguments, parks the bytes and the reply in fields, and
 * launches the screen. MainActivity forwards the outcome to handleActivityResult, which writes the
 * bytes and replies with the document URI string, or with null on a cancel or any failure. The
 * fields allow only one save at a time.
 */
package com.lannorex.day0_client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.OutputStream;
import java.util.Map;

import text.Strings;

public final class FileSavePlugin implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "day0/file_save";
    /**
     * Must differ from 53360 and 53362 so MainActivity can route each result by its code.
     */
    private static final int REQUEST_CREATE_DOCUMENT = 53361;

    public static final Companion Companion = new Companion();

    private final MainActivity activity;
    private MethodChannel.Result pendingResult;
    private byte[] pendingBytes;

    public FileSavePlugin(MainActivity activity) {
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
        // A blank name is treated as missing and rejected below.
        if (fileName == null || Strings.isBlank(fileName)) {
            fileName = null;
        }
        String mimeType = call.argument("mime");
        if (mimeType == null || Strings.isBlank(mimeType)) {
            // A blank or absent MIME type falls back to a generic binary type instead of failing.
            mimeType = "application/octet-stream";
        }
        Object arguments = call.arguments;
        // The bytes are read from the raw argument map and must arrive as byte[]; any other type
        // counts as missing.
        Object payload = arguments instanceof Map<?, ?> ? ((Map<?, ?>) arguments).get("bytes") : null;
        byte[] bytes = payload instanceof byte[] ? (byte[]) payload : null;
        if (fileName == null || bytes == null) {
            result.error("invalid_request", null, null);
            return;
        }
        pendingBytes = bytes;
        pendingResult = result;
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            activity.startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
        } catch (Exception error) {
            pendingBytes = null;
            pendingResult = null;
            // A launch failure answers null, the same as a cancel, not an error.
            result.success(null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CREATE_DOCUMENT) {
            return false;
        }
        MethodChannel.Result result = pendingResult;
        byte[] bytes = pendingBytes;
        // Both fields are cleared before replying, so the array is not held and a new save can
        // start.
        pendingResult = null;
        pendingBytes = null;
        if (result == null || bytes == null) {
            return true;
        }
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            result.success(null);
            return true;
        }
        // The write happens in this callback, on the thread delivering the activity result.
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IllegalStateException("output unavailable");
            output.write(bytes);
            output.flush();
        } catch (Exception error) {
            // Failures during the write or the close answer null, so the caller cannot tell them
            // apart from a cancel.
            result.success(null);
            return true;
        }
        result.success(uri.toString());
        return true;
    }

    public static final class Companion {
        private Companion() {}
    }
}
