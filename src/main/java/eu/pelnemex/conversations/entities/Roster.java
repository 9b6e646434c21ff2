/* The contacts an account keeps on its server. */
package eu.pelnemex.conversations.entities;

import java.util.ArrayList;
import java.util.List;

public final class Roster {
    private final List<Contact> contacts = new ArrayList<>();

    public synchronized List<Contact> getContacts() {
        return new ArrayList<>(contacts);
    }

    public synchronized void add(final Contact contact) {
        contacts.add(contact);
    }
}
