/*
 * Checks the file_save channel: the given bytes are written to the file the picker returns and
 * that file's URI is answered, while bytes sent as text are refused.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSavePluginTest {
    private static final String CHANNEL = "day0/file_save";

    private final DartSide app = new DartSide(null);

    @Test
    public void bytesAreWrittenToThePickedFile() throws Exception {
        // The 0xff byte checks that a value above 127 is written back unchanged.
        byte[] bytes = {1, 2, (byte) 0xff};
        DartSide.Reply reply = app.call(CHANNEL, "save", Map.of("filename", "a.bin", "bytes", bytes));
        File chosen = new File(app.activity.getFilesDir(), "a.bin");
        // Without a mime type the picker offers the generic binary type.
        assertEquals("application/octet-stream", app.answerPicker(chosen).getType());
        assertEquals(Uri.fromFile(chosen).toString(), reply.value);
        assertArrayEquals(bytes, Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void bytesMustBeAByteArray() {
        // Bytes must arrive as a byte array, as a Uint8List does; a string is refused with
        // invalid_request.
        assertEquals("invalid_request",
                app.call(CHANNEL, "save", Map.of("filename", "a.bin", "bytes", "AQL/")).error);
    }
}
