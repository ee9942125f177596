/*
 * Keeps per-install secrets in the private "access" preferences and the Android keystore. An
 * installation ID is created once and then reused. A keystore HMAC key turns a profile ID and
 * tunnel ID into a repeatable X25519 private key, so the same pair always yields the same key
 * while that keystore entry exists. A keystore AES-GCM key encrypts the remembered login code:
 * remember writes or clears it, and savedCode decrypts it. Keys are created on first use under
 * fixed aliases.
 */
package su.privevex.goodvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PrivateStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("access", Context.MODE_PRIVATE);
    }

    static synchronized String installation(Context context) throws IOException {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("installation", null);
        // A missing or malformed stored value is replaced. A UUID with its dashes removed is 32
        // lowercase hex characters, so it matches the pattern on every later call. The method is
        // synchronized so two callers cannot each create a different ID.
        if (id == null || !id.matches("[a-f0-9]{32}")) {
            id = UUID.randomUUID().toString().replace("-", "");
            // commit is synchronous and returns false if the write fails. Throwing here keeps an
            // unsaved ID from being handed out and then changing on the next call.
            if (!prefs.edit().putString("installation", id).commit()) {
                throw new IOException("Не удалось сохранить ID установки.");
            }
        }
        return id;
    }

    /**
     * Looks the alias up and generates a 256-bit key only when it is absent. Being synchronized
     * stops two threads from both generating a key under the same alias.
     */
    private static synchronized SecretKey key(String alias, boolean encryption)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) {
            return (SecretKey) store.getKey(alias, null);
        }
        int purpose = encryption
                ? KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                : KeyProperties.PURPOSE_SIGN;
        KeyGenerator generator = KeyGenerator.getInstance(
                encryption ? KeyProperties.KEY_ALGORITHM_AES : KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, purpose).setKeySize(256);
        if (encryption) {
            // GCM with no padding matches the "AES/GCM/NoPadding" cipher used by savedCode and
            // remember. The HMAC branch is limited to SHA-256.
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        } else {
            builder.setDigests(KeyProperties.DIGEST_SHA256);
        }
        generator.init(builder.build());
        return generator.generateKey();
    }

    static byte[] personalKey(String tunnelId, String privateProfileId) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key("GoodVPN.tunnel.v1", false));
            // The message is the label, a zero byte, the profile ID, a zero byte, then the tunnel
            // ID. The zero separators keep different pairs apart, so ("ab","c") and ("a","bc")
            // hash differently.
            mac.update("GoodVPN Android X25519 v1".getBytes(StandardCharsets.US_ASCII));
            mac.update((byte) 0);
            mac.update(privateProfileId.getBytes(StandardCharsets.US_ASCII));
            mac.update((byte) 0);
            byte[] key = mac.doFinal(tunnelId.getBytes(StandardCharsets.US_ASCII));
            // Clamp the HMAC output into a valid X25519 private key.
            key[0] &= (byte) 248;
            // Byte 0 has already lost its low three bits. Here byte 31 loses bit 7 and gains bit
            // 6, so 0xFF becomes 0x7F and 0x00 becomes 0x40.
            key[31] &= (byte) 127;
            key[31] |= (byte) 64;
            return key;
        } catch (GeneralSecurityException error) {
            throw new IOException("Не удалось открыть ключ устройства.");
        }
    }

    /**
     * Returns null when nothing is remembered. Otherwise the stored value is "base64 IV:base64
     * ciphertext", split only at the first colon.
     */
    static String savedCode(Context context) throws IOException {
        String saved = prefs(context).getString("remembered", null);
        if (saved == null) return null;
        try {
            String[] parts = saved.split(":", 2);
            if (parts.length != 2) throw new IllegalArgumentException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key("GoodVPN.autologin.v1", true),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] code = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new String(code, StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            // Bad Base64, a missing colon or a failed GCM tag check all clear the stored entry
            // first. The caller then gets an error once, and later calls return null instead of
            // failing again.
            remember(context, null);
            throw new IOException("Сохранённый ключ недоступен. Введите его заново.");
        }
    }

    static void remember(Context context, String code) throws IOException {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (code == null) {
            editor.remove("remembered");
        } else {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher picks one during init. It is read back with getIV
                // and stored in front of the ciphertext, because decryption needs that same IV.
                cipher.init(Cipher.ENCRYPT_MODE, key("GoodVPN.autologin.v1", true));
                byte[] encrypted = cipher.doFinal(code.getBytes(StandardCharsets.US_ASCII));
                String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
                String data = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                editor.putString("remembered", iv + ":" + data);
            } catch (GeneralSecurityException error) {
                throw new IOException("Не удалось сохранить ключ для автовхода.");
            }
        }
        // Both the removal and the new value are written with commit. A failed write becomes an
        // IOException rather than being lost silently.
        if (!editor.commit()) throw new IOException("Не удалось сохранить параметры входа.");
    }
}
