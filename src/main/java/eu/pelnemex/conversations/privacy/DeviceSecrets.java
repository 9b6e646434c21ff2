/*
 * Seals small secrets with AES-GCM under a device key and opens them again. The sealed form is
 * Base64 of the cipher's 12-byte random IV followed by the ciphertext and its 128-bit tag, so any change to
 * the text fails the tag check in open. The key is made in and never leaves the
 * "AndroidKeyStore" provider.
 */
package eu.pelnemex.conversations.privacy;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class DeviceSecrets {
    private static final String KEY_ALIAS = "device_secrets_v1";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private static SecretKey key;

    private DeviceSecrets() {}

    public static String seal(final byte[] plain) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher draws a fresh random one, read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        final byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES) {
            throw new GeneralSecurityException("Unexpected IV size");
        }
        final byte[] sealed = cipher.doFinal(plain);
        return Base64.encodeToString(
                ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array(),
                Base64.NO_WRAP);
    }

    public static byte[] open(final String sealed) throws GeneralSecurityException {
        final byte[] data;
        try {
            data = Base64.decode(sealed, Base64.NO_WRAP);
        } catch (final IllegalArgumentException e) {
            throw new GeneralSecurityException("Sealed data not Base64", e);
        }
        // IV plus a full tag is the shortest valid form (an empty secret).
        if (data.length < IV_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("Sealed data too short");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_BYTES)));
        // A changed IV, ciphertext or tag throws AEADBadTagException here.
        return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
    }

    /**
     * Synchronized so two threads cannot both find no key and make two different ones.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (key != null) {
            return key;
        }
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        try {
            // The key store must be loaded before use; the null argument means no password.
            store.load(null);
        } catch (final IOException e) {
            throw new GeneralSecurityException("Device key store unavailable", e);
        }
        if (store.containsAlias(KEY_ALIAS)) {
            key = (SecretKey) store.getKey(KEY_ALIAS, null);
            return key;
        }
        final KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key never leaves the key store and only permits GCM without padding.
        generator.init(
                new KeyGenParameterSpec.Builder(
                                KEY_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
        key = generator.generateKey();
        return key;
    }

    /**
     * The running application, found through ActivityThread, since the callers pass no Context.
     */
    static Context application() {
        try {
            final Object app =
                    Class.forName("android.app.ActivityThread")
                            .getMethod("currentApplication")
                            .invoke(null);
            if (app == null) {
                throw new IllegalStateException("No application");
            }
            return (Context) app;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }
}
