/* A bookmarked group chat with its name and tags; each tag names a circle. */
package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.List;

public final class Bookmark {
    private final Jid address;
    private final String name;
    private final List<Tag> tags;

    public Bookmark(final Jid address, final String name, final List<String> tags) {
        this.address = address;
        this.name = name;
        this.tags = tags.stream().map(Tag::new).toList();
    }

    public Jid getAddress() {
        return address;
    }

    public String getDisplayName() {
        return name == null || name.isEmpty() ? address.asBareJid().toString() : name;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public record Tag(String getName) {}
}
