/*
 * Drives the privacy settings and unlock screens through their own views: two PINs set in the
 * settings form, then the unlock pad with the normal, secure and a wrong PIN; lock now and turn
 * off; and the older single-password lock opening the settings.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import dev.fieldcall.android.R;

import eu.pelnemex.conversations.privacy.PrivacyLock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void lock() {
        PrivacyLock.lock();
    }

    @Test
    public void pinsSetInSettingsOpenNormalViewVaultOrRefuse() {
        final PrivacySettingsActivity settings = setPins("1234", "5678");
        assertTrue(PrivacyLock.dualPins());
        assertEquals(4, PrivacyLock.pinLength());
        settings.finish();
        PrivacyLock.lock();

        PrivacyUnlockActivity unlock = Robolectric.setupActivity(PrivacyUnlockActivity.class);
        typePin(unlock, "1234");
        assertEquals(ConversationsActivity.class.getName(), next(unlock).getComponent().getClassName());
        assertFalse(PrivacyLock.vaultOpen());

        unlock = Robolectric.setupActivity(PrivacyUnlockActivity.class);
        typePin(unlock, "5678");
        assertEquals(ConversationsActivity.class.getName(), next(unlock).getComponent().getClassName());
        assertTrue(PrivacyLock.vaultOpen());

        PrivacyLock.lock();
        final PrivacyUnlockActivity wrong = Robolectric.setupActivity(PrivacyUnlockActivity.class);
        typePin(wrong, "0000");
        assertFalse(wrong.isFinishing());
        assertTrue(shows(wrong, R.string.privacy_wrong_password));
        assertFalse(PrivacyLock.vaultOpen());
    }

    @Test
    public void lockNowThenDisableWithSecurePin() throws Exception {
        setPins("123456", "654321");
        PrivacySettingsActivity settings = Robolectric.setupActivity(PrivacySettingsActivity.class);
        button(settings, R.string.privacy_lock_now).performClick();
        assertFalse(PrivacyLock.vaultOpen());
        assertEquals(PrivacyUnlockActivity.class.getName(), next(settings).getComponent().getClassName());

        // With the vault closed the settings only offer to open it.
        settings = Robolectric.setupActivity(PrivacySettingsActivity.class);
        assertFalse(shows(settings, R.string.privacy_disable));
        button(settings, R.string.privacy_vault).performClick();
        assertEquals(PrivacyUnlockActivity.class.getName(), next(settings).getComponent().getClassName());

        assertTrue(PrivacyLock.authenticatePin("654321".toCharArray(), PrivacyLock.generation())
                == PrivacyLock.Access.VAULT);
        final PrivacySettingsActivity open = Robolectric.setupActivity(PrivacySettingsActivity.class);
        final List<EditText> secure = fields(open, R.string.pin_secure);
        secure.get(secure.size() - 1).setText("123456");
        button(open, R.string.privacy_disable).performClick();
        awaitToast();
        assertEquals(text(R.string.privacy_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(PrivacyLock.enabled());

        ShadowToast.reset();
        final PrivacySettingsActivity again = Robolectric.setupActivity(PrivacySettingsActivity.class);
        final List<EditText> fields = fields(again, R.string.pin_secure);
        fields.get(fields.size() - 1).setText("654321");
        button(again, R.string.privacy_disable).performClick();
        awaitToast();
        assertEquals(text(R.string.privacy_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(PrivacyLock.enabled());
        assertFalse(PrivacyLock.vaultOpen());
    }

    @Test
    public void legacyPasswordOpensSettings() throws Exception {
        // An older lock kept one password; it is stored as the secure hash with no normal PIN.
        final byte[] salt = new byte[16];
        final byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("old secret".toCharArray(), salt, 1000, 256))
                .getEncoded();
        app.getSharedPreferences("privacy_lock", Context.MODE_PRIVATE).edit()
                .putString("secure_pin", "1000:" + Base64.encodeToString(salt, Base64.NO_WRAP)
                        + ":" + Base64.encodeToString(hash, Base64.NO_WRAP))
                .commit();
        assertTrue(PrivacyLock.enabled());
        assertFalse(PrivacyLock.dualPins());

        final PrivacyUnlockActivity unlock = Robolectric.setupActivity(PrivacyUnlockActivity.class);
        final EditText password = unlock.findViewById(R.id.privacy_password);
        password.setText("old secret");
        button(unlock, R.string.privacy_unlock).performClick();
        await(unlock::isFinishing);
        assertEquals(PrivacySettingsActivity.class.getName(), next(unlock).getComponent().getClassName());
        assertTrue(PrivacyLock.vaultOpen());
    }

    private PrivacySettingsActivity setPins(final String normal, final String secure) {
        final PrivacySettingsActivity settings = Robolectric.setupActivity(PrivacySettingsActivity.class);
        fields(settings, R.string.pin_normal).get(0).setText(normal);
        fields(settings, R.string.pin_normal_repeat).get(0).setText(normal);
        fields(settings, R.string.pin_secure).get(0).setText(secure);
        fields(settings, R.string.pin_secure_repeat).get(0).setText(secure);
        ShadowToast.reset();
        button(settings, R.string.pin_save).performClick();
        awaitToast();
        assertEquals(text(R.string.privacy_saved), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        return settings;
    }

    private void typePin(final PrivacyUnlockActivity unlock, final String pin) {
        final View pad = unlock.findViewById(R.id.privacy_password);
        for (final char digit : pin.toCharArray()) {
            find(pad, String.valueOf(digit), Button.class).performClick();
        }
        await(() -> unlock.isFinishing() || shows(unlock, R.string.privacy_wrong_password));
    }

    private static Intent next(final Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String text(final int res) {
        return app.getString(res);
    }

    private Button button(final Activity activity, final int res) {
        return find(activity.getWindow().getDecorView(), text(res), Button.class);
    }

    private boolean shows(final Activity activity, final int res) {
        return find(activity.getWindow().getDecorView(), text(res), TextView.class) != null;
    }

    private List<EditText> fields(final Activity activity, final int hint) {
        final List<EditText> out = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), v -> {
            if (v instanceof EditText field && field.getHint() != null
                    && text(hint).equals(field.getHint().toString())) {
                out.add(field);
            }
            return false;
        });
        return out;
    }

    private static <T extends TextView> T find(final View root, final String shown, final Class<T> type) {
        return type.cast(walk(root, v -> type.isInstance(v) && !(v instanceof EditText)
                && shown.equals(((TextView) v).getText().toString())));
    }

    private static View walk(final View view, final Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = walk(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void awaitToast() {
        await(() -> ShadowToast.getLatestToast() != null);
    }

    /** PIN checks run on their own thread and post back to the main looper. */
    static void await(final BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
