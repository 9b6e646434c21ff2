/*
 * The launcher. While the privacy lock is on and this session has opened neither view, it hands
 * over to PrivacyUnlockActivity. Otherwise it lists the service's conversations, leaving out the
 * protected ones unless the vault is open, and opens the camera and privacy screens.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import dev.fieldcall.android.R;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.privacy.PrivacyLock;
import eu.pelnemex.conversations.ui.widget.FieldScreen;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;

/**
 * Builds the page once in onCreate, but leaves the list empty until XmppActivity binds the service
 * and calls refreshUiReal. refreshUiReal then rebuilds the list from the service's conversations,
 * asking isProtected for each one only while the vault is shut. isProtected checks the account's
 * explicit peers, then the groups of matching roster contacts, then the tags of matching
 * bookmarks, and stops at the first hit.
 */
public final class ConversationsActivity extends XmppActivity {
    /**
     * The conversations section, whose child 0 is its heading; it stays null when onCreate hands
     * over to the unlock screen.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrivacyLock.enabled() && PrivacyLock.locked()) {
            startActivity(new Intent(this, PrivacyUnlockActivity.class));
            // finish keeps the launcher from staying beneath the unlock screen, and the return
            // skips building the page, so list stays null.
            finish();
            return;
        }
        final var content = FieldScreen.create(this, R.string.app_name);
        final var actions = FieldScreen.section(content, 0);
        FieldScreen.button(
                actions,
                R.string.camera_control_title,
                true,
                () -> startActivity(new Intent(this, CameraControlActivity.class)));
        FieldScreen.button(
                actions,
                R.string.privacy_title,
                false,
                () -> startActivity(new Intent(this, PrivacySettingsActivity.class)));
        this.list = FieldScreen.section(content, R.string.conversations_title);
    }

    /**
     * Nothing to prepare here, because XmppActivity calls refreshUiReal right after this.
     */
    @Override
    protected void onBackendConnected() {}

    @Override
    protected void refreshUiReal() {
        // The page was never built because onCreate handed over to the unlock screen.
        if (this.list == null) {
            return;
        }
        // Keeps only the heading at index 0, so repeated refreshes don't stack rows; with 4
        // children, 3 are removed starting at index 1.
        this.list.removeViews(1, this.list.getChildCount() - 1);
        for (final var conversation : this.xmppConnectionService.getConversations()) {
            if (!PrivacyLock.vaultOpen() && isProtected(conversation)) continue;
            FieldScreen.text(this.list, 0)
                    .setText(conversation.getName() + " (" + conversation.getAddress() + ")");
        }
        // Only the heading is left when no row was added, which includes the case where every
        // conversation was hidden as protected.
        if (this.list.getChildCount() == 1) {
            FieldScreen.text(this.list, R.string.conversations_empty);
        }
    }

    /** Protected by name, or through a contact group or bookmark tag that is a protected circle. */
    private static boolean isProtected(final Conversation conversation) {
        final var account = conversation.getAccount();
        // The explicit-peer check receives the address as the conversation holds it, while the two
        // loops below compare bare addresses, so there a resource makes no difference.
        if (PrivacyLock.explicitPeer(account.getUuid(), conversation.getAddress())) {
            return true;
        }
        for (final var contact : account.getRoster().getContacts()) {
            if (contact.getAddress().asBareJid().equals(conversation.getAddress().asBareJid())) {
                for (final var group : contact.getGroups()) {
                    if (PrivacyLock.protectedCircle(account.getUuid(), group)) return true;
                }
            }
        }
        // Bookmarks cover group chats, whose circle membership comes from the names of their tags
        // rather than from roster groups.
        for (final var bookmark :
                account.getXmppConnection().getManager(BookmarkManager.class).getBookmarks()) {
            if (bookmark.getAddress().asBareJid().equals(conversation.getAddress().asBareJid())) {
                for (final var tag : bookmark.getTags()) {
                    if (PrivacyLock.protectedCircle(account.getUuid(), tag.getName())) return true;
                }
            }
        }
        // None of the three sources named a protected circle, so the conversation is shown even
        // while the vault is shut.
        return false;
    }
}
