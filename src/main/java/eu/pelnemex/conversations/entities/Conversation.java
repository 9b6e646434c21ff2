/* An open chat of an account: with one contact (MODE_SINGLE) or in a group chat (MODE_MULTI). */
package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

public final class Conversation {
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private final Account account;
    private final Jid address;
    private final String name;
    private final int mode;

    public Conversation(final Account account, final Jid address, final String name, final int mode) {
        this.account = account;
        this.address = address;
        this.name = name;
        this.mode = mode;
    }

    public Account getAccount() {
        return account;
    }

    public Jid getAddress() {
        return address;
    }

    public CharSequence getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }
}
