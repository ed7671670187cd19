package com.lannorex.day0_client;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import functions.Producer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lazy.Lazy;
import lazy.SynchronizedLazy;

import collections.ByteArrays;

import intrinsics.Equality;

/**
 * Flutter channel handler that keeps a random 32-byte field key wrapped by an AES-GCM keystore key
 * in shared preferences; the keystore key works only after a biometric prompt.
 */
public final class FieldKeyStorePlugin implements MethodChannel.MethodCallHandler {
   /**
    * Must match the channel name the Dart side and the tests call.
    */
   public static final String CHANNEL = "day0/field_key";
   /**
    * Alias of the wrapping key. generateKey replaces it and wipe deletes it.
    */
   private static final String ALIAS = "day0.field.key";
   /**
    * Holds the IV followed by the GCM ciphertext and tag, Base64 without line breaks.
    */
   private static final String PREF_WRAP = "field.key.wrap";
   private static final String PREFS = "day0_field_key";
   private static final String TRANSFORMATION = "AES/GCM/NoPadding";
   private final MainActivity activity;
   private final Lazy prefsDelegate;
   private final Lazy keyStoreDelegate;
   /**
    * Non-null while a prompt is open, and cleared by reply.
    */
   private MethodChannel.Result pendingResult;

   public FieldKeyStorePlugin(MainActivity activity) {
      this.activity = activity;
      // Preferences and keystore are fetched on first use, not when the plugin is made.
      this.prefsDelegate = new SynchronizedLazy(new HandlerValueSupplier(this, 2));
      this.keyStoreDelegate = new SynchronizedLazy(new ValueSupplier(2));
   }

   public static final SharedPreferences prefsOf(FieldKeyStorePlugin plugin) {
      return plugin.activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
   }

   /** The same loaded "AndroidKeyStore" that CloudKeyStorePlugin uses. */
   public static final KeyStore createAndroidKeyStore() {
      return CloudKeyStorePlugin.loadKeyStore();
   }

   public final void register(BinaryMessenger messenger) {
      new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if (Equality.areEqual(call.method, "fieldKey")) {
         // One prompt at a time, because a single pendingResult tracks the call to answer.
         if (this.pendingResult != null) {
            result.error("already_authenticating", null, null);
         } else {
            // Set before authenticate, because every outcome there answers through reply, and
            // reply answers only the pending result.
            this.pendingResult = result;
            this.authenticate(result);
         }
      } else if (Equality.areEqual(call.method, "wipe")) {
         try {
            // wipe needs no prompt. It answers whether the stored wrap was removed.
            result.success(this.wipe());
         } catch (Exception e) {
            result.error("field_key_failed", null, null);
         }
      } else {
         result.notImplemented();
      }
   }

