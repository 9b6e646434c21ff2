/*
 * Checks how Jid.of parses and compares addresses. Surrounding spaces are trimmed. The local part
 * and domain are lowercased, but the resource keeps its case, so addresses that differ only in
 * resource case are not equal. The local part ends at the last "@" before the slash. A bare domain
 * has a null local part. Empty parts are rejected.
 */
package eu.pelnemex.conversations.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class JidTest {
    @Test
    public void partsAreSplitAndComparedAsTheRulesSay() {
        final Jid full = Jid.of(" Ann@Field.Example/Phone@Home ");
        assertEquals("ann@field.example/Phone@Home", full.toString());
        assertEquals(Jid.of("ann@field.example"), full.asBareJid());
        assertNotEquals(Jid.of("ann@field.example/phone@home"), full);
        assertEquals("a@b", Jid.of("a@b@c.example").getLocal());
        assertNull(Jid.of("field.example").getLocal());
        for (final String bad : new String[] {"", "@field.example", "ann@", "ann@field.example/"}) {
            assertThrows(IllegalArgumentException.class, () -> Jid.of(bad));
        }
    }
}
