/*
 * One Jingle RTP session with a peer. An incoming proposal starts it in INCOMING_CALL; acceptCall
 * sends the accept to the peer and waits in CONNECTING until the peer's answer arrives through
 * onPeerAnswer, which makes it CONNECTED; endCall, or the peer ending it, makes it ENDED.
 */
package eu.pelnemex.conversations.xmpp.jingle;

import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import java.util.Set;

public final class JingleRtpConnection {
    private final XmppConnection connection;
    private final Jid with;
    private final String sessionId;
    private final Set<Media> media;
    private RtpEndUserState state = RtpEndUserState.INCOMING_CALL;

    public JingleRtpConnection(
            final XmppConnection connection, final Jid with, final String sessionId, final Set<Media> media) {
        this.connection = connection;
        this.with = with;
        this.sessionId = sessionId;
        this.media = Set.copyOf(media);
    }

    public Jid getWith() {
        return with;
    }

    public String getSessionId() {
        return sessionId;
    }

    public synchronized RtpEndUserState getEndUserState() {
        return state;
    }

    public Set<Media> getMedia() {
        return media;
    }

    public synchronized void acceptCall() {
        if (state != RtpEndUserState.INCOMING_CALL) return;
        state = RtpEndUserState.CONNECTING;
        connection.server().accept(connection.getAccountJid(), with, sessionId);
    }

    public synchronized void endCall() {
        if (state == RtpEndUserState.ENDED) return;
        state = RtpEndUserState.ENDED;
        connection.server().terminate(connection.getAccountJid(), with, sessionId);
    }

    /** The peer's answer to our accept: media flows from now on. */
    public synchronized void onPeerAnswer() {
        if (state == RtpEndUserState.CONNECTING) state = RtpEndUserState.CONNECTED;
    }

    /** The peer ended the session. */
    public synchronized void onPeerTerminate() {
        state = RtpEndUserState.ENDED;
    }

    public synchronized boolean isTerminated() {
        return state == RtpEndUserState.ENDED;
    }
}
