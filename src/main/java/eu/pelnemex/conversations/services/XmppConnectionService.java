/*
 * The app's bound background service. When it starts it logs each account the server holds in,
 * reads its roster, and keeps the account's bookmarks and contacts as its conversations. An
 * incoming call proposal opens LockedCallActivity for that session, and a remote command from a
 * contact's device is handed to RemoteControlService.
 */
package eu.pelnemex.conversations.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.remote.RemoteControlService;
import eu.pelnemex.conversations.ui.LockedCallActivity;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.host.XmppServer;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class XmppConnectionService extends Service {
    private final IBinder binder = new XmppConnectionBinder();
    private final List<Account> accounts = new ArrayList<>();
    private final NotificationService notificationService = new NotificationService(this);

    @Override
    public void onCreate() {
        super.onCreate();
        for (final var entry : XmppServer.get().accounts()) {
            final var connection = XmppServer.get().login(entry);
            final var account =
                    new Account(
                            UUID.nameUUIDFromBytes(entry.jid.toString().getBytes(StandardCharsets.UTF_8))
                                    .toString(),
                            entry.jid,
                            connection);
            for (final var item : entry.roster) {
                account.getRoster()
                        .add(new Contact(account, item.address(), item.name(), item.groups(), item.mutual()));
            }
            connection.setCommandListener(this::onRemoteCommand);
            connection
                    .getManager(JingleManager.class)
                    .setIncomingCallListener(call -> onIncomingCall(account, call));
            accounts.add(account);
        }
    }

    private void onIncomingCall(final Account account, final JingleRtpConnection call) {
        call.setContext(this);
        startActivity(
                new Intent(this, LockedCallActivity.class)
                        .putExtra("account", account.getJid().toString())
                        .putExtra("with", call.getWith().toString())
                        .putExtra("session_id", call.getSessionId())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Hands a contact's remote command to RemoteControlService, which checks and audits it. */
    private void onRemoteCommand(
            final Jid from, final String device, final String id, final String command, final String payload) {
        startService(
                new Intent(this, RemoteControlService.class)
                        .setAction(RemoteControlService.ACTION_COMMAND)
                        .putExtra(RemoteControlService.EXTRA_CONTACT, from.asBareJid().toString())
                        .putExtra(RemoteControlService.EXTRA_DEVICE, device)
                        .putExtra(RemoteControlService.EXTRA_ID, id)
                        .putExtra(RemoteControlService.EXTRA_COMMAND, command)
                        .putExtra(RemoteControlService.EXTRA_PAYLOAD, payload));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    public List<Account> getAccounts() {
        return new ArrayList<>(accounts);
    }

    /** The group chats each account has bookmarked, then its contacts. */
    public List<Conversation> getConversations() {
        final var conversations = new ArrayList<Conversation>();
        for (final var account : accounts) {
            for (final var bookmark :
                    account.getXmppConnection().getManager(BookmarkManager.class).getBookmarks()) {
                conversations.add(
                        new Conversation(
                                account,
                                bookmark.getAddress(),
                                bookmark.getDisplayName(),
                                Conversation.MODE_MULTI));
            }
            for (final Contact contact : account.getRoster().getContacts()) {
                if (contact.showInContactList() && !contact.isSelf()) {
                    conversations.add(
                            new Conversation(
                                    account,
                                    contact.getAddress(),
                                    contact.getDisplayName(),
                                    Conversation.MODE_SINGLE));
                }
            }
        }
        return conversations;
    }

    public Account findAccountByUuid(final String uuid) {
        for (final var account : accounts) {
            if (account.getUuid().equals(uuid)) return account;
        }
        return null;
    }

    public Account findAccountByJid(final Jid jid) {
        for (final var account : accounts) {
            if (account.getJid().asBareJid().equals(jid.asBareJid())) return account;
        }
        return null;
    }

    /** The first call session of any account that has not ended, or null. */
    public JingleRtpConnection getOngoingRtpConnection() {
        for (final var account : accounts) {
            for (final var call :
                    account.getXmppConnection().getManager(JingleManager.class).getConnections()) {
                if (!call.isTerminated()) return call;
            }
        }
        return null;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }
}
