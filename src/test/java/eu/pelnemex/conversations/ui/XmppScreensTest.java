/*
 * The launcher, the privacy choosers and the locked call screen over the service, which reads its
 * accounts from the in-memory XMPP server stand-in: one account with a group-chat bookmark, two
 * contacts in the list (one in a group), one contact outside it and its own address. The call
 * screen's video comes from a saved MJPEG camera served from 127.0.0.1.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dev.fieldcall.android.R;

import eu.pelnemex.conversations.HostApplication;
import eu.pelnemex.conversations.camera.CameraCaptureTest;
import eu.pelnemex.conversations.camera.CameraRuntime;
import eu.pelnemex.conversations.camera.CameraSettings;
import eu.pelnemex.conversations.entities.Bookmark;
import eu.pelnemex.conversations.privacy.PrivacyLock;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.host.XmppServer;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;
import eu.pelnemex.conversations.xmpp.jingle.RtpEndUserState;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCaptureTest.ResolvingNetwork.class)
public class XmppScreensTest {
    private static final Jid ME = Jid.of("me@field.example");
    private static final Jid ANN = Jid.of("ann@field.example");
    private static final String ANN_PHONE = "ann@field.example/phone";
    private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
    /**
     * Set anew by server() before each test; the tests reach the account, its uuid and the ongoing
     * call through it.
     */
    private XmppConnectionService service;

    /**
     * XmppServer is one shared instance, so clear() drops accounts from earlier tests before this
     * one is filled. This data drives every expectation below: the own address and Eve (not
     * mutual) are in the roster but never listed, Ann is in group "Family", and the Ops bookmark
     * carries tag "Work".
     */
    @Before
    public void server() {
        final var server = XmppServer.get();
        server.clear();
        final var me = server.addAccount("Me@Field.example");
        me.roster.add(new XmppServer.RosterItem(me.jid, "Me", List.of(), true));
        me.roster.add(new XmppServer.RosterItem(ANN, "Ann", List.of("Family"), true));
        me.roster.add(new XmppServer.RosterItem(Jid.of("bob@field.example"), "Bob", List.of(), true));
        me.roster.add(new XmppServer.RosterItem(Jid.of("eve@field.example"), "Eve", List.of(), false));
        me.bookmarks.add(new Bookmark(Jid.of("ops@conference.field.example"), "Ops", List.of("Work")));
        service = app.startXmppService();
    }

    /**
     * PrivacyLock is used through static calls, so an unlock made in one test, as with the PIN in
     * lockedLauncherSendsToPinAndNormalViewHidesProtected, would otherwise carry into the next.
     */
    @After
    public void lock() {
        PrivacyLock.lock();
    }

    @Test
    public void launcherListsConversationsAndOpensBothScreens() {
        final var launcher = Robolectric.setupActivity(ConversationsActivity.class);
        idle();
        // The bookmark comes first, then the contacts, each shown as "name (address)"; filtering
        // on " (" keeps only those entries. Me and Eve are in the roster but do not appear.
        assertEquals(
                List.of("Ops (ops@conference.field.example)", "Ann (ann@field.example)", "Bob (bob@field.example)"),
                shown(launcher, " ("));
        // Each click starts an activity, and next() takes that started intent off the queue, so
        // the second check sees only the second start.
        button(launcher, R.string.camera_control_title).performClick();
        assertEquals(CameraControlActivity.class.getName(), next(launcher));
        button(launcher, R.string.privacy_title).performClick();
        assertEquals(PrivacySettingsActivity.class.getName(), next(launcher));
    }

    @Test
    public void lockedLauncherSendsToPinAndNormalViewHidesProtected() throws Exception {
        // Sets two PINs; only the first is entered below. Protecting circle "Work" covers the Ops
        // bookmark, which carries that tag, and Ann is protected by address.
        PrivacyLock.configurePins("1234".toCharArray(), "5678".toCharArray());
        final String uuid = service.findAccountByJid(ME).getUuid();
        PrivacyLock.protectCircle(uuid, "Work", true);
        PrivacyLock.protect(uuid, ANN, true);
        PrivacyLock.lock();
        // While locked, the launcher shows nothing: it finishes at once and starts the unlock
        // screen.
        final var locked = Robolectric.setupActivity(ConversationsActivity.class);
        assertTrue(locked.isFinishing());
        assertEquals(PrivacyUnlockActivity.class.getName(), next(locked));

        PrivacyLock.authenticatePin("1234".toCharArray(), PrivacyLock.generation());
        final var normal = Robolectric.setupActivity(ConversationsActivity.class);
        idle();
        // After unlocking with "1234", Ops (tag Work) and Ann are hidden, so of the three entries
        // in the launcher test only Bob is left.
        assertEquals(List.of("Bob (bob@field.example)"), shown(normal, " ("));
    }

    @Test
    public void privacyChoosersListTheServersContactsGroupsAndCircles() throws Exception {
        PrivacyLock.configurePins("1234".toCharArray(), "5678".toCharArray());
        final var settings = Robolectric.setupActivity(PrivacySettingsActivity.class);
        idle();
        // The contacts chooser lists Ann and Bob only, as the launcher does, with neither the own
        // address nor Eve. Clicking position 0 checks Ann and the positive button saves, so only
        // Ann becomes an explicit peer.
        button(settings, R.string.privacy_manage).performClick();
        AlertDialog dialog = dialog();
        assertEquals(List.of("Ann (ann@field.example)", "Bob (bob@field.example)"), labels(dialog));
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        final String uuid = service.findAccountByJid(ME).getUuid();
        assertTrue(PrivacyLock.explicitPeer(uuid, ANN));
        assertFalse(PrivacyLock.explicitPeer(uuid, Jid.of("bob@field.example")));

        button(settings, R.string.pin_groups).performClick();
        dialog = dialog();
        // Bookmarks are labelled "name / account", here the Ops bookmark of the one account;
        // picking it makes its address an explicit peer, as for a contact.
        assertEquals(List.of("Ops / me@field.example"), labels(dialog));
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrivacyLock.explicitPeer(uuid, Jid.of("ops@conference.field.example")));

        button(settings, R.string.pin_circles).performClick();
        dialog = dialog();
        // Circles come from roster groups (Family, from Ann) and from bookmark tags (Work, from
        // Ops); position 1 is Work, so only Work ends up protected.
        assertEquals(List.of("Family / me@field.example", "Work / me@field.example"), labels(dialog));
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrivacyLock.protectedCircle(uuid, "Work"));
        assertFalse(PrivacyLock.protectedCircle(uuid, "Family"));
    }

    @Test
    public void incomingVideoCallShowsLockedCallThatAnswersAndHangsUp() throws Exception {
        // Grants the audio and camera permissions on the app shadow before any call is proposed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Port 0 lets the system pick a free loopback port, read back with getLocalPort();
        // try-with-resources closes the socket after all three calls.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final byte[] picture = CameraCaptureTest.jpeg(64, 48, 0xffffff);
            // Serves the 64x48 JPEG on that socket from a daemon thread, so a serve still blocked
            // at the end does not keep the JVM alive.
            final Thread peer = new Thread(() -> CameraCaptureTest.serve(camera, picture));
            peer.setDaemon(true);
            peer.start();
            // The saved camera points at the local socket, so the video the call streams comes
            // from the served picture.
            new CameraSettings(app).save(
                    CameraCaptureTest.mjpeg("http://127.0.0.1:" + camera.getLocalPort() + "/video"), "", "", true, "Door");

            // The peer's proposal alone makes the app start LockedCallActivity; the screen is then
            // built from the very intent that was started.
            final String session = XmppServer.get().proposeCall("me@field.example", ANN_PHONE, Media.VIDEO);
            final var intent = shadowOf(app).getNextStartedActivity();
            assertEquals(LockedCallActivity.class.getName(), intent.getComponent().getClassName());
            final var screen = Robolectric.buildActivity(LockedCallActivity.class, intent).setup().get();
            idle();
            final JingleRtpConnection call = call(session);
            assertEquals(RtpEndUserState.INCOMING_CALL, call.getEndUserState());
            assertEquals(List.of("Incoming video call"), shown(screen, "Incoming"));
            button(screen, R.string.answer_call).performClick();
            assertEquals(RtpEndUserState.CONNECTING, call.getEndUserState());
            idle();
            assertEquals(RtpEndUserState.CONNECTED, call.getEndUserState());
            assertEquals(call, service.getOngoingRtpConnection());

            // The call streams the saved camera, and the screen goes to the back once connected.
            CameraCaptureTest.wifi(app);
            // Waiting for three frames and then for one more shows that frames keep arriving,
            // rather than a single burst.
            CameraCaptureTest.waitFor(() -> CameraRuntime.snapshot().frames() >= 3);
            final long frames = CameraRuntime.snapshot().frames();
            CameraCaptureTest.waitFor(() -> CameraRuntime.snapshot().frames() > frames);
            assertEquals(CameraRuntime.State.STREAMING, CameraRuntime.snapshot().state());
            // Advances the main looper clock by 500 ms so delayed work on it runs before the
            // screen's text and task state are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(List.of(app.getString(R.string.locked_call_connected)), shown(screen, "Connected"));
            assertTrue(shadowOf(screen).isTaskMovedToBack());
            // Opens the camera screen while the call holds the camera: its preview button is
            // disabled. Since performClick calls the listener even on a disabled view, the click
            // also checks the busy toast.
            final var cameraScreen = Robolectric.setupActivity(CameraControlActivity.class);
            idle();
            assertFalse(cameraScreen.findViewById(R.id.camera_preview_start).isEnabled());
            cameraScreen.findViewById(R.id.camera_preview_start).performClick();
            assertEquals(app.getString(R.string.camera_busy), ShadowToast.getTextOfLatestToast());

            // Hanging up locally must finish the screen, clear the ongoing call and release the
            // camera in the same step, with no idle in between.
            button(screen, R.string.hang_up).performClick();
            assertTrue(call.isTerminated());
            assertTrue(screen.isFinishing());
            assertEquals(null, service.getOngoingRtpConnection());
            assertFalse(CameraRuntime.isInUse());

            // The caller hangs up a connected call: the screen says so and the camera is freed.
            final String hungUp = XmppServer.get().proposeCall("me@field.example", ANN_PHONE, Media.VIDEO);
            final var second =
                    Robolectric.buildActivity(LockedCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            idle();
            button(second, R.string.answer_call).performClick();
            idle();
            assertTrue(CameraRuntime.isInUse());
            // The peer's hang-up frees the camera at once, but the screen's "no longer" text only
            // shows after the looper has run for 500 ms.
            XmppServer.get().hangUp("me@field.example", ANN_PHONE, hungUp);
            assertTrue(call(hungUp).isTerminated());
            assertFalse(CameraRuntime.isInUse());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(List.of(app.getString(R.string.locked_call_unavailable)), shown(second, "no longer"));

            // An audio call is announced as one and starts no camera.
            final String audio = XmppServer.get().proposeCall("me@field.example", ANN_PHONE, Media.AUDIO);
            final var audioScreen =
                    Robolectric.buildActivity(LockedCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            idle();
            assertEquals(List.of("Incoming audio call"), shown(audioScreen, "Incoming"));
            // Accepted through the connection instead of the button, then ended so the call does
            // not outlast the test.
            call(audio).acceptCall();
            idle();
            assertEquals(RtpEndUserState.CONNECTED, call(audio).getEndUserState());
            assertFalse(CameraRuntime.isInUse());
            call(audio).endCall();
        }
    }

    /**
     * Finds a call by peer full address and session on the ME account's JingleManager; every call
     * in a test comes from ANN_PHONE, so only the session tells them apart.
     */
    private JingleRtpConnection call(final String session) {
        return service.findAccountByJid(ME)
                .getXmppConnection()
                .getManager(JingleManager.class)
                .findJingleRtpConnection(Jid.of(ANN_PHONE), session)
                .get();
    }

    /**
     * Runs the main-looper tasks due now without moving its clock; delayed ones need idleFor, as
     * in the call test.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reports the next start
     * after the last one read.
     */
    private static String next(final Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The dialog shown most recently; the cast fails if that one is not an androidx AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Entries as the chooser's list adapter renders them through toString(), in adapter order.
     */
    private static List<String> labels(final AlertDialog dialog) {
        final var adapter = dialog.getListView().getAdapter();
        final var labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(adapter.getItem(i).toString());
        return labels;
    }

    /**
     * First Button in the view tree whose text equals the string resource; orElseThrow fails the
     * test with NoSuchElementException when no such button is shown.
     */
    private Button button(final Activity activity, final int res) {
        final var found = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), found);
        return (Button) found.stream()
                .filter(v -> v instanceof Button b && b.getText().toString().equals(app.getString(res)))
                .findFirst().orElseThrow();
    }

    /** The texts on the screen that contain the given part, in screen order. */
    private static List<String> shown(final Activity activity, final String part) {
        // Buttons are TextViews too, so their labels count as shown texts.
        final var found = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), found);
        return found.stream()
                .filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText().toString())
                .filter(text -> text.contains(part))
                .toList();
    }

    /**
     * Adds each view before its children, depth first, so the list is in tree order, which the
     * tests treat as screen order.
     */
    private static void collect(final View view, final List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
