/*
 * Keeps one session ticket string for the Flutter side, encrypted with an AES-GCM key held in the
 * Android keystore and stored as Base64 in private shared preferences. onMethodCall routes the
 * channel methods read, write and clear to the private methods of the same names, and turns any
 * exception into one secure_storage_failed error. write loads the keystore key or creates it, then
 * stores the IV followed by the ciphertext. read splits that value again, and clear removes both
 * the stored value and the key. Preferences and keystore are reached through the two lazy
 * delegates built in the constructor.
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
import java.security.UnrecoverableEntryException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import text.TextCharsets;

import lazy.Lazy;
import lazy.SynchronizedLazy;

import collections.ByteArrays;

import intrinsics.ConstructorMarker;

public final class AccountSessionPlugin implements MethodChannel.MethodCallHandler {
   public static final String CHANNEL = "day0/account_session";
   private static final String ALIAS = "day0.account.session";
   private static final String KEYSTORE = "AndroidKeyStore";
   private static final String PREF_TICKET = "day0.account.ticket";
   private static final String PREFS = "day0_account_session";
   private static final String TRANSFORMATION = "AES/GCM/NoPadding";
   /**
    * NONCE_BYTES is the point where read splits a stored value, and a stored value must be longer
    * than it; a decoded value of 12 bytes or fewer reads as absent.
    */
   private static final int NONCE_BYTES = 12;
   private static final int TAG_BITS = 128;
   private final Context appContext;
   private final Lazy prefsDelegate;
   private final Lazy keyStoreDelegate;
   public static final AccountSessionPlugin.Companion Companion = new AccountSessionPlugin.Companion(null);

   public AccountSessionPlugin(Context context) {
      // Holding the application context rather than the one passed in keeps the plugin from
      // retaining a shorter-lived context such as an activity.
      this.appContext = context.getApplicationContext();
      this.prefsDelegate = new SynchronizedLazy(new HandlerValueSupplier(this, 0));
      this.keyStoreDelegate = new SynchronizedLazy(new ValueSupplier(0));
   }

   public static final SharedPreferences prefsFor(AccountSessionPlugin plugin) {
      return plugin.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
   }

   public static final KeyStore loadKeyStore() {
      try {
         KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
         // Loading with a null parameter opens the Android keystore; until load runs, getEntry and
         // containsAlias throw KeyStoreException.
         keyStore.load(null);
         return keyStore;
      } catch (Throwable thrown) {
         // rethrow lets the checked exception leave unchanged even though this method declares
         // none.
         throw rethrow(thrown);
      }
   }

   public final void register(BinaryMessenger messenger) {
      new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      try {
         String method = call.method;
         if (method != null) {
            // Each case still checks equals, so a hash match alone never selects a method; a null
            // or unmatched name falls through to notImplemented.
            switch (method.hashCode()) {
               case 3496342:
                  if (method.equals("read")) {
                     result.success(this.read());
                     return;
                  }
                  break;
               case 94746189:
                  if (method.equals("clear")) {
                     result.success(this.clear());
                     return;
                  }
                  break;
               case 113399775:
                  if (method.equals("write")) {
                     Object arguments = call.arguments;
                     String raw;
                     if (arguments instanceof String) {
                        raw = (String)arguments;
                     } else {
                        raw = null;
                     }

                     // Only a non-empty String argument is written; null, a non-string or "" gets
                     // invalid_request and nothing is stored.
                     if (raw != null && raw.length() != 0) {
                        result.success(this.write(raw));
                     } else {
                        result.error("invalid_request", null, null);
                     }

                     return;
                  }
            }
         }

         result.notImplemented();
      } catch (Exception e) {
         // Every failure reaches Flutter as this one code with no message or details, including
         // malformed Base64 and a failed tag check.
         result.error("secure_storage_failed", null, null);
      }
   }

   private final String read() throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
         NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException,
         NoSuchPaddingException {
      String stored = this.getPrefs().getString(PREF_TICKET, null);
      if (stored == null) {
         return null;
      }

      byte[] decoded = Base64.decode(stored, Base64.NO_WRAP);
      // Only a length no greater than the nonce is rejected here. A 20-byte value passes, but its
      // 8-byte remainder is shorter than the 16-byte tag, so doFinal throws.
      if (decoded.length <= NONCE_BYTES) {
         return null;
      }

      SecretKey key = this.loadKey();
      // A stored ticket whose key is gone reads as null rather than as an error.
      if (key == null) {
         return null;
      }

      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      byte[] iv = ByteArrays.copyOfRange(decoded, 0, NONCE_BYTES);
      byte[] ciphertext = ByteArrays.copyOfRange(decoded, NONCE_BYTES, decoded.length);
      // The 128-bit tag must match the one used when writing, or doFinal throws and the call
      // answers secure_storage_failed.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] decrypted = cipher.doFinal(ciphertext);
      return new String(decrypted, TextCharsets.UTF_8);
   }

   private final boolean write(String raw) throws InvalidAlgorithmParameterException, InvalidKeyException,
         KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
         BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      SecretKey key = this.loadKey();
      if (key == null) {
         key = this.generateKey();
      }

      // No IV is given, because the key requires randomized encryption and the provider picks a
      // fresh nonce each time.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] plain = raw.getBytes(TextCharsets.UTF_8);
      byte[] encrypted = cipher.doFinal(plain);
      // The IV is read back from the cipher because the provider chose it, and read assumes it is
      // NONCE_BYTES long. With a 12-byte IV, a 5-byte UTF-8 ticket encrypts to 5 + 16 tag bytes,
      // giving 33 bytes before Base64.
      byte[] iv = cipher.getIV();
      // Stored value is the IV followed by the ciphertext.
      byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
      System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
      // NO_WRAP is the same flag read decodes with; commit blocks and its result is returned to the
      // caller.
      return this.getPrefs().edit().putString(PREF_TICKET, Base64.encodeToString(combined, Base64.NO_WRAP)).commit();
   }

   private final boolean clear() throws KeyStoreException {
      // The preference is removed before the key, and the return value reports only this commit.
      // If deleting the key then throws, the ticket is already gone and the call answers
      // secure_storage_failed.
      boolean removed = this.getPrefs().edit().remove(PREF_TICKET).commit();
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
      // Any entry under the alias that is not a secret key counts as no key, and write then
      // generates a new one.
      KeyStore.Entry entry = this.getKeyStore().getEntry(ALIAS, null);
      KeyStore.SecretKeyEntry secretEntry;
      if (entry instanceof KeyStore.SecretKeyEntry) {
         secretEntry = (KeyStore.SecretKeyEntry)entry;
      } else {
         secretEntry = null;
      }

      if (secretEntry != null) {
         SecretKey key = secretEntry.getSecretKey();
         if (key != null) {
            return key;
         }
      }

      return null;
   }

   private final SecretKey generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
         NoSuchProviderException {
      KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE);
      // The key is 256-bit AES, limited to GCM with no padding, and it requires randomized
      // encryption.
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, 3).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).setRandomizedEncryptionRequired(true).build();
      generator.init(spec);
      return generator.generateKey();
   }

   /**
    * T is inferred as an unchecked type at the call site, so the original Throwable is thrown as
    * is; the RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Empty holder reached through the static Companion field; the public constructor ignores its
    * marker and delegates to the private one.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(ConstructorMarker marker) {
         this();
      }
   }
}
