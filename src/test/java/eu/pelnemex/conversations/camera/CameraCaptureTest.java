/*
 * Previews a saved MJPEG camera served from 127.0.0.1 through ManagedVideoSource and checks what
 * CameraRuntime and a track sink see, a dead address, the MjpegReader framing rules, the editing
 * lock while TrustedCallService is armed, a LookCam session against a camera peer on loopback, and
 * an FtyCam profile whose login can't be built.
 */
package eu.pelnemex.conversations.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCaptureTest.ResolvingNetwork.class)
public class CameraCaptureTest {
    /**
     * Robolectric's Network cannot resolve host names (it lacks InetAddress.getAllByNameOnNet),
     * which Network.openConnection needs even for a literal address.
     */
    @Implements(value = android.net.Network.class, isInAndroidSdk = false)
    public static class ResolvingNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(final String host) throws IOException {
            return InetAddress.getAllByName(host);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedMjpegCameraStreamsRealFrames() throws Exception {
        final byte[] white = jpeg(64, 48, 0xffffff);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Thread camera = new Thread(() -> serve(server, white));
            camera.setDaemon(true);
            camera.start();
            final Preview preview = preview(mjpeg("http://127.0.0.1:" + server.getLocalPort() + "/video"));
            try {
                waitFor(() -> CameraRuntime.snapshot().frames() >= 3);
                final long frames = CameraRuntime.snapshot().frames();
                waitFor(() -> CameraRuntime.snapshot().frames() > frames);
                assertEquals(CameraRuntime.State.STREAMING, CameraRuntime.snapshot().state());
                assertTrue(CameraRuntime.snapshot().hasFreshFrames());
                // The sink behind the track gets the decoded picture: 64x48, and white gives luma
                // 235 and neutral chroma in limited-range BT.601. (White, because Robolectric's
                // bitmaps copy out pixels in another byte order than a device's R,G,B,A.)
                final VideoFrame.I420Buffer seen = preview.last.get();
                assertEquals(64, seen.getWidth());
                assertEquals(48, seen.getHeight());
                assertEquals(235, seen.getDataY().get(10 * seen.getStrideY() + 10) & 0xff, 2);
                assertEquals(128, seen.getDataU().get(5 * seen.getStrideU() + 5) & 0xff, 2);
            } finally {
                preview.close();
            }
            assertEquals(CameraRuntime.State.IDLE, CameraRuntime.snapshot().state());
        }
    }

    @Test
    public void deadAddressEndsInErrorWithBlackFrames() throws Exception {
        final int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        final Preview preview = preview(mjpeg("http://127.0.0.1:" + port + "/video"));
        try {
            waitFor(() -> CameraRuntime.snapshot().state() == CameraRuntime.State.ERROR);
            // Three seconds without frames: the watchdog keeps ERROR and pushes a black frame.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 3_000);
            waitFor(() -> preview.last.get() != null);
            waitFor(() -> CameraRuntime.snapshot().state() == CameraRuntime.State.ERROR);
            assertEquals(640, preview.last.get().getWidth());
            assertEquals(16, preview.last.get().getDataY().get(0));
            assertEquals(0, CameraRuntime.snapshot().frames());
        } finally {
            preview.close();
        }
    }

    @Test
    public void ftyCamWithoutUserNameIsARefusedLoginThatIsNotRetried() throws Exception {
        final Preview preview = preview(new CameraProfile(CameraProfile.Source.FTYCAM, "", "FTYC-123456-ABCDE", 480, 15, 0, false));
        try {
            waitFor(() -> CameraRuntime.snapshot().state() == CameraRuntime.State.ERROR);
            // A retry would be due after 2.5 s and would report CONNECTING again.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 3_000);
            final long end = System.currentTimeMillis() + 1_000;
            while (System.currentTimeMillis() < end) {
                assertEquals(CameraRuntime.State.ERROR, CameraRuntime.snapshot().state());
            }
        } finally {
            preview.close();
        }
    }