   /**
    * Prompts for a strong biometric bound to a cipher for the field key; the callback finishes the
    * request.
    */
   private final void authenticate(MethodChannel.Result result) {
      try {
         // Checked first, so a device without strong biometrics answers kind 3 without showing a
         // prompt.
         if (this.activity.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            this.reply(result, new ResultValueSupplier(result, 3));
            return;
         }

         // May create a new keystore key, when no wrap is stored yet.
         Cipher cipher = this.initCipher();
         // FlutterActivity is no FragmentActivity, so the platform prompt is used.
         BiometricPrompt prompt = new BiometricPrompt.Builder(this.activity)
               .setTitle(this.activity.getString(R.string.app_name))
               .setNegativeButton(this.activity.getString(android.R.string.cancel), this.activity.getMainExecutor(),
                     (dialog, which) -> this.reply(result, new ResultValueSupplier(result, 0)))
               .build();
         // The key requires user authentication, so the bound cipher works only after success. The
         // negative button also answers through reply with kind 0, and whichever answers first
         // wins.
         prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), this.activity.getMainExecutor(), new FieldKeyAuthenticationCallback(this, result, cipher));
      } catch (KeyPermanentlyInvalidatedException e) {
         // A new biometric enrollment invalidated the keystore key, so the stored wrap is lost.
         this.reply(result, new ResultValueSupplier(result, 2));
      } catch (Exception e) {
         // Any other failure, including an unrecoverable wrap from initCipher, answers kind 4.
         this.reply(result, new ResultValueSupplier(result, 4));
      }
   }

   /**
    * Answers the pending request once: it is cleared before the reply is produced, so a late
    * callback for the same request answers nothing.
    */
   final void reply(MethodChannel.Result result, Producer reply) {
      if (this.pendingResult != result) {
         return;
      }

      this.pendingResult = null;
      reply.produce();
   }

   public static final Object replyCancelled(MethodChannel.Result result) {
      result.error("cancelled", null, null);
      return null;
   }

   /**
    * With no stored wrap: encrypts under a new keystore key. Otherwise: decrypts with the stored
    * 12-byte IV.
    */
   private final Cipher initCipher() throws GeneralSecurityException {
      // Must match the GCM block mode and NoPadding the keystore key is generated with.
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      String wrapped = this.getPrefs().getString(PREF_WRAP, null);
      if (wrapped == null) {
         // generateKey replaces any key under the alias, which is safe only because no wrap is
         // stored.
         cipher.init(Cipher.ENCRYPT_MODE, this.generateKey());
         return cipher;
      }

      SecretKey key = this.loadKey();
      byte[] decoded = Base64.decode(wrapped, Base64.NO_WRAP);
      // A wrap whose keystore key is gone, or that holds no ciphertext, cannot be recovered.
      if (key == null || decoded.length <= 12) {
         throw new IllegalStateException();
      }

      // 128-bit tag, and the first 12 bytes as the IV, matching the layout fieldKey writes.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ByteArrays.copyOfRange(decoded, 0, 12)));
      return cipher;
   }

   /**
    * Runs after a successful prompt with the cipher from initCipher: unwraps the stored key, or
    * makes a random one and answers it only once its wrap is saved.
    */
   final byte[] fieldKey(Cipher cipher) throws GeneralSecurityException {
      // This branch must agree with initCipher's: a stored wrap means the cipher decrypts, and
      // none means it encrypts.
      String wrapped = this.getPrefs().getString(PREF_WRAP, null);
      if (wrapped != null) {
         byte[] decoded = Base64.decode(wrapped, Base64.NO_WRAP);
         // The bytes after the 12-byte IV are the ciphertext with its tag. doFinal throws when the
         // tag does not match.
         byte[] key = cipher.doFinal(ByteArrays.copyOfRange(decoded, 12, decoded.length));
         // Anything but the 32 bytes that fieldKey stores is refused.
         if (key.length != 32) {
            throw new IllegalStateException();
         }

         return key;
      }

      byte[] key = new byte[32];
      (new SecureRandom()).nextBytes(key);
      // Read before doFinal. The keystore chose the IV, because randomized encryption is required.
      byte[] iv = cipher.getIV();
      byte[] encrypted = cipher.doFinal(key);
      // Layout is the IV, then the ciphertext with its tag. For example, 12 + 32 + 16 = 60 bytes.
      byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
      System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
      // commit, not apply, so a failed write throws before the key is answered. A key whose wrap
      // was never saved could not be released again.
      if (!this.getPrefs().edit().putString(PREF_WRAP, Base64.encodeToString(combined, Base64.NO_WRAP)).commit()) {
         throw new IllegalStateException();
      }

      return key;
   }

   private final boolean wipe() throws KeyStoreException {
      // Without the wrap the next fieldKey makes a new random key, so data under the old one is
      // lost.
      boolean removed = this.getPrefs().edit().remove(PREF_WRAP).commit();
      // The keystore key goes too, so the next fieldKey generates a fresh one.
      if (this.getKeyStore().containsAlias(ALIAS)) {
         this.getKeyStore().deleteEntry(ALIAS);
      }

      // The answer reflects only the preferences write, not the keystore deletion.
      return removed;
   }

   private final SharedPreferences getPrefs() {
      return (SharedPreferences)this.prefsDelegate.getValue();
   }

   private final KeyStore getKeyStore() {
      return (KeyStore)this.keyStoreDelegate.getValue();
   }

   private final SecretKey loadKey() throws GeneralSecurityException {
      KeyStore.Entry entry = this.getKeyStore().getEntry(ALIAS, null);
      // Null when the alias is missing or holds no secret key. initCipher treats that as
      // unrecoverable.
      return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry)entry).getSecretKey() : null;
   }

   private final SecretKey generateKey() throws GeneralSecurityException {
      KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      // Purpose 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT. With no authentication timeout, each use
      // of the key needs its own prompt.
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, 3).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true).build();
      generator.init(spec);
      return generator.generateKey();
   }
}
