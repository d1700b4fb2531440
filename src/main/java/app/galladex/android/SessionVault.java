/*
 * Encrypts each profile's session JSON with an AES-GCM key held in the Android keystore, then
 * stores it Base64-encoded in the private "session" preferences. Each profile has its own entry,
 * named by an origin string that is also used as additional authenticated data. write stores the
 * IV followed by the ciphertext, and read splits that layout apart again. Both call key(), which
 * creates the key the first time it is needed.
 */
package app.galladex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault {
    private static final String KEY = "galladex-mobile-session-v1";
    private static final int IV_BYTES = 12; // GCM standard 96 bit IV
    private final SharedPreferences preferences;

    SessionVault(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    JSONObject read(String profile) throws Exception {
        // The entry name is also the AAD below, so a payload copied under another profile's name
        // fails tag verification instead of decrypting.
        String origin = "https://galladex.app:" + profile;
        String encodedPayload = preferences.getString(origin, null);
        if (encodedPayload == null) {
            return null;
        }
        // Stored layout: the first 12 bytes are the IV, and the rest is the ciphertext with the
        // 128-bit GCM tag appended.
        byte[] payload = Base64.decode(encodedPayload, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            new GCMParameterSpec(128, payload, 0, IV_BYTES)
        );
        cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
        String decodedPayload = new String(
            cipher.doFinal(payload, IV_BYTES, payload.length - IV_BYTES),
            StandardCharsets.UTF_8
        );
        return new JSONObject(decodedPayload);
    }

    void write(String profile, JSONObject session) throws Exception {
        String origin = "https://galladex.app:" + profile;
        SharedPreferences.Editor editor = preferences.edit();
        // A null session deletes the profile's entry, and read then returns null for it.
        if (session == null) {
            editor.remove(origin);
        } else {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one; getIV below copies it into the
            // payload prefix.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
            byte[] payload = new byte[IV_BYTES + encrypted.length];
            System.arraycopy(cipher.getIV(), 0, payload, 0, IV_BYTES);
            System.arraycopy(encrypted, 0, payload, IV_BYTES, encrypted.length);
            editor.putString(origin, Base64.encodeToString(payload, Base64.NO_WRAP));
        }
        // commit writes synchronously and reports failure, which is turned into an exception so
        // callers know the session was not stored.
        if (!editor.commit()) {
            throw new IllegalStateException("Could not update session storage");
        }
    }

    /**
     * Returns the AES key under the fixed alias, or generates a 256-bit GCM key without padding if
     * none exists. Payloads still stored under a lost key then fail verification on read.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey(KEY, null);
        if (existing != null) {
            return existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
