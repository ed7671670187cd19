/*
 * Checks that deviceKek answers the same 32-byte key on each call until wipe, and answers a
 * different 32-byte key after it.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudKeyStorePluginTest {
    private static final String CHANNEL = "day0/cloud_key";

    @Test
    public void deviceKeyStaysUntilWiped() {
        DartSide app = new DartSide(null);
        byte[] first = (byte[]) app.call(CHANNEL, "deviceKek", null).value;
        assertEquals(32, first.length);
        assertArrayEquals(first, (byte[]) app.call(CHANNEL, "deviceKek", null).value);
        assertEquals(true, app.call(CHANNEL, "wipe", null).value);
        byte[] next = (byte[]) app.call(CHANNEL, "deviceKek", null).value;
        assertEquals(32, next.length);
        // A new random key is not expected to match the old one, so inequality shows the old key
        // was dropped.
        assertFalse(Arrays.equals(first, next));
    }
}
