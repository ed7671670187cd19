/*
 * Checks the file_open channel: a picked document is copied into the cache as backup-import-*.json
 * with the same bytes and that path is answered, while a cancelled picker answers null once.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOpenPluginTest {
    private static final String CHANNEL = "day0/file_open";

    private final DartSide app = new DartSide(null);

    @Test
    public void pickedDocumentIsCopiedIntoTheCache() throws Exception {
        byte[] backup = "{\"v\":1}".getBytes(StandardCharsets.UTF_8);
        File picked = new File(app.activity.getFilesDir(), "backup.json");
        Files.write(picked.toPath(), backup);
        DartSide.Reply reply = app.call(CHANNEL, "open", null);
        // The picker is expected to ask for JSON documents, and the answer can arrive after the
        // first idle, so the test polls for up to five seconds.
        assertEquals("application/json", app.answerPicker(picked).getType());
        DartSide.idleUntil(() -> reply.answers > 0);

        File copy = new File((String) reply.value);
        assertEquals(app.activity.getCacheDir(), copy.getParentFile());
        assertTrue(copy.getName().startsWith("backup-import-") && copy.getName().endsWith(".json"));
        assertArrayEquals(backup, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelAnswersNull() {
        DartSide.Reply reply = app.call(CHANNEL, "open", null);
        app.answerPicker(null);
        // A cancel answers without any waiting, and the value is null rather than an error.
        assertEquals(1, reply.answers);
        assertNull(reply.value);
    }
}
