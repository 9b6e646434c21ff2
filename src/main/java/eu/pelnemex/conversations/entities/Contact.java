/*
 * A roster entry of an account. The account's own address counts as self; a contact is shown in
 * the contact list once the subscription is mutual or asked for. The display name falls back to
 * the address.
 */
package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.List;

public final class Contact {
    private final Account account;
    private final Jid address;
    private final String name;
    private final List<String> groups;
    private final boolean inContactList;

    public Contact(
            final Account account,
            final Jid address,
            final String name,
            final List<String> groups,
            final boolean inContactList) {
        this.account = account;
        this.address = address;
        this.name = name;
        this.groups = List.copyOf(groups);
        this.inContactList = inContactList;
    }

    public Account getAccount() {
        return account;
    }

    public Jid getAddress() {
        return address;
    }

    public String getDisplayName() {
        return name == null || name.isEmpty() ? address.asBareJid().toString() : name;
    }

    public List<String> getGroups() {
        return groups;
    }

    public boolean isSelf() {
        return address.asBareJid().equals(account.getJid().asBareJid());
    }

    public boolean showInContactList() {
        return inContactList;
    }
}
