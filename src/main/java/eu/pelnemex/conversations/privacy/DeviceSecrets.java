/*
 * Seals small secrets with AES-GCM under a device key and opens them again. The sealed form is
 * Base64 of the cipher's 12-byte random IV followed by the ciphertext and its 128-bit tag, so any change to
 * the text fails the tag check in open. The key lives in the "AndroidKeyStore" provider; where
 * that provider does not exist (a JVM host such as Robolectric), a random 256-bit AES key is made
 * once and kept in the app's no-backup directory, and the same cipher code runs with it.
 */
package eu.pelnemex.conversations.privacy;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceSecrets {
    private static final String KEY_ALIAS = "device_secrets_v1";
    private static final String KEY_FILE = "device_secrets_v1.key";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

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
        final KeyStore store;
        try {
            store = KeyStore.getInstance("AndroidKeyStore");
        } catch (final KeyStoreException missingProvider) {
            key = fileKey();
            return key;
        }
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
     * Key for hosts without the Android key store: 32 random bytes in a file only this app can
     * read, made on first use and read back afterwards.
     */
    private static SecretKey fileKey() throws GeneralSecurityException {
        final File file = new File(application().getNoBackupFilesDir(), KEY_FILE);
        try {
            if (!file.exists()) {
                final byte[] raw = new byte[32];
                RANDOM.nextBytes(raw);
                final File temp = new File(file.getPath() + ".tmp");
                Files.write(temp.toPath(), raw);
                temp.setReadable(false, false);
                temp.setReadable(true, true);
                if (!temp.renameTo(file)) {
                    throw new IOException("Key file not stored");
                }
            }
            final byte[] raw = Files.readAllBytes(file.toPath());
            if (raw.length != 32) {
                throw new GeneralSecurityException("Device key file damaged");
            }
            return new SecretKeySpec(raw, "AES");
        } catch (final IOException e) {
            throw new GeneralSecurityException("Device key file unavailable", e);
        }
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
