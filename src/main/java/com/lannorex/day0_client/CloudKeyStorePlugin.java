/*
 * Gives Flutter a 32-byte device key that survives restarts. The key is random, wrapped with
 * AES-GCM under a keystore key, and kept as Base64 in private preferences. deviceKek unwraps the
 * stored value when one exists, and otherwise creates, wraps and stores a new key. wipe deletes
 * both the stored value and the keystore key. Both channel methods run inside one try, so any
 * exception reaches Flutter as cloud_key_failed.
 */
package com.lannorex.day0_client;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lazy.Lazy;
import lazy.SynchronizedLazy;

import collections.ByteArrays;

import intrinsics.ConstructorMarker;
import intrinsics.Equality;

public final class CloudKeyStorePlugin implements MethodChannel.MethodCallHandler {
   public static final String CHANNEL = "day0/cloud_key";
   private static final String ALIAS = "day0.cloud.device";
   private static final String KEYSTORE = "AndroidKeyStore";
   private static final String PREF_WRAP = "device.kek.wrap";
   private static final String PREFS = "day0_cloud_key";
   private static final String TRANSFORMATION = "AES/GCM/NoPadding";
   private static final int IV_BYTES = 12;
   /**
    * KEY_BYTES is both the size of a new device key and the exact length an unwrapped key must
    * have.
    */
   private static final int KEY_BYTES = 32;
   private static final int TAG_BITS = 128;
   private final Context appContext;
   private final Lazy prefsDelegate;
   private final Lazy keyStoreDelegate;
   public static final CloudKeyStorePlugin.Companion Companion = new CloudKeyStorePlugin.Companion(null);

   public CloudKeyStorePlugin(Context context) {
      this.appContext = context.getApplicationContext();
      this.prefsDelegate = new SynchronizedLazy(new HandlerValueSupplier(this, 1));
      this.keyStoreDelegate = new SynchronizedLazy(new ValueSupplier(1));
   }

   public static final SharedPreferences prefsFor(CloudKeyStorePlugin plugin) {
      return plugin.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
   }

   public static final KeyStore loadKeyStore() {
      try {
         KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
         keyStore.load(null);
         return keyStore;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final void register(BinaryMessenger messenger) {
      new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      try {
         if (Equality.areEqual(call.method, "deviceKek")) {
            result.success(this.deviceKek());
         } else if (Equality.areEqual(call.method, "wipe")) {
            result.success(this.wipe());
         } else {
            result.notImplemented();
         }
      } catch (Exception e) {
         result.error("cloud_key_failed", null, null);
      }

   }

   private final byte[] deviceKek() throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
         NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, BadPaddingException,
         IllegalBlockSizeException, NoSuchPaddingException {
      String wrapped = this.getPrefs().getString(PREF_WRAP, null);
      if (wrapped != null) {
         SecretKey key = this.loadKey();
         if (key == null) {
            // A stored value without its keystore key is an error here, not an empty result, so
            // deviceKek never replaces that value with a fresh key.
            throw new IllegalStateException();
         }

         byte[] decoded = Base64.decode(wrapped, Base64.NO_WRAP);
         // A decoded value of 12 bytes or fewer is rejected before any decryption.
         if (decoded.length <= IV_BYTES) {
            throw new IllegalStateException();
         }

         byte[] iv = ByteArrays.copyOfRange(decoded, 0, IV_BYTES);
         byte[] ciphertext = ByteArrays.copyOfRange(decoded, IV_BYTES, decoded.length);
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
         byte[] kek = cipher.doFinal(ciphertext);
         // An unwrapped key of any length other than 32 bytes is rejected, even after the tag has
         // verified.
         if (kek.length != KEY_BYTES) {
            throw new IllegalStateException();
         }

         return kek;
      } else {
         // First use: create a random key and store it wrapped by the keystore key.
         byte[] kek = new byte[KEY_BYTES];
         (new SecureRandom()).nextBytes(kek);
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         // Only a missing preference leads here, and generateKey runs without checking for an
         // existing alias; the IV is left to the provider because the key requires randomized
         // encryption.
         cipher.init(Cipher.ENCRYPT_MODE, this.generateKey());
         byte[] iv = cipher.getIV();
         byte[] encrypted = cipher.doFinal(kek);
         byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
         // The layout matches what the read branch splits: IV first, then ciphertext with its tag.
         // With a 12-byte IV, a 32-byte key becomes 12 + 32 + 16 = 60 bytes before Base64.
         System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
         SharedPreferences.Editor editor = this.getPrefs().edit().putString(PREF_WRAP, Base64.encodeToString(combined, Base64.NO_WRAP));
         // A failed commit throws, so the caller never receives a key that was not stored.
         if (!editor.commit()) {
            throw new IllegalStateException();
         } else {
            return kek;
         }
      }
   }

   private final boolean wipe() throws KeyStoreException {
      // The preference goes first and the result reports only that commit; if the keystore step
      // throws, the caller gets cloud_key_failed after the value is already gone.
      boolean removed = this.getPrefs().edit().remove(PREF_WRAP).commit();
      if (this.getKeyStore().containsAlias(ALIAS)) {
         this.getKeyStore().deleteEntry(ALIAS);
      }

      return removed;
   }

   private final SharedPreferences getPrefs() {
      return (SharedPreferences)this.prefsDelegate.getValue();
   }

   private final KeyStore getKeyStore() {
      return (KeyStore)this.keyStoreDelegate.getValue();
   }

   private final SecretKey loadKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
      // Only a secret-key entry counts; any other entry type, or none, makes loadKey return null.
      KeyStore.Entry entry = this.getKeyStore().getEntry(ALIAS, null);
      KeyStore.SecretKeyEntry secretEntry;
      if (entry instanceof KeyStore.SecretKeyEntry) {
         secretEntry = (KeyStore.SecretKeyEntry)entry;
      } else {
         secretEntry = null;
      }

      return secretEntry != null ? secretEntry.getSecretKey() : null;
   }

   private final SecretKey generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
         NoSuchProviderException {
      KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE);
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, 3).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).setRandomizedEncryptionRequired(true).build();
      generator.init(spec);
      return generator.generateKey();
   }

   /**
    * The checked exception from keystore loading leaves unchanged, typed as unchecked at the call
    * site.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(ConstructorMarker marker) {
         this();
      }
   }
}
