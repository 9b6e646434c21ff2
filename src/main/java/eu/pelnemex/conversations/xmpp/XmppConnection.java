/*
 * An account's connection to its server, holding the protocol managers the app asks for by class.
 */
package eu.pelnemex.conversations.xmpp;

import eu.pelnemex.conversations.xmpp.host.XmppServer;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

import java.util.Map;

public final class XmppConnection {
    private final Jid account;
    private final XmppServer server;
    private final Map<Class<?>, Object> managers;

    public XmppConnection(final Jid account, final XmppServer server) {
        this.account = account;
        this.server = server;
        this.managers = Map.of(BookmarkManager.class, new BookmarkManager(), JingleManager.class, new JingleManager(this));
    }

    public <T> T getManager(final Class<T> type) {
        return type.cast(managers.get(type));
    }

    public Jid getAccountJid() {
        return account;
    }

    public XmppServer server() {
        return server;
    }
}
