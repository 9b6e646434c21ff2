/*
 * Runs a LookCam stream on a background daemon thread bound to the given network. The thread takes
 * a Wi-Fi multicast lock, binds a UDP socket to that network, builds a decoder that draws into the
 * shared output surface, and runs a session that passes received data to the decoder until it is
 * superseded. A generation counter marks each start. stopBackend and every new start bump it, so
 * older threads and their callbacks notice and stop changing state. If a run ends normally or
 * fails with anything other than a rejected login while still current, startBackend is retried on
 * the helper's handler 2500 ms later.
 */
package eu.pelnemex.conversations.camera;

import android.net.Network;
import android.net.wifi.WifiManager;

import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicInteger;

final class LookCamVideoCapturer extends TextureVideoCapturer {
    /**
     * Each worker thread captures the value it was started with, and current() compares against
     * it, so a superseded thread gives up at its next check.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Pending delayed restart, kept so stopBackend can cancel it.
     */
    private Runnable retry;

    LookCamVideoCapturer(CameraProfile profile, CameraRuntime.Lease lease) {
        super(profile, lease);
    }
    @Override
    protected void startBackend(Network network) {
        // Cancels any previous run and pending retry before a new generation is taken.
        stopBackend();
        if (!running || network == null) {
            lease.state(CameraRuntime.State.ERROR);
            return;
        }
        // Example: from 3, stopBackend above makes it 4 and this makes it 5, so only a thread
        // holding 5 stays current until the next stop.
        int current = generation.incrementAndGet();
        lease.state(CameraRuntime.State.CONNECTING);
        Thread thread = new Thread(() -> {
            WifiManager.MulticastLock lock = null;
            try (DatagramSocket socket = new DatagramSocket(null)) {
                WifiManager wifi = context.getSystemService(WifiManager.class);
                if (wifi != null) {
                    lock = wifi.createMulticastLock("field-call-lookcam-discovery");
                    // Not reference-counted, so the single release in the finally frees it however
                    // many times it was acquired.
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
                network.bindSocket(socket);
                // The socket is tied to the network first, then bound to any local address on a
                // free port.
                socket.bind(null);
                LookCamDecoder decoder;
                // The surface is read under surfaceLock so it cannot change while the decoder is
                // built on it.
                synchronized (surfaceLock) {
                    // Superseded or no output surface: stop quietly without retrying
                    if (!current(current) || surface == null) {
                        return;
                    }
                    decoder =
                            new LookCamDecoder(
                                    surface,
                                    (width, height) -> {
                                        // Size reports from a superseded decoder are ignored.
                                        if (current(current)) helper.setTextureSize(width, height);
                                    });
                }
                try {
                    LookCamSession session =
                            new LookCamSession(
                                    socket,
                                    LookCamProtocol.deviceId(profile.cameraId()),
                                    new CameraSettings(context).password(profile),
                                    profile.height() == 480 ? 2 : 1,
                                    decoder::accept,
                                    decoder::drain);
                    try {
                        // The session keeps running only while this thread's generation is still
                        // current.
                        session.run(() -> current(current));
                    } finally {
                        // The session is finished before the decoder is closed, and both steps run
                        // even when run throws.
                        session.finish();
                    }
                } finally {
                    decoder.close();
                }
            } catch (LookCamSession.LoginRejected rejected) {
                // A rejected login is not retried
                if (current(current)) lease.state(CameraRuntime.State.ERROR);
                return;
            } catch (Exception e) {
                if (current(current)) lease.state(CameraRuntime.State.ERROR);
            } finally {
                if (lock != null && lock.isHeld()) lock.release();
            }
            // Reached after a normal end or a generic failure; the early return for a missing
            // surface and the login rejection both skip this. The check is repeated on the handler
            // because a stop may arrive in between.
            if (current(current))
                helper.getHandler().post(() -> {
                    if (!current(current)) return;
                    retry =
                            () -> {
                                // The retry calls startBackend, which bumps the generation again.
                                if (current(current)) startBackend(network);
                            };
                    helper.getHandler().postDelayed(retry, 2500);
                });
        }, "camera-lookcam");
        // Daemon thread, so it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * False once running is cleared or any newer start or stop has bumped the counter.
     */
    private boolean current(int expected) {
        return running && generation.get() == expected;
    }

    @Override
    protected void stopBackend() {
        // Only invalidates the running thread; it exits at its next current() check rather than
        // being interrupted here.
        generation.incrementAndGet();
        if (retry != null) {
            helper.getHandler().removeCallbacks(retry);
            retry = null;
        }
    }
}
