/*
 * An account's connection to its server, holding the protocol managers the app asks for by class
 * and handing on the remote commands that arrive for the account.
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
    private volatile CommandListener commandListener;

    /** Receives the remote commands that contacts' devices send to this account. */
    public interface CommandListener {
        void onCommand(Jid from, String device, String id, String command, String payload);
    }

    public XmppConnection(final Jid account, final XmppServer server) {
        this.account = account;
        this.server = server;
        this.managers = Map.of(BookmarkManager.class, new BookmarkManager(), JingleManager.class, new JingleManager(this));
    }

    public <T> T getManager(final Class<T> type) {
        return type.cast(managers.get(type));
    }

    public void setCommandListener(final CommandListener listener) {
        this.commandListener = listener;
    }

    /** A contact's device sent this account a remote command; the payload is Base64. */
    public void deliverCommand(
            final Jid from, final String device, final String id, final String command, final String payload) {
        final var listener = commandListener;
        if (listener != null) listener.onCommand(from, device, id, command, payload);
    }

    public Jid getAccountJid() {
        return account;
    }

    public XmppServer server() {
        return server;
    }
}
