/*
 * Checks the recovery-code save channel. A save call gets no answer until the harness answers the
 * document picker. Choosing a file makes it answer true with the text written, and cancelling
 * makes it answer false. Bad or overlapping requests are answered with an error code straight
 * away.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryCodeExportPluginTest {
    private static final String CHANNEL = "day0/recovery_code_export";

    private final DartSide app = new DartSide(null);

    @Test
    public void codeIsWrittenAsUtf8ToThePickedFile() throws Exception {
        DartSide.Reply reply = app.call(CHANNEL, "save", Map.of("filename", "codes.txt", "content", "abc-ü"));
        File chosen = new File(app.activity.getFilesDir(), "codes.txt");
        // The call is still pending here. The harness answers the picker it opened with the chosen
        // file.
        Intent picker = app.answerPicker(chosen);
        assertEquals("text/plain", picker.getType());
        assertEquals("codes.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(true, reply.value);
        // The non-ASCII "ü" makes this show that the bytes are UTF-8.
        assertEquals("abc-ü", new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelAnswersFalse() {
        DartSide.Reply reply = app.call(CHANNEL, "save", Map.of("filename", "codes.txt", "content", "abc"));
        // A null file stands for a cancelled picker.
        app.answerPicker(null);
        assertEquals(false, reply.value);
    }

    @Test
    public void blankNameAndSecondSaveAreRefused() {
        // A name of only whitespace counts as blank.
        assertEquals("invalid_request", app.call(CHANNEL, "save", Map.of("filename", " ", "content", "abc")).error);
        DartSide.Reply first = app.call(CHANNEL, "save", Map.of("filename", "a.txt", "content", "abc"));
        assertEquals("already_saving", app.call(CHANNEL, "save", Map.of("filename", "b.txt", "content", "x")).error);
        // The refused second call leaves the first one waiting, still without an answer.
        assertEquals(0, first.answers);
    }
}
