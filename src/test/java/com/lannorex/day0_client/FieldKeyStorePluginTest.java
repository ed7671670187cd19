/*
 * Drives the field_key channel with Robolectric's biometric shadows: a successful prompt releases
 * a 32-byte key that stays the same until wipe, a user cancel answers cancelled, a second request
 * during a prompt is refused, and missing biometrics answer biometric_unavailable without showing
 * a prompt.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class FieldKeyStorePluginTest {
    private static final String CHANNEL = "day0/field_key";

    private final DartSide app = new DartSide(null);

    /**
     * The call only opens the prompt; the reply comes once the shadow passes authentication and
     * idling the main looper runs the callback, and it must arrive exactly once.
     */
    private byte[] fieldKey() {
        DartSide.Reply reply = app.call(CHANNEL, "fieldKey", null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        DartSide.idle();
        assertEquals(1, reply.answers);
        return (byte[]) reply.value;
    }

    @Test
    public void promptReleasesTheSameKeyUntilWiped() {
        byte[] first = fieldKey();
        assertEquals(32, first.length);
        assertArrayEquals(first, fieldKey());
        assertEquals(true, app.call(CHANNEL, "wipe", null).value);
        // Wipe removes the stored wrap, so the next prompt makes a new random key.
        assertFalse(Arrays.equals(first, fieldKey()));
    }

    @Test
    public void userCancelAnswersCancelled() {
        DartSide.Reply reply = app.call(CHANNEL, "fieldKey", null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        DartSide.idle();
        assertEquals("cancelled", reply.error);
    }

    @Test
    public void secondRequestWhilePromptingIsRefused() {
        DartSide.Reply first = app.call(CHANNEL, "fieldKey", null);
        assertEquals("already_authenticating", app.call(CHANNEL, "fieldKey", null).error);
        // The refused second call must neither answer nor clear the first request, which is still
        // pending.
        assertEquals(0, first.answers);
    }

    @Test
    public void noBiometricsAnswersUnavailableWithoutPrompt() {
        ShadowBiometricManager biometrics = Shadow.extract(app.activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        assertEquals("biometric_unavailable", app.call(CHANNEL, "fieldKey", null).error);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
