/*
 * Streams an http(s) MJPEG camera. Each backend start opens the profile's address through the
 * camera network on a daemon thread, sends Basic credentials when a username is saved, and reads
 * JPEG frames with MjpegReader until it is superseded, handing each one on as a frame. A generation
 * counter marks each start; stopBackend and every new start bump it, so older threads stop at
 * their next frame and their callbacks change nothing. A failure marks the lease ERROR, and a run
 * that ends while still current is retried on the helper's handler 2500 ms later.
 */
package eu.pelnemex.conversations.camera;

import android.net.Network;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicInteger;

final class MjpegVideoCapturer extends TextureVideoCapturer {
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Pending delayed restart, kept so stopBackend can cancel it.
     */
    private Runnable retry;

    MjpegVideoCapturer(final CameraProfile profile, final CameraRuntime.Lease lease) {
        super(profile, lease);
    }

    @Override
    protected void startBackend(final Network network) {
        stopBackend();
        if (!running || network == null) {
            lease.state(CameraRuntime.State.ERROR);
            return;
        }
        final int current = generation.incrementAndGet();
        lease.state(CameraRuntime.State.CONNECTING);
        final Thread thread =
                new Thread(
                        () -> {
                            try {
                                stream(network, current);
                            } catch (final IOException | GeneralSecurityException | RuntimeException e) {
                                if (current(current)) lease.state(CameraRuntime.State.ERROR);
                            }
                            if (current(current))
                                helper.getHandler().post(() -> {
                                    if (!current(current)) return;
                                    retry =
                                            () -> {
                                                if (current(current)) startBackend(network);
                                            };
                                    helper.getHandler().postDelayed(retry, 2500);
                                });
                        },
                        "camera-mjpeg");
        thread.setDaemon(true);
        thread.start();
    }

    private void stream(final Network network, final int current)
            throws IOException, GeneralSecurityException {
        final var connection =
                (HttpURLConnection) network.openConnection(new URL(profile.endpoint()));
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            final var settings = new CameraSettings(context);
            final var username = settings.username(profile);
            if (!username.isEmpty()) {
                final var credential = username + ":" + settings.password(profile);
                connection.setRequestProperty(
                        "Authorization",
                        "Basic "
                                + Base64.encodeToString(
                                        credential.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("MJPEG stream answered " + code);
            final var converter = new BitmapFrameConverter();
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                while (current(current)) deliverJpeg(converter, MjpegReader.nextFrame(input));
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean current(final int expected) {
        return running && generation.get() == expected;
    }

    @Override
    protected void stopBackend() {
        generation.incrementAndGet();
        if (retry != null) {
            helper.getHandler().removeCallbacks(retry);
            retry = null;
        }
    }
}
