/*
 * Checks the account session channel from the Dart side: a written ticket reads back unchanged
 * until cleared, and an empty or null ticket is refused with invalid_request.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionPluginTest {
    private static final String CHANNEL = "day0/account_session";

    @Test
    public void ticketIsWrittenReadAndCleared() {
        DartSide app = new DartSide(null);
        // The ticket holds a non-ASCII letter, so the round trip covers more than plain ASCII
        // text.
        assertEquals(true, app.call(CHANNEL, "write", "ticket-ä1").value);
        assertEquals("ticket-ä1", app.call(CHANNEL, "read", null).value);
        assertEquals(true, app.call(CHANNEL, "clear", null).value);
        // After clear, read still answers exactly once, with a null value rather than an error.
        DartSide.Reply read = app.call(CHANNEL, "read", null);
        assertEquals(1, read.answers);
        assertNull(read.value);
    }

    @Test
    public void emptyTicketIsInvalid() {
        DartSide app = new DartSide(null);
        assertEquals("invalid_request", app.call(CHANNEL, "write", "").error);
        assertEquals("invalid_request", app.call(CHANNEL, "write", null).error);
    }
}
