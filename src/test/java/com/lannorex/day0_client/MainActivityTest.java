/*
 * Runs the activity through the DartSide harness under Robolectric and checks three effects of
 * starting and pausing it: the listed channels answer calls, abandoned copies in the cache folder
 * are deleted, and the window is secure while paused. Each test builds its own harness, and
 * building it starts the activity.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] CHANNELS = {
            "day0/account_session", "day0/cloud_key", "day0/field_key", "day0/recovery_code_export",
            "day0/file_save", "day0/file_open", "day0/app_settings", "day0/auth_links"};

    @Test
    public void startRegistersEveryChannel() {
        DartSide app = new DartSide(null);
        for (String channel : CHANNELS) {
            // The method name is unknown, so each listed channel is expected to answer
            // notImplemented; the assertion message names the channel that failed.
            DartSide.Reply reply = app.call(channel, "noSuchMethod", null);
            assertTrue(channel, reply.notImplemented);
        }
        assertTrue(app.call("day0/no_such_channel", "open", null).notImplemented);
    }

    @Test
    public void startRemovesAbandonedCopiesOnly() throws IOException {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The setup holds a loose import copy, one UUID-named folder of images only (upper-case
        // JPEG included), one of JSON only, one mixing a PNG with a text file, the folder named
        // version4, and a plainly named folder.
        File importCopy = file(cache, "backup-import-1.json");
        File images = file(cache, "1b4e28ba-2fa1-11d2-883f-0016d3cca427/a.png").getParentFile();
        file(images, "b.JPEG");
        File backups = file(cache, "1b4e28ba-2fa1-31d2-883f-0016d3cca427/a.json").getParentFile();
        File mixed = file(cache, "2b4e28ba-2fa1-11d2-883f-0016d3cca427/a.png").getParentFile();
        file(mixed, "notes.txt");
        File version4 = file(cache, "3b4e28ba-2fa1-41d2-883f-0016d3cca427/a.json").getParentFile();
        File named = file(cache, "pictures/a.png").getParentFile();

        // Construction alone must have done the cleanup by the time it returns.
        new DartSide(null);

        assertFalse(importCopy.exists());
        assertFalse(images.exists());
        assertFalse(backups.exists());
        assertTrue(mixed.exists());
        assertTrue(version4.exists());
        assertTrue(named.exists());
    }

    @Test
    public void windowIsSecureWhilePaused() {
        DartSide app = new DartSide(null);
        app.controller.pause();
        assertTrue(shadowOf(app.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        app.controller.resume();
        assertFalse(shadowOf(app.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
    }

    private static File file(File folder, String path) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        // Fails the test if the file already exists, so a leftover file cannot pass as fresh
        // setup.
        assertTrue(file.createNewFile());
        return file;
    }
}
