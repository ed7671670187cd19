package com.lannorex.day0_client;

import android.hardware.biometrics.BiometricPrompt;

import io.flutter.plugin.common.MethodChannel;

import javax.crypto.Cipher;

/**
 * Finishes one fieldKey request of FieldKeyStorePlugin from the biometric prompt's outcome; every
 * reply goes through the plugin's reply, so the request is answered once.
 */
public final class FieldKeyAuthenticationCallback extends BiometricPrompt.AuthenticationCallback {
   private final FieldKeyStorePlugin plugin;
   private final MethodChannel.Result result;
   private final Cipher cipher;

   public FieldKeyAuthenticationCallback(FieldKeyStorePlugin plugin, MethodChannel.Result result, Cipher cipher) {
      this.plugin = plugin;
      this.result = result;
      this.cipher = cipher;
   }

   @Override
   public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
      byte[] key;
      try {
         // The cipher this prompt was made for is used, since the result's CryptoObject may be
         // missing.
         key = this.plugin.fieldKey(this.cipher);
      } catch (Exception e) {
         // Any unwrap or save failure after a successful prompt answers kind 4, the kind
         // authenticate uses for its other unexpected errors.
         this.plugin.reply(this.result, new ResultValueSupplier(this.result, 4));
         return;
      }

      // The key goes out only through reply, so a request that was already answered gets nothing.
      this.plugin.reply(this.result, () -> {
         this.result.success(key);
         return null;
      });
   }

   // onAuthenticationFailed (one rejected try) is not overridden: it answers nothing and the
   // prompt stays open.
   @Override
   public void onAuthenticationError(int errorCode, CharSequence errString) {
      // Cancellations by the user or the system become kind 0 (cancelled), missing or unusable
      // biometrics kind 3 (biometric_unavailable), and any other error kind 1.
      int kind;
      switch (errorCode) {
         case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
         case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
         case BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON:
            kind = 0;
            break;
         case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
         case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
         case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
            kind = 3;
            break;
         default:
            kind = 1;
      }

      this.plugin.reply(this.result, new ResultValueSupplier(this.result, kind));
   }

   /**
    * Each of these ends a request with one fixed error code and returns null.
    */
   public static final Object failedReply(MethodChannel.Result result) {
      result.error("auth_failed", null, null);
      return null;
   }

   public static final Object invalidatedReply(MethodChannel.Result result) {
      result.error("key_invalidated", null, null);
      return null;
   }

   public static final Object unavailableReply(MethodChannel.Result result) {
      result.error("biometric_unavailable", null, null);
      return null;
   }

   public static final Object failedAfterSuccess(MethodChannel.Result result) {
      result.error("field_key_failed", null, null);
      return null;
   }
}
