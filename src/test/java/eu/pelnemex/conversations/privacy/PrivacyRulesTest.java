/*
 * Rules of the lock and the sealed store: a stale generation, a wrong PIN, one PIN used twice,
 * PIN changes with the vault closed, protection that sticks, and tampered sealed data.
 */
package eu.pelnemex.conversations.privacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;


import eu.pelnemex.conversations.xmpp.Jid;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyRulesTest {
    @After
    public void lock() {
        PrivacyLock.lock();
    }

    @Test
    public void pinChecksRefuseStaleWrongAndRepeatedPins() throws Exception {
        assertThrows(IllegalArgumentException.class,
                () -> PrivacyLock.configurePins("2580".toCharArray(), "2580".toCharArray()));
        assertFalse(PrivacyLock.enabled());
        PrivacyLock.configurePins("2580".toCharArray(), "1470".toCharArray());
        // Only hashes are stored.
        final String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("privacy_lock", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("2580") || stored.contains("1470"));

        final long stale = PrivacyLock.generation();
        PrivacyLock.lock();
        assertEquals(PrivacyLock.Access.DENIED, PrivacyLock.authenticatePin("1470".toCharArray(), stale));
        assertEquals(PrivacyLock.Access.DENIED,
                PrivacyLock.authenticatePin("1471".toCharArray(), PrivacyLock.generation()));
        assertFalse(PrivacyLock.vaultOpen());
        // With the lock on and the vault closed the PINs cannot be changed, even by the normal PIN.
        assertEquals(PrivacyLock.Access.NORMAL,
                PrivacyLock.authenticatePin("2580".toCharArray(), PrivacyLock.generation()));
        assertThrows(SecurityException.class,
                () -> PrivacyLock.configurePins("1111".toCharArray(), "2222".toCharArray()));
        assertThrows(GeneralSecurityException.class, () -> PrivacyLock.disable("2580".toCharArray()));
        assertTrue(PrivacyLock.enabled());
    }

    @Test
    public void protectionSticks() throws Exception {
        PrivacyLock.configurePins("2580".toCharArray(), "1470".toCharArray());
        final Jid peer = Jid.of("alice@example.org/phone");
        PrivacyLock.protect("acc", peer, true);
        PrivacyLock.protectCircle("acc", "Family", true);
        PrivacyLock.lock();
        assertTrue(PrivacyLock.explicitPeer("acc", Jid.of("alice@example.org")));
        assertFalse(PrivacyLock.explicitPeer("other", peer));
        assertTrue(PrivacyLock.protectedCircle("acc", "Family"));
        PrivacyLock.protect("acc", peer, false);
        assertFalse(PrivacyLock.explicitPeer("acc", peer));
    }

    @Test
    public void sealedDataOpensOnlyUnchanged() throws Exception {
        final byte[] plain = "grants".getBytes(StandardCharsets.UTF_8);
        final String sealed = DeviceSecrets.seal(plain);
        assertNotEquals(sealed, DeviceSecrets.seal(plain));
        assertArrayEquals(plain, DeviceSecrets.open(sealed));
        final byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
        raw[raw.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class,
                () -> DeviceSecrets.open(Base64.encodeToString(raw, Base64.NO_WRAP)));
        assertThrows(GeneralSecurityException.class, () -> DeviceSecrets.open("c2hvcnQ="));
    }
}
