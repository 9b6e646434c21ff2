/* The state of a Jingle RTP session as the user sees it, from the incoming ring to its end. */
package eu.pelnemex.conversations.xmpp.jingle;

public enum RtpEndUserState {
    INCOMING_CALL,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ENDED
}
