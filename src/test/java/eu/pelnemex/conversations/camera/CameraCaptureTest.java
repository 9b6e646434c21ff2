/*
 * Previews a saved MJPEG camera served from 127.0.0.1 through ManagedVideoSource and checks what
 * CameraRuntime and a track sink see, a dead address, the MjpegReader framing rules, and the
 * editing lock while TrustedCallService is armed.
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
            final Preview preview = preview("http://127.0.0.1:" + server.getLocalPort() + "/video");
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
        final Preview preview = preview("http://127.0.0.1:" + port + "/video");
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

    /**
     * Saves and loads the profile as the camera screen does, starts a preview whose track feeds a
     * sink that keeps the last frame, and hands the capturer the camera Wi-Fi.
     */
    private Preview preview(final String address) throws Exception {
        final var settings = new CameraSettings(context);
        settings.save(new CameraProfile(CameraProfile.Source.MJPEG, address, "", 480, 15, 0, false), "", "", false, "Door");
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
        final var connectivity = context.getSystemService(ConnectivityManager.class);
        for (final var callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(ShadowNetwork.newInstance(42));
        return preview;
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
    private static void serve(final ServerSocket server, final byte[] picture) {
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

    private static byte[] part() {
        return "--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] jpeg(final int width, final int height, final int rgb) throws IOException {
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

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out, camera state " + CameraRuntime.snapshot());
            Thread.sleep(20);
        }
    }
}
