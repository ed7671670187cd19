/*
 * Checks that the app_settings open call answers true and starts the system screen for this app's
 * details.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsPluginTest {
    @Test
    public void opensThisAppsDetailsScreen() {
        DartSide app = new DartSide(null);
        assertEquals(true, app.call("day0/app_settings", "open", null).value);
        // The started intent is read from the activity's shadow, and its data names this app's
        // package with the package: scheme.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals("package:com.lannorex.day0_client", started.getDataString());
    }
}
