/*
 * Lets the Flutter side pick a JSON document with the system picker and get back a file path to a
 * private copy of it. An "open" call stores its reply in pendingResult and launches the picker.
 * MainActivity later forwards the activity result to handleActivityResult, which answers a cancel
 * at once and otherwise passes the URI to a background thread. That thread copies the content into
 * the cache directory and replies on the UI thread. Only one pick can be in flight, because
 * pendingResult acts as the lock.
 */
package com.lannorex.day0_client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class FileOpenPlugin implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "day0/file_open";
    /**
     * Checked in handleActivityResult, and it must differ from the codes of the other plugins
     * MainActivity asks in turn (53360 and 53361).
     */
    private static final int REQUEST_OPEN_DOCUMENT = 53362;

    /**
     * 256 MiB, or 268,435,456 bytes: a document of exactly this size is accepted, and one byte
     * more fails the copy.
     */
    private static final long MAX_DOCUMENT_BYTES = 256L * 1024L * 1024L;

    public static final Companion Companion = new Companion();

    private final MainActivity activity;
    private MethodChannel.Result pendingResult;

    public FileOpenPlugin(MainActivity activity) {
        this.activity = activity;
    }

    public void register(BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"open".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // A second call while the picker is open is refused rather than overwriting the stored
        // reply, which would leave the first caller unanswered.
        if (pendingResult != null) {
            result.error("already_opening", null, null);
            return;
        }
        pendingResult = result;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_OPEN_DOCUMENT);
        } catch (Exception error) {
            // Clearing the slot on a launch failure lets later calls go ahead.
            pendingResult = null;
            result.error("open_failed", null, null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_OPEN_DOCUMENT) return false;
        MethodChannel.Result result = pendingResult;
        // The slot is cleared before any reply, so a new "open" can start even while a copy thread
        // is still running.
        pendingResult = null;
        if (result == null) return true;
        Uri uri = data == null ? null : data.getData();

        // A cancelled picker answers null rather than an error, so the caller can tell a cancel
        // from a failure.
        if (resultCode != Activity.RESULT_OK) {
            result.success(null);
        } else if (uri == null) {
            result.error("open_failed", null, null);
        } else {

            // The copy runs off the UI thread and captures the reply object, not the field, which
            // may already hold a newer call.
            new Thread(() -> copyPickedDocument(uri, result), "backup-document-copy").start();
        }
        return true;
    }

    private void copyPickedDocument(Uri uri, MethodChannel.Result result) {
        File copy = null;
        try {
            // The prefix and suffix match what MainActivity.removeAbandonedFileCopies deletes at
            // startup, so leftover copies are removed on a later launch.
            copy = File.createTempFile("backup-import-", ".json", activity.getCacheDir());
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalStateException("input unavailable");
                try (FileOutputStream output = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        copied += read;
                        // The count is checked before writing, so the chunk that crosses the limit
                        // is never written; if every read fills the 64 KiB buffer, a larger file
                        // fails after 4,096 chunks.
                        if (copied > MAX_DOCUMENT_BYTES) throw new IllegalStateException("document too large");
                        output.write(buffer, 0, read);
                    }
                    // Forces the bytes to storage before the path is handed out.
                    output.getFD().sync();
                }
            }
            String path = copy.getAbsolutePath();
            // Flutter replies are sent on the platform thread, so both outcomes go through
            // runOnUiThread.
            activity.runOnUiThread(() -> result.success(path));
        } catch (Exception error) {
            // A partial or oversize copy is deleted, so only complete copies are ever returned.
            if (copy != null) copy.delete();
            activity.runOnUiThread(() -> result.error("open_failed", null, null));
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
