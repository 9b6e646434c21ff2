/*
 * Holds the app's two-PIN privacy lock. The normal PIN opens the everyday view; the secure PIN
 * opens the vault, where protected contacts, groups and circles are shown and the lock can be
 * changed. An older lock kept one password, which verify still checks and which counts as the
 * secure PIN. PINs are stored only as salted PBKDF2 hashes in the private "privacy_lock"
 * preferences, together with the PIN length and the protected peers and circles. What the current
 * session has opened lives in memory only, and every change of it bumps a generation number, so a
 * PIN check started before a lock or change is refused.
 */
package eu.pelnemex.conversations.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import eu.pelnemex.conversations.ui.PrivacyUnlockActivity;
import eu.pelnemex.conversations.xmpp.Jid;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PrivacyLock {
    public enum Access {
        DENIED,
        /** The normal PIN matched: the everyday view, protected entries stay hidden. */
        NORMAL,
        /** The secure PIN (or the older password) matched: the vault is open. */
        VAULT
    }

    private static final String PREFS = "privacy_lock";
    private static final String NORMAL_HASH = "normal_pin";
    private static final String SECURE_HASH = "secure_pin";
    private static final String PIN_LENGTH = "pin_length";
    private static final String PEERS = "protected_peers";
    private static final String CIRCLES = "protected_circles";
    private static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Access access = Access.DENIED;
    private static long generation;

    private PrivacyLock() {}

    public static synchronized boolean enabled() {
        return prefs().contains(SECURE_HASH);
    }

    /** True once both PINs are set; an older single-password lock answers false. */
    public static synchronized boolean dualPins() {
        final SharedPreferences prefs = prefs();
        return prefs.contains(SECURE_HASH) && prefs.contains(NORMAL_HASH);
    }

    public static synchronized int pinLength() {
        return prefs().getInt(PIN_LENGTH, 4);
    }

    public static synchronized long generation() {
        return generation;
    }

    /** True while this session has opened neither view. */
    public static synchronized boolean locked() {
        return access == Access.DENIED;
    }

    public static synchronized boolean vaultOpen() {
        return access == Access.VAULT;
    }

    /**
     * Sets both PINs, which must be 4 or 6 digits, of one length and different. While the lock is
     * on this needs the open vault; the vault stays open afterwards for the one who set them.
     */
    public static synchronized void configurePins(final char[] normal, final char[] secure)
            throws IOException, GeneralSecurityException {
        if (enabled() && !vaultOpen()) {
            throw new SecurityException("Secure PIN required");
        }
        if (!digits(normal)
                || !digits(secure)
                || normal.length != 4 && normal.length != 6
                || normal.length != secure.length
                || Arrays.equals(normal, secure)) {
            throw new IllegalArgumentException("PINs must be different 4 or 6 digit numbers");
        }
        if (!prefs().edit()
                .putString(NORMAL_HASH, hash(normal))
                .putString(SECURE_HASH, hash(secure))
                .putInt(PIN_LENGTH, normal.length)
                .commit()) {
            throw new IOException("PINs not saved");
        }
        access = Access.VAULT;
        generation++;
    }

    /**
     * Checks a PIN typed for the given generation. The PIN is compared with both hashes, and a
     * lock or change since the generation was read makes the answer DENIED.
     */
    public static synchronized Access authenticatePin(final char[] pin, final long generation)
            throws GeneralSecurityException {
        if (generation != PrivacyLock.generation || !dualPins()) {
            return Access.DENIED;
        }
        final SharedPreferences prefs = prefs();
        final boolean normal = matches(pin, prefs.getString(NORMAL_HASH, null));
        final boolean secure = matches(pin, prefs.getString(SECURE_HASH, null));
        final Access result = secure ? Access.VAULT : normal ? Access.NORMAL : Access.DENIED;
        if (result != Access.DENIED) {
            access = result;
            PrivacyLock.generation++;
        }
        return result;
    }

    /**
     * The older password check: true when the password matches the stored secure hash, and with
     * open set a match also opens the vault.
     */
    public static synchronized boolean verify(final char[] password, final boolean open)
            throws GeneralSecurityException {
        if (!matches(password, prefs().getString(SECURE_HASH, null))) {
            return false;
        }
        if (open) {
            access = Access.VAULT;
            generation++;
        }
        return true;
    }

    /** Forgets what this session opened; PIN checks already running are then stale. */
    public static synchronized void lock() {
        access = Access.DENIED;
        generation++;
    }

    /** Shows the PIN screen on top, where the secure PIN opens the vault. */
    public static void requestVault(final Activity activity) {
        activity.startActivity(new Intent(activity, PrivacyUnlockActivity.class));
    }

    /** Locks and replaces the whole task with the PIN screen. */
    public static void close(final Activity activity) {
        lock();
        activity.startActivity(
                new Intent(activity, PrivacyUnlockActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * Turns the lock off when the secure PIN (or older password) is given, deleting the PIN
     * hashes and the protection lists.
     */
    public static synchronized void disable(final char[] pin)
            throws IOException, GeneralSecurityException {
        if (!matches(pin, prefs().getString(SECURE_HASH, null))) {
            throw new GeneralSecurityException("Wrong PIN");
        }
        if (!prefs().edit().clear().commit()) {
            throw new IOException("Lock not removed");
        }
        access = Access.DENIED;
        generation++;
    }

    /** True when this contact or room of the account is protected by name, not through a circle. */
    public static synchronized boolean explicitPeer(final String account, final Jid peer) {
        return prefs().getStringSet(PEERS, Collections.emptySet()).contains(peerKey(account, peer));
    }

    public static synchronized void protect(
            final String account, final Jid peer, final boolean value) {
        edit(PEERS, peerKey(account, peer), value);
    }

    public static synchronized boolean protectedCircle(final String account, final String circle) {
        return prefs().getStringSet(CIRCLES, Collections.emptySet())
                .contains(account + "\n" + circle);
    }

    public static synchronized void protectCircle(
            final String account, final String circle, final boolean value) {
        edit(CIRCLES, account + "\n" + circle, value);
    }

    private static String peerKey(final String account, final Jid peer) {
        return account + "\n" + peer.asBareJid();
    }

    private static void edit(final String key, final String entry, final boolean value) {
        // The stored set must not be changed in place, so a copy is written back.
        final Set<String> entries =
                new HashSet<>(prefs().getStringSet(key, Collections.emptySet()));
        if (value ? entries.add(entry) : entries.remove(entry)) {
            if (!prefs().edit().putStringSet(key, entries).commit()) {
                throw new IllegalStateException("Protection not saved");
            }
        }
    }

    private static boolean digits(final char[] pin) {
        for (final char c : pin) {
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** Stored form: "iterations:salt:hash", salt and hash in Base64. */
    private static String hash(final char[] pin) throws GeneralSecurityException {
        final byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return ITERATIONS
                + ":"
                + Base64.encodeToString(salt, Base64.NO_WRAP)
                + ":"
                + Base64.encodeToString(pbkdf2(pin, salt, ITERATIONS), Base64.NO_WRAP);
    }

    private static boolean matches(final char[] pin, final String stored)
            throws GeneralSecurityException {
        if (stored == null || pin.length == 0) {
            return false;
        }
        final String[] parts = stored.split(":");
        if (parts.length != 3) {
            throw new GeneralSecurityException("Damaged PIN hash");
        }
        final byte[] expected = Base64.decode(parts[2], Base64.NO_WRAP);
        return MessageDigest.isEqual(
                expected,
                pbkdf2(pin, Base64.decode(parts[1], Base64.NO_WRAP), Integer.parseInt(parts[0])));
    }

    private static byte[] pbkdf2(final char[] pin, final byte[] salt, final int iterations)
            throws GeneralSecurityException {
        final PBEKeySpec spec = new PBEKeySpec(pin, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static SharedPreferences prefs() {
        return DeviceSecrets.application()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