    @Test
    public void readerCutsWholeJpegsOutOfTheStream() throws Exception {
        final byte[] first = jpeg(16, 16, 0x00ff00);
        // An APP1 segment holding FF D8 ... FF D9, as an EXIF thumbnail does, must not end the
        // image early.
        final byte[] thumbnail = {(byte) 0xff, (byte) 0xe1, 0, 8, (byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};
        final byte[] second = concat(Arrays.copyOf(first, 2), thumbnail, Arrays.copyOfRange(first, 2, first.length));
        final InputStream stream =
                new ByteArrayInputStream(
                        concat(part(), first, part(), second, Arrays.copyOf(first, first.length / 2)));
        assertArrayEquals(first, MjpegReader.nextFrame(stream));
        assertArrayEquals(second, MjpegReader.nextFrame(stream));
        // A truncated image and an exhausted stream both end with EOF.
        assertThrows(EOFException.class, () -> MjpegReader.nextFrame(stream));
        assertThrows(EOFException.class, () -> MjpegReader.nextFrame(stream));
        // Bytes after SOI that are no marker are malformed, not merely incomplete.
        final IOException malformed =
                assertThrows(IOException.class, () -> MjpegReader.nextFrame(new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xd8, 0x12, 0x34})));
        assertTrue(!(malformed instanceof EOFException));
    }

    @Test
    public void armedTrustedCallsBlockCameraChanges() throws Exception {
        final CameraProfile profile = new CameraProfile(CameraProfile.Source.MJPEG, "http://127.0.0.1:8080/", "", 480, 15, 0, false);
        final var service = Robolectric.buildService(TrustedCallService.class).create().startCommand(0, 1);
        assertThrows(IllegalStateException.class, () -> new CameraSettings(context).save(profile, "", "", false, "Gate"));
        service.destroy();
        new CameraSettings(context).save(profile, "", "", false, "Gate");
        assertEquals(profile, new CameraSettings(context).profile());
    }

    @Test
    public void lookCamSessionLogsInToALoopbackCameraAndReceivesVideo() throws Exception {
        final byte[] id = LookCamProtocol.deviceId("FHBB-123456-ABCDE");
        final byte[] picture = {0, 0, 0, 1, 0x65, 7, 8, 9};
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket camera = new DatagramSocket(0, loopback);
                DatagramSocket socket = new DatagramSocket(0, loopback)) {
            new Thread(() -> lookCam(camera, id, picture)).start();
            final AtomicReference<LookCamProtocol.Video> video = new AtomicReference<>();
            final LookCamSession session =
                    new LookCamSession(socket, id, "secret", 1, video::set, () -> {}, (InetSocketAddress) camera.getLocalSocketAddress());
            session.run(() -> video.get() == null);
            assertArrayEquals(picture, video.get().data());
            assertEquals(640, video.get().width());
            assertEquals(480, video.get().height());
            assertTrue(video.get().keyFrame());
        }
        // Stream 0 still asks the camera to start video.
        try (DatagramSocket camera = new DatagramSocket(0, loopback);
                DatagramSocket socket = new DatagramSocket(0, loopback)) {
            new Thread(() -> lookCam(camera, id, picture)).start();
            final AtomicReference<LookCamProtocol.Video> video = new AtomicReference<>();
            new LookCamSession(socket, id, "secret", 0, video::set, () -> {}, (InetSocketAddress) camera.getLocalSocketAddress())
                    .run(() -> video.get() == null);
            assertArrayEquals(picture, video.get().data());
        }
        // The camera answers a wrong password with a nonzero result, which ends the session.
        try (DatagramSocket camera = new DatagramSocket(0, loopback);
                DatagramSocket socket = new DatagramSocket(0, loopback)) {
            new Thread(() -> lookCam(camera, id, picture)).start();
            final LookCamSession session =
                    new LookCamSession(socket, id, "wrong", 1, video -> {}, () -> {}, (InetSocketAddress) camera.getLocalSocketAddress());
            assertThrows(LookCamSession.LoginRejected.class, () -> session.run(() -> true));
        }
    }

    /**
     * Saves and loads the profile as the camera screen does, starts a preview whose track feeds a
     * sink that keeps the last frame, and hands the capturer the camera Wi-Fi.
     */
    private Preview preview(final CameraProfile profile) throws Exception {
        final var settings = new CameraSettings(context);
        settings.save(profile, "", "", false, "Door");
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        final ManagedVideoSource source = new ManagedVideoSource(context, CameraNetworkPolicy.resolve(context, settings.profile()));
        source.initialize(factory, EglBase.create().getEglBaseContext());
        final Preview preview = new Preview(source, factory.createVideoTrack("camera-preview", source.source()));
        preview.track.addSink(
                frame -> {
                    final VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
                    preview.last.set(buffer);
                    buffer.release();
                });
        source.start();
        wifi(context);
        return preview;
    }

    public static CameraProfile mjpeg(final String address) {
        return new CameraProfile(CameraProfile.Source.MJPEG, address, "", 480, 15, 0, false);
    }

    /** Hands the running capturer the camera Wi-Fi that it asked for. */
    public static void wifi(final Context context) {
        final var connectivity = context.getSystemService(ConnectivityManager.class);
        for (final var callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(ShadowNetwork.newInstance(42));
    }

    private static final class Preview implements AutoCloseable {
        final ManagedVideoSource source;
        final VideoTrack track;
        final AtomicReference<VideoFrame.I420Buffer> last = new AtomicReference<>();

        Preview(final ManagedVideoSource source, final VideoTrack track) {
            this.source = source;
            this.track = track;
        }

        @Override
        public void close() {
            track.dispose();
            source.close();
        }
    }

    /**
     * A multipart MJPEG server: every connection gets the same picture every 30 ms until it
     * closes.
     */
    public static void serve(final ServerSocket server, final byte[] picture) {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                final InputStream request = client.getInputStream();
                final byte[] end = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
                for (int matched = 0; matched < 4; ) matched = request.read() == end[matched] ? matched + 1 : 0;
                final OutputStream out = client.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                while (true) {
                    out.write(concat(part(), picture, "\r\n".getBytes(StandardCharsets.US_ASCII)));
                    out.flush();
                    Thread.sleep(30);
                }
            } catch (final IOException | InterruptedException ignored) {
                // The preview closed the connection, or the test closed the server.
            }
        }
    }

    /**
     * A LookCam camera on loopback that knows the password "secret": it answers discovery with
     * its ID, completes the handshake, acknowledges each command, answers LoginDev and, after a
     * successful OpenVideo, sends one key frame of 640x480 H.264 on the media channel.
     */
    private static void lookCam(final DatagramSocket camera, final byte[] id, final byte[] picture) {
        final byte[] buffer = new byte[65507];
        int replies = 0;
        try {
            while (true) {
                final DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                camera.receive(datagram);
                final byte[] payload = LookCamProtocol.payload(buffer, datagram.getLength());
                final int type = buffer[1] & 0xff;
                final List<byte[]> answers = new ArrayList<>();
                if (type == 0x30) answers.add(LookCamProtocol.packet(0x41, id));
                if (type == 0x41) answers.add(LookCamProtocol.packet(0x42, id));
                if (type == 0xd0 && payload[1] == 1) {
                    answers.add(LookCamProtocol.ack(1, LookCamProtocol.u16(payload, 2)));
                    final JsonObject command =
                            JsonParser.parseString(new String(payload, 4 + 26, LookCamProtocol.le32(payload, 4 + 22), StandardCharsets.UTF_8)).getAsJsonObject();
                    final String name = command.get("cmd").getAsString();
                    final int result = "LoginDev".equals(name) && !"secret".equals(command.get("pwd").getAsString()) ? 1 : 0;
                    answers.add(LookCamProtocol.data(1, replies++, LookCamProtocol.command("{\"cmd\":\"" + name + "\",\"result\":" + result + "}", 0, 0)));
                    if ("OpenVideo".equals(name) && command.get("state").getAsInt() != 0) {
                        final ByteBuffer frame = ByteBuffer.allocate(38 + picture.length).order(ByteOrder.LITTLE_ENDIAN);
                        frame.put(17, (byte) 1).putLong(18, (480L << 30) | (640L << 17)).putInt(34, picture.length).put(38, picture);
                        final ByteBuffer media = ByteBuffer.allocate(45 + frame.capacity() + 4).order(ByteOrder.LITTLE_ENDIAN);
                        media.putInt(0xafafaf01).putInt(41, frame.capacity()).put(45, frame.array()).putInt(45 + frame.capacity(), 0xf1f2f3f4);
                        answers.add(LookCamProtocol.data(0, 0, media.array()));
                    }
                }
                for (final byte[] answer : answers) camera.send(new DatagramPacket(answer, answer.length, datagram.getSocketAddress()));
            }
        } catch (final IOException ignored) {
            // The test closed the camera.
        }
    }

    private static byte[] part() {
        return "--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] jpeg(final int width, final int height, final int rgb) throws IOException {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] concat(final byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out, camera state " + CameraRuntime.snapshot());
            Thread.sleep(20);
        }
    }
}
