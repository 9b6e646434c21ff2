/*
 * Builds a lock screen entirely in code and checks what the user enters on a background thread.
 * When PrivacyLock.dualPins() is true it shows a PinPadView, otherwise a password field with an
 * unlock button, and both feed submit. submit marks the activity busy, verifies the input off the
 * UI thread, wipes the characters, then on the UI thread either opens the next screen in a fresh
 * task or shows an error. The working and resumed flags decide whether input is accepted and
 * whether a result may navigate, and leaving by back or exit always locks first.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import dev.fieldcall.android.R;

import eu.pelnemex.conversations.privacy.PrivacyLock;
import eu.pelnemex.conversations.ui.widget.PinPadView;

import java.util.Arrays;

public final class PrivacyUnlockActivity extends ComponentActivity {
    /**
     * True from the start of submit until its result is handled on the UI thread; while set, new
     * submissions are dropped and incoming intents are not stored.
     */
    private boolean working;
    /**
     * Kept by onResume and onPause so that a result arriving while the screen is in the background
     * locks instead of navigating.
     */
    private boolean resumed;
    private PinPadView pad;
    private TextView status;
    private EditText legacy;

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (!working) setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (pad != null) {
            // Clears any digits typed before the pause and restores the disabled state if a check
            // is still running.
            pad.reset();
            pad.busy(working);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Partly typed input is discarded whenever the screen leaves the foreground.
        if (pad != null) pad.reset();
        if (legacy != null) legacy.setText("");
        super.onPause();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back locks and closes instead of revealing the screen underneath.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave();
            }
        });
        // FLAG_SECURE keeps this window out of screenshots and recent-apps thumbnails.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        final ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        root.setFitsSystemWindows(true);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF172B46, 0xFF0C1523}));
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // Converts 20 dp to pixels, e.g. 40 px at density 2.0, and reuses it for the brand spacing
        // and the status gap.
        final int spacing = (int) (getResources().getDisplayMetrics().density * 20.0F);
        content.setPadding(spacing, spacing, spacing, spacing);
        root.addView(content);

        final TextView brand = new TextView(this);
        brand.setText("FieldCall");
        brand.setTextColor(0xFFA9C8F5);
        brand.setTextSize(16);
        brand.setLetterSpacing(0.12f);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(0, 0, 0, spacing);
        content.addView(brand);

        final TextView title = new TextView(this);
        title.setText(PrivacyLock.dualPins() ? R.string.pin_enter : R.string.pin_legacy);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        status = new TextView(this);
        status.setTextColor(0xFFC6D5E4);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, spacing, 0, 0);
        content.addView(status);

        // Only one of pad or legacy is created and the other stays null, which is why later code
        // null-checks both.
        if (PrivacyLock.dualPins()) {
            pad = new PinPadView(this, PrivacyLock.pinLength(), this::submit);
            pad.setId(R.id.privacy_password);
            content.addView(pad);
        } else {
            legacy = new EditText(this);
            legacy.setId(R.id.privacy_password);
            legacy.setTextColor(0xFFFFFFFF);
            legacy.setHintTextColor(0xFFAAAAAA);
            legacy.setHint(R.string.privacy_password);
            legacy.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            legacy.setSingleLine(true);
            // The typed password is kept out of saved instance state and autofill.
            legacy.setSaveEnabled(false);
            legacy.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            content.addView(legacy, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final Button unlock = new Button(this);
            unlock.setText(R.string.privacy_unlock);
            unlock.setOnClickListener(v -> {
                // Copies the text into a char array and empties the field, so submit holds the
                // copy it later wipes.
                final char[] value = legacy.getText().toString().toCharArray();
                legacy.setText("");
                submit(value);
            });
            content.addView(unlock);
        }

        final Button exit = new Button(this);
        exit.setText(R.string.privacy_exit);
        exit.setTextColor(0xFFC6D5E4);
        exit.setBackgroundColor(Color.TRANSPARENT);
        exit.setOnClickListener(v -> leave());
        content.addView(exit);
        setContentView(root);
    }

    private void submit(final char[] value) {
        // A second submission during a running check is wiped and ignored.
        if (working) {
            Arrays.fill(value, '\0');
            return;
        }
        working = true;
        if (pad != null) pad.busy(true);
        status.setText(R.string.pin_checking);
        // Generation and mode are read on the UI thread before the worker starts; dual picks the
        // destination screen.
        final long generation = PrivacyLock.generation();
        final boolean dual = PrivacyLock.dualPins();
        new Thread(() -> {
            boolean ok;
            try {
                // The mode is read again here, so the check and the destination come from separate
                // reads of dualPins().
                if (PrivacyLock.dualPins()) {
                    ok = PrivacyLock.authenticatePin(value, generation) != PrivacyLock.Access.DENIED;
                } else {
                    ok = PrivacyLock.verify(value, true);
                }
            } catch (Exception e) {
                ok = false;
            } finally {
                // The input is zeroed whether the check passed, failed or threw.
                Arrays.fill(value, '\0');
            }
            final boolean verified = ok;
            runOnUiThread(() -> {
                working = false;
                // If the screen was paused, finished or destroyed meanwhile, the result is dropped
                // and the lock re-applied, even on success.
                if (!resumed || isFinishing() || isDestroyed()) {
                    PrivacyLock.lock();
                    return;
                }
                if (verified) {
                    // Clearing the task means back cannot return to this screen or anything
                    // beneath it.
                    startActivity(new Intent(this, dual ? ConversationsActivity.class : PrivacySettingsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                } else {
                    status.setText(R.string.privacy_wrong_password);
                    if (pad != null) {
                        // After a wrong entry the pad is emptied and re-enabled for another try.
                        pad.reset();
                        pad.busy(false);
                    }
                }
            });
        }, "privacy-pin").start();
    }

    private void leave() {
        // Locks before closing every activity in this task's affinity.
        PrivacyLock.lock();
        finishAffinity();
    }
}
