/*
 * Builds a settings screen for a PIN-based privacy lock, where the user sets two PINs, picks
 * protected contacts, groups and circles, locks the vault, or turns the lock off. render rebuilds
 * the whole view tree from PrivacyLock's current state each time it runs. While the lock is
 * enabled and the vault is closed, it shows only a button that requests the vault. PIN changes and
 * disabling run on a background thread through work, which hides the form, zeroes the secret char
 * arrays, and then recreates or re-renders the screen. The selection dialogs gather candidates
 * from the connected service's accounts and write choices back to PrivacyLock only while the vault
 * is open.
 */
package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.fieldcall.android.R;

import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.privacy.PrivacyLock;
import eu.pelnemex.conversations.ui.widget.FieldScreen;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public final class PrivacySettingsActivity extends XmppActivity {

    /**
     * Root container made in onCreate; render returns early while it is still null.
     */
    private LinearLayout content;
    /**
     * Section that text, button and password append to. render reassigns it before each new block,
     * so these helpers add to whichever section was set last.
     */
    private LinearLayout section;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_title);
        // The container must exist before render, which clears and refills it.
        this.content = FieldScreen.create(this, R.string.privacy_title);
        render();
    }

    @Override
    protected void onBackendConnected() {
        // Rebuilds the screen once the service is bound; the chooser dialogs need
        // xmppConnectionService and return early without it.
        render();
    }

    @Override
    protected void refreshUiReal() {}

    private void text(final int textRes) {
        FieldScreen.text(this.section, textRes);
    }

    private void button(final int textRes, final Runnable action) {
        // Passes true as the third FieldScreen argument only for the save-PIN and vault buttons;
        // every other button passes false.
        FieldScreen.button(
                this.section,
                textRes,
                textRes == R.string.pin_save || textRes == R.string.privacy_vault,
                action);
    }

    private EditText password(final int textRes) {
        // Text password limited to 128 characters; the PIN fields in render override both the
        // input type and the length afterwards.
        final EditText text = FieldScreen.secret(this.section, textRes);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(128)});
        return text;
    }

    /**
     * Removes every child view and builds the sections again, so any typed input is lost on each
     * call.
     */
    private void render() {
        if (this.content == null) {
            return;
        }
        this.content.removeAllViews();
        // The flag is only added here, never cleared, so it stays on this window until the
        // activity is recreated.
        if (PrivacyLock.enabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.section = FieldScreen.section(this.content, 0);
        text(R.string.pin_modes_hint);
        // With the vault closed the method stops here, so the setup, protection and disable
        // sections are never built.
        if (PrivacyLock.enabled() && !PrivacyLock.vaultOpen()) {
            text(R.string.pin_admin_hint);
            button(R.string.privacy_vault, () -> PrivacyLock.requestVault(this));
            return;
        }
        this.section = FieldScreen.section(this.content, R.string.pin_setup_title);
        final EditText normal = password(R.string.pin_normal);
        final EditText repeatNormal = password(R.string.pin_normal_repeat);
        final EditText secure = password(R.string.pin_secure);
        final EditText repeatSecure = password(R.string.pin_secure_repeat);
        // Turns all four fields into numeric password inputs capped at six digits, replacing
        // password()'s text type and 128 limit.
        for (final EditText field : List.of(normal, repeatNormal, secure, repeatSecure)) {
            field.setInputType(
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        }
        button(
                R.string.pin_save,
                () -> {
                    // Each PIN must equal its repeat exactly. A mismatch shows the validation
                    // toast before any char array is created.
                    if (!normal.getText().toString().equals(repeatNormal.getText().toString())
                            || !secure.getText()
                                    .toString()
                                    .equals(repeatSecure.getText().toString())) {
                        Toast.makeText(this, R.string.pin_validation, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final char[] normalPin = normal.getText().toString().toCharArray();
                    final char[] secret = secure.getText().toString().toCharArray();
                    // Because && binds tighter than ||, this rejects a normal PIN that is neither
                    // 4 nor 6 long, PINs of different lengths, or equal PINs. For example,
                    // 1234/5678 passes, 1234/123456 fails on length, 1234/1234 fails on equality,
                    // and two empty PINs fail on length 0.
                    if (normalPin.length != 4 && normalPin.length != 6
                            || normalPin.length != secret.length
                            || Arrays.equals(normalPin, secret)) {
                        // Zeroes both arrays before rejecting, since they were already copied out
                        // of the fields.
                        Arrays.fill(normalPin, '\0');
                        Arrays.fill(secret, '\0');
                        Toast.makeText(this, R.string.pin_validation, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Clears all four fields before the thread starts, so the PINs no longer sit
                    // in the form.
                    for (final EditText field : List.of(normal, repeatNormal, secure, repeatSecure)) field.setText("");
                    // work zeroes normalPin in its own finally, and the inner finally zeroes
                    // secret, so both arrays are wiped whether configurePins returns or throws.
                    work(
                            () -> {
                                try {
                                    PrivacyLock.configurePins(normalPin, secret);
                                } finally { Arrays.fill(secret, '\0'); }
                            },
                            normalPin);
                });
        // Reached only with the vault open or the lock not yet enabled; these sections appear only
        // when the lock is enabled.
        if (PrivacyLock.enabled()) {
            this.section = FieldScreen.section(this.content, R.string.pin_protection_title);
            button(R.string.privacy_manage, this::chooseContacts);
            button(R.string.pin_groups, this::chooseGroups);
            button(R.string.pin_circles, this::chooseCircles);
            text(R.string.pin_circle_hint);
            button(R.string.privacy_lock_now, () -> PrivacyLock.close(this));
            this.section = FieldScreen.section(this.content, R.string.privacy_disable);
            // Starts as a text password field and switches to a numeric one when dualPins reports
            // two PINs.
            final EditText disablePin = password(R.string.pin_secure);
            if (PrivacyLock.dualPins()) {
                disablePin.setInputType(
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
            button(
                    R.string.privacy_disable,
                    () -> {
                        // Copies the PIN out and clears the field at once; work wipes the copy
                        // after disable finishes or fails.
                        final char[] pin = disablePin.getText().toString().toCharArray();
                        disablePin.setText("");
                        work(() -> PrivacyLock.disable(pin), pin);
                    });
        }
        this.section = FieldScreen.section(this.content, 0);
        text(R.string.privacy_retention_hint);
    }

    // Runs the work off the UI thread and wipes the secret once it is done.
    private void work(final Work work, final char[] secret) {
        // Hides the form while the thread runs, so its buttons cannot be pressed again before the
        // result arrives.
        this.content.setVisibility(View.INVISIBLE);
        new Thread(
                        () -> {
                            boolean ok = true;
                            try {
                                work.run();
                            } catch (Exception e) {
                                ok = false;
                            } finally {
                                Arrays.fill(secret, '\0');
                            }
                            // Copies the result into a final variable so the UI-thread lambda can
                            // capture it.
                            final boolean success = ok;
                            runOnUiThread(
                                    () -> {
                                        // The activity may have closed while the thread ran, so
                                        // nothing is touched in that case.
                                        if (isFinishing() || isDestroyed()) {
                                            return;
                                        }
                                        this.content.setVisibility(View.VISIBLE);
                                        Toast.makeText(
                                                        this,
                                                        success
                                                                ? R.string.privacy_saved
                                                                : R.string.privacy_save_failed,
                                                        Toast.LENGTH_LONG)
                                                .show();
                                        // Success recreates the activity so the lock state, window
                                        // flags and sections start fresh. Failure only re-renders,
                                        // which also clears the inputs.
                                        if (success) {
                                            recreate();
                                        } else {
                                            render();
                                        }
                                    });
                        },
                        "privacy-settings")
                .start();
    }

    /**
     * Collects every roster contact from all accounts that is not self and is shown in the contact
     * list, sorts them case-insensitively by display name, and pre-checks those PrivacyLock marks
     * as explicitly protected.
     */
    private void chooseContacts() {
        if (this.xmppConnectionService == null) {
            return;
        }
        final var contacts = new ArrayList<Contact>();
        for (final var account : this.xmppConnectionService.getAccounts()) {
            for (final var contact : account.getRoster().getContacts()) {
                if (!contact.isSelf() && contact.showInContactList()) contacts.add(contact);
            }
        }
        contacts.sort(
                Comparator.comparing(Contact::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        final var names =
                contacts.stream()
                        .map(c -> c.getDisplayName() + " (" + c.getAddress().asBareJid() + ")")
                        .toArray(String[]::new);
        final var checked = new boolean[contacts.size()];
        for (int i = 0; i < checked.length; ++i) {
            checked[i] =
                    PrivacyLock.explicitPeer(
                            contacts.get(i).getAccount().getUuid(), contacts.get(i).getAddress());
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.privacy_manage)
                .setMultiChoiceItems(names, checked, (dialog, which, value) -> checked[which] = value)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                        R.string.save,
                        (dialog, which) -> {
                            // The vault may close while the dialog is open; in that case Save
                            // writes nothing and does not re-render.
                            if (!PrivacyLock.vaultOpen()) {
                                return;
                            }
                            for (int i = 0; i < contacts.size(); ++i) {
                                final var contact = contacts.get(i);
                                // Only entries whose checked state differs from PrivacyLock's
                                // current answer are passed to protect.
                                if (checked[i]
                                        != PrivacyLock.explicitPeer(
                                                contact.getAccount().getUuid(),
                                                contact.getAddress())) {
                                    PrivacyLock.protect(
                                            contact.getAccount().getUuid(),
                                            contact.getAddress(),
                                            checked[i]);
                                }
                            }
                            // Notifications are cleared after every save, even when no entry
                            // changed, and then the screen is rebuilt.
                            this.xmppConnectionService.getNotificationService().clearMessages();
                            this.xmppConnectionService.getNotificationService().clearMissedCalls();
                            render();
                        })
                .show();
    }

    private void chooseGroups() {
        // Requires the service and an open vault, and returns silently otherwise.
        if (this.xmppConnectionService == null || !PrivacyLock.vaultOpen()) {
            return;
        }
        final var choices = new LinkedHashMap<String, Choice>();
        for (final var account : this.xmppConnectionService.getAccounts()) {
            for (final var bookmark :
                    account.getXmppConnection()
                            .getManager(BookmarkManager.class)
                            .getBookmarks()) {
                // Keys combine account UUID and bare JID with a newline, so the same room in two
                // accounts gives two entries.
                choices.put(
                        account.getUuid() + "\n" + bookmark.getAddress().asBareJid(),
                        new Choice(
                                account.getUuid(),
                                bookmark.getDisplayName(),
                                bookmark.getAddress()));
            }
        }
        for (final var conversation : this.xmppConnectionService.getConversations()) {
            if (conversation.getMode() == Conversation.MODE_MULTI) {
                // A multi-user conversation with a key a bookmark already used replaces that
                // entry, so its conversation name becomes the label.
                choices.put(
                        conversation.getAccount().getUuid()
                                + "\n"
                                + conversation.getAddress().asBareJid(),
                        new Choice(
                                conversation.getAccount().getUuid(),
                                conversation.getName().toString(),
                                conversation.getAddress()));
            }
        }
        choose(new ArrayList<>(choices.values()), R.string.pin_groups, false);
    }

    private void chooseCircles() {
        // Unlike the group chooser, peer is null here: a circle is identified by its name within
        // an account.
        if (this.xmppConnectionService == null || !PrivacyLock.vaultOpen()) {
            return;
        }
        final var choices = new LinkedHashMap<String, Choice>();
        for (final var account : this.xmppConnectionService.getAccounts()) {
            for (final var contact : account.getRoster().getContacts())
                for (final var group : contact.getGroups())
                    choices.put(
                            account.getUuid() + "\n" + group,
                            new Choice(account.getUuid(), group, null));
            for (final var bookmark :
                    account.getXmppConnection()
                            .getManager(BookmarkManager.class)
                            .getBookmarks()) {
                for (final var tag : bookmark.getTags())
                    choices.put(
                            account.getUuid() + "\n" + tag.getName(),
                            new Choice(account.getUuid(), tag.getName(), null));
            }
        }
        choose(new ArrayList<>(choices.values()), R.string.pin_circles, true);
    }

    private void choose(
            final List<Choice> choices, final int titleRes, final boolean circles) {
        // Sorts the fresh list the caller built in place, by label and case-insensitively.
        choices.sort(
                Comparator.comparing(Choice::label, String.CASE_INSENSITIVE_ORDER));
        // With no candidates a toast is shown instead of the dialog.
        if (choices.isEmpty()) {
            Toast.makeText(this, R.string.pin_no_groups, Toast.LENGTH_LONG).show();
            return;
        }
        final var labels =
                choices.stream()
                        .map(
                                choice ->
                                        choice.label()
                                                + " / "
                                                + this.xmppConnectionService
                                                        .findAccountByUuid(choice.account())
                                                        .getJid()
                                                        .asBareJid())
                        .toArray(String[]::new);
        final var checked = new boolean[choices.size()];
        for (int i = 0; i < checked.length; ++i) {
            final var choice = choices.get(i);
            // Circles are looked up by account and label; groups by account and room JID.
            checked[i] =
                    circles
                            ? PrivacyLock.protectedCircle(choice.account(), choice.label())
                            : PrivacyLock.explicitPeer(choice.account(), choice.peer());
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(titleRes)
                .setMultiChoiceItems(
                        labels, checked, (dialog, which, value) -> checked[which] = value)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                        R.string.save,
                        (dialog, which) -> {
                            // If the vault has closed since the dialog opened, Save does nothing.
                            if (!PrivacyLock.vaultOpen()) {
                                return;
                            }
                            // Unlike chooseContacts, every entry is written back, changed or not.
                            for (int i = 0; i < choices.size(); ++i) {
                                final var choice = choices.get(i);
                                if (circles) {
                                    PrivacyLock.protectCircle(
                                            choice.account(), choice.label(), checked[i]);
                                } else {
                                    PrivacyLock.protect(
                                            choice.account(), choice.peer(), checked[i]);
                                }
                            }
                            this.xmppConnectionService.getNotificationService().clearMessages();
                            this.xmppConnectionService.getNotificationService().clearMissedCalls();
                            render();
                        })
                .show();
    }

    /**
     * Lets the lambdas handed to work throw these checked exceptions, which work turns into a
     * failure toast.
     */
    private interface Work {
        void run() throws IOException, GeneralSecurityException;
    }

    /**
     * One dialog row: the account UUID, the shown label and the room JID. The JID is null for
     * circles, whose label doubles as the circle name.
     */
    private record Choice(
            String account, String label, Jid peer) {}
}
