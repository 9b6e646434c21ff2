/*
 * Drives CameraControlActivity through its own buttons under Robolectric: new, edit and save with
 * the password kept by AES-GCM in the key store, picking and deleting saved cameras, LookCam and
 * FtyCam discovery answered by a UDP peer on loopback, preview start and stop with the ticking
 * status line and the USB list, the Wi-Fi settings button, the field groups per source, refused
 * fields, and the refusal of changes while the trusted call service runs.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import dev.fieldcall.android.R;

import eu.pelnemex.conversations.HostApplication;
import eu.pelnemex.conversations.camera.CameraProfile;
import eu.pelnemex.conversations.camera.CameraProfileStore;
import eu.pelnemex.conversations.camera.CameraRuntime;
import eu.pelnemex.conversations.camera.CameraSettings;
import eu.pelnemex.conversations.camera.TrustedCallService;
import eu.pelnemex.conversations.xmpp.host.XmppServer;
import eu.pelnemex.conversations.xmpp.jingle.Media;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraControlActivityTest.LoopbackWifi.class)
public class CameraControlActivityTest {
    /**
     * The test's Wi-Fi network is the loopback interface. On a device Network.bindSocket pins a
     * socket to its network; Robolectric's only records it, so the discovery's broadcast to
     * 255.255.255.255 would leave through this machine's real interface. This shadow pins the
     * socket to loopback instead by swapping its delegate for one bound to 127.0.0.1 (Linux then
     * sends limited broadcasts out through the interface that owns the source address).
     */
    @Implements(value = Network.class, isInAndroidSdk = false)
    public static class LoopbackWifi extends ShadowNetwork {
        @Implementation
        protected void bindSocket(final DatagramSocket socket) {
            try {
                final Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                final sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
                final long delegate = unsafe.objectFieldOffset(DatagramSocket.class.getDeclaredField("delegate"));
                final DatagramSocket unpinned = (DatagramSocket) unsafe.getObject(socket, delegate);
                unsafe.putObject(socket, delegate, new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)));
                unpinned.close();
            } catch (final ReflectiveOperationException | java.io.IOException e) {
                throw new IllegalStateException("Cannot pin the socket to loopback", e);
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<CameraControlActivity> controller;
    private CameraControlActivity activity;

    @Test
    public void newCameraIsSavedWithItsPasswordSealedAndReloaded() throws Exception {
        launch();
        assertEquals("New camera", text(R.id.camera_saved_current));
        click(R.id.camera_new);
        assertEquals("New camera (not saved yet)", text(R.id.camera_saved_current));
        fill(1, "Gate", "rtsp://127.0.0.1:8554/live", "", "admin", "s3cret");
        select(R.id.camera_quality, 1);
        select(R.id.camera_fps, 2);
        select(R.id.camera_rotation, 3);
        ((SwitchCompat) activity.findViewById(R.id.camera_cellular)).setChecked(true);
        click(R.id.camera_save);
        assertEquals("Camera saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Selected: Gate", text(R.id.camera_saved_current));
        final CameraSettings settings = new CameraSettings(app);
        assertEquals(
                new CameraProfile(CameraProfile.Source.RTSP, "rtsp://127.0.0.1:8554/live", "", 480, 30, 270, true),
                settings.profile());
        // Stored as "IV:ciphertext" under the key store key, never as the plain text.
        final String sealed = prefs().getString("password", "");
        assertEquals(2, sealed.split(":").length);
        assertFalse(sealed.contains("s3cret"));
        assertEquals("s3cret", settings.password());
        assertEquals("rtsp://admin:s3cret@127.0.0.1:8554/live", settings.rtspUri(settings.profile()).toString());

        // A fresh screen shows what was stored, the password decrypted.
        launch();
        assertEquals("Gate", text(R.id.camera_profile_name));
        assertEquals("s3cret", text(R.id.camera_password));
        assertEquals(3, spinner(R.id.camera_rotation).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.camera_fps).getSelectedItemPosition());

        // Editing the address under the same name makes a second, separately named camera.
        set(R.id.camera_endpoint, "rtsp://127.0.0.1:8555/live");
        click(R.id.camera_save);
        assertEquals(2, new CameraProfileStore(app).list().size());
        assertEquals("RTSP 127.0.0.1", text(R.id.camera_profile_name));

        // A password that no longer opens under the key is reported and the form still loads.
        prefs().edit().putString("password", sealed.substring(0, sealed.length() - 4) + "AAA=").commit();
        launch();
        assertEquals("The camera password could not be stored or read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCamerasArePickedAndOnlyInactiveOnesDeleted() throws Exception {
        launch();
        click(R.id.camera_saved_list);
        assertEquals("No saved cameras", ShadowToast.getTextOfLatestToast());
        fill(2, "Yard", "http://127.0.0.1:8080/video", "", "", "");
        click(R.id.camera_save);
        click(R.id.camera_new);
        fill(4, "Door", "", "FHBB-123456-ABCDEF", "", "");
        click(R.id.camera_save);
        assertEquals("Selected: Door", text(R.id.camera_saved_current));

        click(R.id.camera_saved_list);
        assertEquals(List.of("Yard · MJPEG stream", "Door · LookCam"), labels(dialog()));
        choose(dialog(), 0);
        assertEquals("Selected: Yard", text(R.id.camera_saved_current));
        assertEquals("http://127.0.0.1:8080/video", text(R.id.camera_endpoint));
        assertEquals(CameraProfile.Source.MJPEG, new CameraSettings(app).profile().source());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_endpoint_fields).getVisibility());

        click(R.id.camera_saved_delete);
        choose(dialog(), 0);
        assertEquals("The active camera cannot be deleted; choose another one first", ShadowToast.getTextOfLatestToast());
        click(R.id.camera_saved_delete);
        choose(dialog(), 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        final List<CameraProfileStore.Saved> left = new CameraProfileStore(app).list();
        assertEquals(1, left.size());
        assertEquals("Yard", left.get(0).name());
    }

    @Test
    public void discoveryListsLoopbackCamerasAndFillsTheChosenOne() throws Exception {
        final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).clearAllNetworks();
        final Network wifi = ShadowNetwork.newInstance(7);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).addNetwork(
                wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        final LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.1/30"));
        shadowOf(connectivity).setLinkProperties(wifi, link);
        launch();
        // The peer listens on the directed broadcast address of that Wi-Fi link, 127.0.0.3 (a
        // local address to the kernel; Java refuses to bind 127.255.255.255 of a /8).
        final CountDownLatch answered = new CountDownLatch(1);
        try (DatagramChannel peer = DatagramChannel.open(StandardProtocolFamily.INET);
                DatagramChannel replies = DatagramChannel.open(StandardProtocolFamily.INET)) {
            peer.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 3}), 32108));
            replies.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            final Thread camera =
                    new Thread(
                            () -> {
                                try {
                                    final ByteBuffer request = ByteBuffer.allocate(64);
                                    final var from = peer.receive(request);
                                    // 0xF1, type 48, no data: the discovery request.
                                    if (request.position() == 4 && request.get(0) == (byte) 0xF1 && request.get(1) == 48) {
                                        replies.send(reply("FHBB", ByteBuffer.allocate(8).putInt(0).putInt(123456).array(), "ABCDEF"), from);
                                        replies.send(reply("FTYA", ByteBuffer.allocate(8).putLong(42).array(), "ABCDE"), from);
                                        answered.countDown();
                                    }
                                } catch (final java.io.IOException ignored) {
                                }
                            });
            camera.start();
            click(R.id.camera_discover);
            assertEquals("Looking for cameras on this network…", text(R.id.camera_discovery_status));
            assertFalse(activity.findViewById(R.id.camera_discover).isEnabled());
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            Thread.sleep(500);
            // The scan window is 4.5 s of the (paused) clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (int i = 0; i < 200 && !activity.findViewById(R.id.camera_discover).isEnabled(); i++) {
                Thread.sleep(20);
                idle();
            }
        }
        assertEquals("Choose a found camera", text(R.id.camera_discovery_status));
        assertEquals(
                List.of("LOOKCAM · FHBB-123456-ABCDEF · 127.0.0.1", "FTYCAM · FTYA000042ABCDE · 127.0.0.1"),
                labels(dialog()));
        choose(dialog(), 1);
        assertEquals("Camera filled in; save it to keep it", ShadowToast.getTextOfLatestToast());
        assertEquals(5, spinner(R.id.camera_source).getSelectedItemPosition());
        assertEquals("FTYA000042ABCDE", text(R.id.camera_lookcam_id));
        assertEquals("FTYCAM FTYA000042ABCDE", text(R.id.camera_profile_name));
        click(R.id.camera_save);
        assertEquals(CameraProfile.Source.FTYCAM, new CameraSettings(app).profile().source());
        assertEquals("Selected: FTYCAM FTYA000042ABCDE", text(R.id.camera_saved_current));

        // Without any Wi-Fi the scan fails at once.
        shadowOf(connectivity).clearAllNetworks();
        click(R.id.camera_discover);
        for (int i = 0; i < 200 && !activity.findViewById(R.id.camera_discover).isEnabled(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("The search for cameras failed", text(R.id.camera_discovery_status));
    }

    @Test
    public void usbPreviewStartsTicksAndStops() throws Exception {
        final CameraCharacteristics external = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(external).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
        final CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("5", external);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        // Only the external camera is listed.
        assertEquals("USB Camera2 · 5", spinner(R.id.camera_usb_device).getSelectedItem());
        assertEquals("0 USB devices, 1 usable cameras", text(R.id.camera_usb_info));
        assertEquals("Camera idle", text(R.id.camera_status));
        select(R.id.camera_source, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_usb_fields).getVisibility());

        click(R.id.camera_preview_start);
        assertEquals(new CameraProfile(CameraProfile.Source.USB_CAMERA2, "", "5", 720, 25, 0, false), new CameraSettings(app).profile());
        assertTrue(CameraRuntime.isInUse());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview_stop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertFalse(activity.findViewById(R.id.camera_save).isEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("Connecting to the camera…", text(R.id.camera_status));
        // Robolectric's camera draws nothing: after three seconds the watchdog reports it and the
        // next tick shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int i = 0; i < 100 && CameraRuntime.snapshot().state() != CameraRuntime.State.NO_FRAMES; i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("The camera sends no pictures", text(R.id.camera_status));

        click(R.id.camera_preview_stop);
        assertFalse(CameraRuntime.isInUse());
        assertEquals("Camera idle", text(R.id.camera_status));
        assertEquals(View.GONE, activity.findViewById(R.id.camera_preview_stop).getVisibility());
        assertTrue(activity.findViewById(R.id.camera_save).isEnabled());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void fieldGroupsFollowTheSourceAndWifiButtonOpensSettings() {
        launch();
        final int[] groups = {R.id.camera_network_fields, R.id.camera_endpoint_fields, R.id.camera_lookcam_fields, R.id.camera_usb_fields};
        // Per source position, which of the groups above show.
        final boolean[][] shown = {
            {false, true, false, false}, {true, true, false, false}, {true, true, false, false},
            {false, true, false, true}, {true, false, true, false}, {true, false, true, false}
        };
        for (int source = 0; source < shown.length; source++) {
            select(R.id.camera_source, source);
            for (int group = 0; group < groups.length; group++) {
                assertEquals("source " + source + " group " + group,
                        shown[source][group] ? View.VISIBLE : View.GONE, activity.findViewById(groups[group]).getVisibility());
            }
        }
        assertEquals("FtyCam cameras are reached by their device id", text(R.id.camera_p2p_hint));
        assertEquals("FtyCam device id", ((EditText) activity.findViewById(R.id.camera_lookcam_id)).getHint().toString());
        select(R.id.camera_source, 4);
        assertEquals("LookCam device id", ((EditText) activity.findViewById(R.id.camera_lookcam_id)).getHint().toString());

        click(R.id.camera_open_wifi);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
    }

    @Test
    public void emptyOrInvalidFieldsAreRefused() {
        launch();
        // An RTSP address without the rtsp scheme, one with credentials inside, an empty LookCam
        // id and a name over 80 characters are each refused and nothing is stored.
        final String[][] cases = {
            {"1", "Gate", "http://127.0.0.1/live", ""},
            {"1", "Gate", "rtsp://admin:pw@127.0.0.1/live", ""},
            {"4", "Door", "", ""},
            {"2", "x".repeat(81), "http://127.0.0.1/video", ""},
        };
        for (final String[] form : cases) {
            fill(Integer.parseInt(form[0]), form[1], form[2], form[3], "", "");
            click(R.id.camera_save);
            assertEquals(String.join("|", form), "Invalid camera settings", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(new CameraProfileStore(app).list().isEmpty());
    }

    @Test
    public void aPhoneCameraWithAnAddressLeftInTheFormIsNamedWithoutIt() {
        launch();
        fill(0, "", "rtsp://admin:p%ss@cam/live", "", "", "");
        click(R.id.camera_save);
        assertEquals("Camera saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Selected: PHONE", text(R.id.camera_saved_current));
        // Older settings with such an address are migrated into one named entry.
        prefs().edit().clear().putString("source", "PHONE").putString("endpoint", "rtsp://cam/live stream").commit();
        launch();
        assertEquals("Selected: PHONE", text(R.id.camera_saved_current));
    }

    @Test
    public void changesAreRefusedWhileTrustedCallsAreArmed() {
        launch();
        fill(2, "Yard", "http://127.0.0.1:8080/video", "", "", "");
        click(R.id.camera_save);
        final var service = Robolectric.buildService(TrustedCallService.class).create().startCommand(0, 1);
        try {
            for (final int button : new int[] {R.id.camera_new, R.id.camera_saved_list, R.id.camera_saved_delete, R.id.camera_discover}) {
                ShadowToast.reset();
                click(button);
                assertEquals("Turn off trusted calls and end the call first", ShadowToast.getTextOfLatestToast());
                assertNull(ShadowDialog.getLatestDialog());
            }
            assertEquals("Yard", text(R.id.camera_profile_name));
            set(R.id.camera_endpoint, "http://127.0.0.1:9090/video");
            click(R.id.camera_save);
            assertEquals("The camera is in use", ShadowToast.getTextOfLatestToast());
            assertEquals("http://127.0.0.1:8080/video", new CameraSettings(app).profile().endpoint());
        } finally {
            service.destroy();
        }
        click(R.id.camera_save);
        assertEquals("http://127.0.0.1:9090/video", new CameraSettings(app).profile().endpoint());
    }

    @Test
    public void changesAreRefusedDuringACall() {
        XmppServer.get().clear();
        XmppServer.get().addAccount("me@field.example");
        ((HostApplication) app).startXmppService();
        launch();
        idle();
        XmppServer.get().proposeCall("me@field.example", "ann@field.example/phone", Media.VIDEO);
        click(R.id.camera_new);
        assertEquals("Turn off trusted calls and end the call first", ShadowToast.getTextOfLatestToast());
    }

    private void launch() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CameraControlActivity.class).setup();
        activity = controller.get();
    }

    private void fill(final int source, final String name, final String endpoint, final String id, final String user, final String password) {
        select(R.id.camera_source, source);
        set(R.id.camera_profile_name, name);
        set(R.id.camera_endpoint, endpoint);
        set(R.id.camera_lookcam_id, id);
        set(R.id.camera_username, user);
        set(R.id.camera_password, password);
    }

    private void select(final int spinner, final int position) {
        spinner(spinner).setSelection(position);
        // The selection listener fires on the next layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void set(final int field, final String value) {
        ((EditText) activity.findViewById(field)).setText(value);
    }

    private void click(final int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    private Spinner spinner(final int id) {
        return activity.findViewById(id);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("camera_control", Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> labels(final AlertDialog dialog) {
        final var adapter = dialog.getListView().getAdapter();
        final String[] labels = new String[adapter.getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = adapter.getItem(i).toString();
        return List.of(labels);
    }

    private static void choose(final AlertDialog dialog, final int item) {
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A discovery reply: 0xF1, type 65, length 20, then the identity (prefix, the eight bytes of
     * the serial at offset 4, the suffix at 12).
     */
    private static ByteBuffer reply(final String prefix, final byte[] serial, final String suffix) {
        final ByteBuffer packet = ByteBuffer.allocate(24).put((byte) 0xF1).put((byte) 65).putShort((short) 20);
        packet.put(prefix.getBytes(StandardCharsets.US_ASCII));
        packet.position(8).put(serial);
        packet.position(16).put(suffix.getBytes(StandardCharsets.US_ASCII));
        return packet.rewind();
    }
}
