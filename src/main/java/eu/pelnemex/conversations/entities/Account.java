/* A user's XMPP account: its id, its address, its roster and its connection. */
package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

public final class Account {
    private final String uuid;
    private final Jid jid;
    private final Roster roster = new Roster();
    private final XmppConnection connection;

    public Account(final String uuid, final Jid jid, final XmppConnection connection) {
        this.uuid = uuid;
        this.jid = jid;
        this.connection = connection;
    }

    public String getUuid() {
        return uuid;
    }

    public Jid getJid() {
        return jid;
    }

    public Roster getRoster() {
        return roster;
    }

    public XmppConnection getXmppConnection() {
        return connection;
    }
}
