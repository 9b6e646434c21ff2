/*
 * Remote settings with the privacy vault open: grants, readiness, device approval, the replay
 * ledger and the journal; and the service checking each command that a contact's device sends
 * through the server stand-in.
 */
package eu.pelnemex.conversations.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import eu.pelnemex.conversations.HostApplication;
import eu.pelnemex.conversations.camera.CameraProfile;
import eu.pelnemex.conversations.camera.CameraSettings;
import eu.pelnemex.conversations.camera.TrustedCallService;
import eu.pelnemex.conversations.camera.TrustedCallSettings;
import eu.pelnemex.conversations.privacy.PrivacyLock;
import eu.pelnemex.conversations.xmpp.host.XmppServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private static final String ALICE = "alice@example.org";
    private static final String BOB = "bob@example.org";
    private static final String ME = "me@example.org";
    private static final String DEVICE = "05" + "AB".repeat(32);

    private final Application app = RuntimeEnvironment.getApplication();
    private RemoteSettings settings;

    @Before
    public void openVault() throws Exception {
        PrivacyLock.configurePins("2580".toCharArray(), "1470".toCharArray());
        settings = new RemoteSettings(app);
    }

    @After
    public void lock() {
        PrivacyLock.lock();
    }

    @Test
    public void settingsNeedGrantsTrustAndFreshIds() {
        assertThrows(IllegalStateException.class, settings::enableReadiness);
        settings.save(Map.of(ALICE, Set.of(RemoteCommand.ARM_CALLS), BOB, Set.of(RemoteCommand.DISARM_CALLS)), 30);
        assertEquals(Map.of(ALICE, Set.of(RemoteCommand.ARM_CALLS), BOB, Set.of(RemoteCommand.DISARM_CALLS)),
                new RemoteSettings(app).grants());
        assertEquals(30, settings.seconds());
        assertTrue(settings.allows(ALICE, RemoteCommand.ARM_CALLS));
        assertFalse(settings.allows(ALICE, RemoteCommand.DISARM_CALLS));
        settings.enableReadiness();
        assertTrue(settings.readinessRequested());

        assertThrows(SecurityException.class, () -> settings.approveDevices(ALICE, Set.of(DEVICE)));
        new TrustedCallSettings(app).setContacts(Set.of(ALICE));
        settings.approveDevices(ALICE, Set.of(DEVICE));
        assertTrue(settings.deviceApproved(ALICE, DEVICE));
        assertThrows(SecurityException.class, () -> settings.approveDevices(BOB, Set.of(DEVICE)));
        assertFalse(settings.deviceApproved(BOB, DEVICE));

        assertTrue(settings.reserve(ALICE, "1", "cGF5bG9hZA=="));
        assertFalse(settings.reserve(ALICE, "1", "b3RoZXI="));
        assertFalse(settings.reserve(ALICE, "2", "cGF5\nbG9hZA=="));

        for (int i = 0; i < 205; i++) settings.audit(ALICE, "arm_calls", "n" + i);
        final JSONArray journal = settings.journal();
        assertEquals(200, journal.length());
        assertEquals("n5", journal.optJSONObject(0).optString("result"));
        assertEquals("n204", journal.optJSONObject(199).optString("result"));

        PrivacyLock.lock();
        assertThrows(SecurityException.class, settings::enableReadiness);
    }

    @Test
    public void commandsFromTheServerReachTheServiceThatChecksEach() throws Exception {
        ServiceController<RemoteControlService> idle = Robolectric.buildService(RemoteControlService.class).create();
        idle.startCommand(0, 1);
        assertFalse(RemoteControlService.isArmed());
        idle.destroy();

        XmppServer.get().clear();
        XmppServer.get().addAccount(ME);
        ((HostApplication) app).startXmppService();
        settings.save(Map.of(ALICE, Set.of(RemoteCommand.ARM_CALLS, RemoteCommand.DISARM_CALLS)), 15);
        new TrustedCallSettings(app).setContacts(Set.of(ALICE));
        settings.approveDevices(ALICE, Set.of(DEVICE));
        settings.enableReadiness();
        assertEquals(RemoteControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        final ServiceController<RemoteControlService> service =
                Robolectric.buildService(RemoteControlService.class).create();
        final ServiceController<TrustedCallService> calls = Robolectric.buildService(TrustedCallService.class).create();

        send(service, ALICE, DEVICE, "1", "arm_calls");
        awaitJournal(1);
        calls.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertTrue(TrustedCallService.isArmed());
        assertThrows(IllegalStateException.class, () -> new CameraSettings(app).save(
                new CameraProfile(CameraProfile.Source.MJPEG, "http://127.0.0.1:8080/", "", 480, 15, 0, false), "", "", false, "Gate"));
        send(service, ALICE, DEVICE, "1", "arm_calls");
        send(service, BOB, DEVICE, "3", "arm_calls");
        send(service, ALICE, "05" + "CD".repeat(32), "4", "arm_calls");
        send(service, ALICE, DEVICE, "5", "reboot");
        send(service, ALICE, DEVICE, "6", "disarm_calls");
        awaitJournal(6);
        assertEquals(TrustedCallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        calls.destroy();
        assertFalse(TrustedCallService.isArmed());

        final JSONArray journal = settings.journal();
        final String[] results = {"done", "replay_refused", "not_granted", "device_not_approved", "unknown", "done"};
        for (int i = 0; i < results.length; i++) {
            assertEquals(results[i], journal.optJSONObject(i).optString("result"));
        }
        assertEquals(BOB, journal.optJSONObject(2).optString("contact"));
        assertEquals(null, shadowOf(app).getNextStartedService());

        settings.disableReadiness();
        awaitStopped(service.get());
        assertFalse(RemoteControlService.isArmed());
        service.destroy();
    }

    private int startId;

    /** A contact's phone sends a command through the server; the started intent is run as a device would. */
    private void send(final ServiceController<RemoteControlService> service, final String contact,
            final String device, final String commandId, final String word) {
        XmppServer.get().sendCommand(ME, contact + "/phone", device, commandId, word,
                Base64.getEncoder().encodeToString(("command " + commandId).getBytes(StandardCharsets.UTF_8)));
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RemoteControlService.ACTION_COMMAND, intent.getAction());
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void awaitJournal(final int entries) throws InterruptedException {
        final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (settings.journal().length() < entries && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    private void awaitStopped(final RemoteControlService service) throws InterruptedException {
        final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
