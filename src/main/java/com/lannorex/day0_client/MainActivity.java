/*
 * Hosts the Flutter UI, registers the app's method-channel plugins on the engine, and routes
 * Android callbacks to them. Activity results go to the three document plugins in turn, and new
 * intents go to AuthLinkPlugin. On creation it clears file copies and picker folders left in the
 * cache directory. While paused, it hides the window content from screenshots and the recents
 * view.
 */
package com.lannorex.day0_client;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import collections.WalkIterator;

import files.FileWalk;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.util.Arrays;

import text.CompiledRegex;

public final class MainActivity extends FlutterActivity {
    private RecoveryCodeExportPlugin recoveryCodeExportPlugin;
    private FileSavePlugin fileSavePlugin;
    private FileOpenPlugin fileOpenPlugin;
    private AuthLinkPlugin authLinkPlugin;

    /**
     * Matches a lowercase hyphenated UUID as the whole folder name, since matches() is used.
     */
    private final CompiledRegex pickerCacheDirectory =
            new CompiledRegex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Case-insensitive, and a name needs at least one character before the dot.
     */
    private final CompiledRegex pickerImageExtension =
            new CompiledRegex("(?i).+\\.(png|jpe?g|webp|heic|heif|gif|bmp)");

    private void removeAbandonedFileCopies() {
        File[] entries = getCacheDir().listFiles();
        if (entries == null) return;
        outer: for (File entry : entries) {
            if (entry.isFile()
                    && entry.getName().startsWith("backup-import-")
                    && entry.getName().endsWith(".json")) {
                // These are the copies FileOpenPlugin writes, and each one found here is deleted.
                entry.delete();
            }

            if (entry.isDirectory() && pickerCacheDirectory.pattern.matcher(entry.getName()).matches()) {
                File[] children = entry.listFiles();
                if (children != null) {
                    // A folder whose UUID version digit is '3' and that holds only .json files is removable;
                    // any other folder is removed only if it holds nothing but image files.
                    boolean backupOnly = entry.getName().charAt(14) == '3'
                            && Arrays.stream(children).allMatch(
                                    child -> {
                                        // regionMatches ignores case here and returns false for a
                                        // negative offset, so a name shorter than five characters
                                        // never counts as .json.
                                        return child.isFile()
                                                && child.getName().regionMatches(
                                                        true, child.getName().length() - 5, ".json", 0, 5);
                                    });
                    // An empty folder passes either way: allMatch holds for no children, and the
                    // image loop below finds nothing to reject.
                    if (!backupOnly) {

                        for (File child : children) {
                            if (!child.isFile() || !pickerImageExtension.pattern.matcher(child.getName()).matches()) {
                                // A single non-image child or any subfolder keeps the whole folder
                                // and moves on to the next cache entry.
                                continue outer;
                            }
                        }
                    }
                    // Delete the folder together with everything in it.
                    WalkIterator walk = new WalkIterator(new FileWalk(entry));
                    boolean removedAll = true;
                    while (walk.hasNext()) {
                        File file = (File) walk.next();
                        // An item that is already gone counts as removed.
                        removedAll = (file.delete() || !file.exists()) && removedAll;
                    }
                }
            }
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new FieldKeyStorePlugin(this)
            .register(flutterEngine.getDartExecutor().getBinaryMessenger());
        new AccountSessionPlugin(this)
            .register(flutterEngine.getDartExecutor().getBinaryMessenger());
        new CloudKeyStorePlugin(this)
            .register(flutterEngine.getDartExecutor().getBinaryMessenger());
        // Kept in fields because onActivityResult and onNewIntent must reach these plugins after
        // registration.
        recoveryCodeExportPlugin = new RecoveryCodeExportPlugin(this);
        recoveryCodeExportPlugin
            .register(flutterEngine.getDartExecutor().getBinaryMessenger());
        fileSavePlugin = new FileSavePlugin(this);
        fileSavePlugin.register(flutterEngine.getDartExecutor().getBinaryMessenger());
        fileOpenPlugin = new FileOpenPlugin(this);
        fileOpenPlugin.register(flutterEngine.getDartExecutor().getBinaryMessenger());
        new AppSettingsPlugin(this)
            .register(flutterEngine.getDartExecutor().getBinaryMessenger());
        authLinkPlugin = new AuthLinkPlugin();
        authLinkPlugin.register(flutterEngine.getDartExecutor().getBinaryMessenger());
        authLinkPlugin.handleIntent(getIntent());
        CrashScaffoldRegistrar.INSTANCE.register(flutterEngine);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handler returns false for request codes it did not issue; results no handler claims
        // go to FlutterActivity.
        if (recoveryCodeExportPlugin != null &&
                recoveryCodeExportPlugin.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (fileSavePlugin != null &&
                fileSavePlugin.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (fileOpenPlugin != null &&
                fileOpenPlugin.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        removeAbandonedFileCopies();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later only; this keeps the system from using a screenshot of the activity
            // in the recents view.
            setRecentsScreenshotEnabled(false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it.
        setIntent(intent);
        if (authLinkPlugin != null) authLinkPlugin.handleIntent(intent);
    }

    @Override
    public void onPause() {
        // Set before pausing so no content shows as the app leaves the foreground, and cleared on
        // resume.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
}
