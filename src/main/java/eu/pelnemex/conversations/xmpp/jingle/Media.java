/* The kinds of media a Jingle RTP session carries. */
package eu.pelnemex.conversations.xmpp.jingle;

public enum Media {
    AUDIO,
    VIDEO
}
