package com.lannorex.day0_client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthLinkPluginTest {
    private static final String CHANNEL = "day0/auth_links";

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchLinkAnswersTheNextWait() {
        DartSide app = new DartSide(link("day0://auth?code=C1"));
        assertEquals("C1", app.call(CHANNEL, "waitForCode", null).value);
    }

    @Test
    public void laterLinkAnswersTheWaitingCall() {
        DartSide app = new DartSide(null);
        DartSide.Reply waiting = app.call(CHANNEL, "waitForCode", null);
        // A second wait while one is pending is refused, not queued.
        assertEquals("already_waiting", app.call(CHANNEL, "waitForCode", null).error);
        // A code that decodes to a single space and a link to another host must both leave the
        // waiting call unanswered.
        app.controller.newIntent(link("day0://auth?code=%20"));
        app.controller.newIntent(link("day0://other?code=C2"));
        assertEquals(0, waiting.answers);
        app.controller.newIntent(link("day0://auth?code=C3"));
        assertEquals("C3", waiting.value);
    }
}
