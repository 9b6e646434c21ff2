/*
 * Stand-in for the XMPP server and the remote call peers, which are hosts that are not part of
 * this app. It keeps in memory the accounts with their roster contacts (with contact groups) and
 * their group-chat bookmarks (with tags), hands each account's connection its bookmarks, and
 * plays a peer's part in a Jingle call: proposeCall delivers an incoming call proposal, a local
 * accept is answered by the peer on the main thread, and hangUp ends the call from the peer's side.
 * sendCommand delivers a remote command from a contact's device to the account's connection. Data
 * is given through get().
 */
package eu.pelnemex.conversations.xmpp.host;

import android.os.Handler;
import android.os.Looper;

import eu.pelnemex.conversations.entities.Bookmark;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class XmppServer {
    private static final XmppServer INSTANCE = new XmppServer();

    private final Map<Jid, Entry> accounts = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** A roster item as the server stores it. */
    public record RosterItem(Jid address, String name, List<String> groups, boolean mutual) {}

    /** An account with its roster and bookmarks, and the connection logged in to it. */
    public static final class Entry {
        public final Jid jid;
        public final List<RosterItem> roster = new ArrayList<>();
        public final List<Bookmark> bookmarks = new ArrayList<>();
        private XmppConnection connection;

        private Entry(final Jid jid) {
            this.jid = jid;
        }
    }

    public static XmppServer get() {
        return INSTANCE;
    }

    public synchronized Entry addAccount(final String jid) {
        return accounts.computeIfAbsent(Jid.of(jid).asBareJid(), Entry::new);
    }

    public synchronized List<Entry> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized void clear() {
        accounts.clear();
    }

    /** Logs a connection in: it receives the account's bookmarks and, from now on, its calls. */
    public synchronized XmppConnection login(final Entry entry) {
        entry.connection = new XmppConnection(entry.jid, this);
        entry.connection.getManager(BookmarkManager.class).setBookmarks(entry.bookmarks);
        return entry.connection;
    }

    /** A peer proposes a call to an account; returns the session id. */
    public String proposeCall(final String account, final String from, final Media... media) {
        final var session = UUID.randomUUID().toString();
        manager(Jid.of(account))
                .deliverProposal(Jid.of(from), session, EnumSet.of(media[0], media));
        return session;
    }

    /** A contact's device sends an account a remote command (the payload in Base64). */
    public void sendCommand(
            final String account,
            final String from,
            final String device,
            final String id,
            final String command,
            final String payload) {
        connection(Jid.of(account)).deliverCommand(Jid.of(from), device, id, command, payload);
    }

    /** The peer hangs up a call with an account. */
    public void hangUp(final String account, final String from, final String sessionId) {
        manager(Jid.of(account)).deliverTerminate(Jid.of(from), sessionId);
    }

    /** The account accepted: the peer answers. */
    public void accept(final Jid account, final Jid with, final String sessionId) {
        final var manager = manager(account);
        main.post(() -> manager.deliverAnswer(with, sessionId));
    }

    /** The account hung up: the peer has nothing to send back. */
    public void terminate(final Jid account, final Jid with, final String sessionId) {}

    private JingleManager manager(final Jid account) {
        return connection(account).getManager(JingleManager.class);
    }

    private synchronized XmppConnection connection(final Jid account) {
        final var entry = accounts.get(account.asBareJid());
        if (entry == null || entry.connection == null) {
            throw new IllegalStateException("Not connected: " + account);
        }
        return entry.connection;
    }
}
