/*
 * Reads and writes the contacts allowed to place trusted calls in the private "trusted_call"
 * preferences, where they are kept as a set of bare addresses.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

public final class TrustedCallSettings {
    private final SharedPreferences prefs;

    public TrustedCallSettings(final Context context) {
        prefs = context.getSharedPreferences("trusted_call", Context.MODE_PRIVATE);
    }

    /**
     * An unmodifiable copy, since the set getStringSet returns must not be changed.
     */
    public Set<String> contacts() {
        return Set.copyOf(prefs.getStringSet("contacts", Collections.emptySet()));
    }

    /** Replaces the trusted contacts with the given bare addresses. */
    public void setContacts(final Set<String> contacts) {
        prefs.edit().putStringSet("contacts", Set.copyOf(contacts)).apply();
    }
}
