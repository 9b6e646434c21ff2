/*
 * Keeps an account's Jingle RTP sessions by peer and session id. The server hands it incoming
 * proposals, answers and terminations; the service is told of each new incoming call.
 */
package eu.pelnemex.conversations.xmpp.manager;

import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Sessions are held in one map under a key built from the peer's bare address and the session id.
 * A proposal creates the session, stores it under the lock and only then tells the listener.
 * Answers and terminations look up the stored session and pass on to it, and ones for an unknown
 * key are dropped.
 */
public final class JingleManager {
    private final XmppConnection connection;
    private final Map<String, JingleRtpConnection> sessions = new HashMap<>();
    private Consumer<JingleRtpConnection> incomingCallListener;

    public JingleManager(final XmppConnection connection) {
        this.connection = connection;
    }

    public void setIncomingCallListener(final Consumer<JingleRtpConnection> listener) {
        this.incomingCallListener = listener;
    }

    /**
     * Returns null when no session has the key; the reference is weak, but the map keeps the
     * session itself strongly.
     */
    public synchronized WeakReference<JingleRtpConnection> findJingleRtpConnection(
            final Jid with, final String sessionId) {
        final var session = sessions.get(key(with, sessionId));
        return session == null ? null : new WeakReference<>(session);
    }

    public synchronized List<JingleRtpConnection> getConnections() {
        return new ArrayList<>(sessions.values());
    }

    /**
     * A second proposal with the same peer and id replaces the stored session object under that
     * key.
     */
    public void deliverProposal(final Jid with, final String sessionId, final Set<Media> media) {
        final var session = new JingleRtpConnection(connection, with, sessionId, media);
        synchronized (this) {
            sessions.put(key(with, sessionId), session);
        }
        // The listener runs after the lock is released, so it doesn't hold up answers or
        // terminations for other sessions.
        if (incomingCallListener != null) incomingCallListener.accept(session);
    }

    public synchronized void deliverAnswer(final Jid with, final String sessionId) {
        final var session = sessions.get(key(with, sessionId));
        if (session != null) session.onPeerAnswer();
    }

    public synchronized void deliverTerminate(final Jid with, final String sessionId) {
        final var session = sessions.get(key(with, sessionId));
        if (session != null) session.onPeerTerminate();
    }

    private static String key(final Jid with, final String sessionId) {
        return with.asBareJid() + "\n" + sessionId;
    }
}
