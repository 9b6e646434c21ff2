/*
 * An XMPP address of the form [local@]domain[/resource]. of parses the text form, splitting the
 * resource at the first '/' and the local part at the last '@' before it; local part and domain
 * are compared without case. Two addresses are equal when all three parts are equal, and
 * asBareJid drops the resource.
 */
package eu.pelnemex.conversations.xmpp;

import java.util.Locale;
import java.util.Objects;

public final class Jid {
    private final String local;
    private final String domain;
    private final String resource;

    private Jid(final String local, final String domain, final String resource) {
        this.local = local;
        this.domain = domain;
        this.resource = resource;
    }

    /**
     * Throws IllegalArgumentException for an empty domain, local part or resource, and
     * NullPointerException for null.
     */
    public static Jid of(final String address) {
        final String text = address.trim();
        final int slash = text.indexOf('/');
        final String bare = slash < 0 ? text : text.substring(0, slash);
        final String resource = slash < 0 ? null : text.substring(slash + 1);
        final int at = bare.lastIndexOf('@');
        final String local = at < 0 ? null : bare.substring(0, at);
        final String domain = bare.substring(at + 1);
        if (domain.isEmpty()
                || local != null && local.isEmpty()
                || resource != null && resource.isEmpty()) {
            throw new IllegalArgumentException("Invalid address: " + address);
        }
        return new Jid(
                local == null ? null : local.toLowerCase(Locale.ROOT),
                domain.toLowerCase(Locale.ROOT),
                resource);
    }

    public Jid asBareJid() {
        return resource == null ? this : new Jid(local, domain, null);
    }

    /** The local part, or null for a domain-only address. */
    public String getLocal() {
        return local;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Jid)) {
            return false;
        }
        final Jid jid = (Jid) other;
        return Objects.equals(local, jid.local)
                && domain.equals(jid.domain)
                && Objects.equals(resource, jid.resource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(local, domain, resource);
    }

    @Override
    public String toString() {
        return (local == null ? "" : local + "@") + domain + (resource == null ? "" : "/" + resource);
    }
}
