/*
 * Reads the active camera from the flat keys in the "camera_control" preferences and hands saving
 * and per-profile lookup to CameraProfileStore. Passwords are encrypted with AES-GCM under a key
 * kept in the Android Keystore, stored as "base64 IV:base64 ciphertext", and decrypted on demand,
 * including when an RTSP URI with embedded credentials is built.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class CameraSettings {
    private static final String KEY_ALIAS = "camera_control_credentials_v1";

    private final SharedPreferences preferences;
    private final CameraProfileStore store;

    public CameraSettings(final Context context) {
        this.preferences = context.getSharedPreferences("camera_control", Context.MODE_PRIVATE);
        this.store = new CameraProfileStore(context);
    }

    /**
     * Reads the flat keys written by CameraProfileStore.writeActive; an unknown stored source name
     * makes valueOf throw IllegalArgumentException.
     */
    public CameraProfile profile() {
        return new CameraProfile(
                CameraProfile.Source.valueOf(
                        preferences.getString("source", CameraProfile.Source.PHONE.name())),
                preferences.getString("endpoint", ""),
                preferences.getString("camera_id", ""),
                preferences.getInt("height", 720),
                preferences.getInt("fps", 25),
                preferences.getInt("rotation", 0),
                preferences.getBoolean("cellular", false));
    }

    public boolean autoMinimize() {
        return preferences.getBoolean("auto_minimize", false);
    }

    public String username() {
        return preferences.getString("username", "");
    }

    public void save(
            final CameraProfile profile,
            final String username,
            final String password,
            final boolean autoMinimize,
            final String name)
            throws GeneralSecurityException {
        // Same guard as the store applies, checked here before encrypting so no Keystore work is
        // done for a save that would be refused.
        if (CameraRuntime.isInUse() || TrustedCallService.isArmed()) {
            throw new IllegalStateException("Camera source is in use");
        }
        // An empty password or a non-network profile stores "", which decrypt later maps straight
        // back to ""; password must not be null.
        final var credential =
                profile.isNetwork() && !password.isEmpty() ? encrypt(password) : "";
        store.save(profile, name, username, credential, autoMinimize);
    }

    public String username(final CameraProfile profile) {
        final var saved = store.forProfile(profile);
        return saved == null ? "" : saved.username();
    }

    /**
     * With no matching saved entry this decrypts "" and so returns "".
     */
    public String password(final CameraProfile profile) throws GeneralSecurityException {
        final var saved = store.forProfile(profile);
        return decrypt(saved == null ? "" : saved.encryptedPassword());
    }

    public String password() throws GeneralSecurityException {
        // Decrypts the password of the active camera from its flat key.
        return decrypt(preferences.getString("password", ""));
    }

    private static String decrypt(final String value) throws GeneralSecurityException {
        if (value.isEmpty()) return "";
        try {
            // Base64 output never contains ':', so a valid value splits into exactly two parts;
            // the -1 limit keeps empty trailing parts so they fail the count check.
            final var parts = value.split(":", -1);
            if (parts.length != 2) throw new GeneralSecurityException("Invalid camera credential");
            final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first part is the IV and 128 is the tag length in bits; a changed ciphertext or
            // a different key makes doFinal throw AEADBadTagException.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid camera credential");
        }
    }

    public Uri rtspUri(final CameraProfile profile) throws GeneralSecurityException {
        final var configured = Uri.parse(profile.endpoint());
        if (username(profile).isEmpty()) return configured;
        final var credential =
                Uri.encode(username(profile))
                        + ":"
                        + Uri.encode(password(profile))
                        + "@"
                        + configured.getEncodedAuthority();
        return configured.buildUpon().encodedAuthority(credential).build();
    }

    private static String encrypt(final String value) throws GeneralSecurityException {
        final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a random one, which is read back with getIV and
        // stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":"
                + Base64.encodeToString(
                        cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Synchronized so two threads cannot both see the alias missing and generate two keys.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException {
        try {
            final var store = KeyStore.getInstance("AndroidKeyStore");
            // The Keystore must be loaded before use; the null argument means no password.
            store.load(null);
            if (store.containsAlias(KEY_ALIAS)) {
                return (SecretKey) store.getKey(KEY_ALIAS, null);
            }
            final var generator =
                    KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key only permits GCM without padding, matching the "AES/GCM/NoPadding"
            // transformation used by encrypt and decrypt.
            generator.init(
                    new KeyGenParameterSpec.Builder(
                                    KEY_ALIAS,
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
            return generator.generateKey();
        } catch (final IOException e) {
            // load() can throw IOException, which is turned into the checked error callers already
            // handle.
            throw new GeneralSecurityException("Camera key store unavailable");
        }
    }
}
