/*
 * Streams an FtyCam camera over UDP on the camera network. Each backend start runs a session on a
 * daemon thread: it broadcasts discovery (0x30 to port 32108), locks onto the first address that
 * answers with a 0x41 carrying this camera's 20-byte ID, completes the 0x41/0x42/0x43 handshake,
 * logs in with command 0x2010 (the FtyCamProtocol credentials block) and, once the reply reports
 * success, asks for live video with command 0x1020. Commands travel as channel 0 data and are
 * resent every 400 ms until acknowledged, at most 12 times. Incoming data is acknowledged and put
 * back in order per channel: channel 0 carries command replies, channel 1 media, whose JPEG frames
 * are handed on. The session ends by throwing on a deadline (15 s to log in, 10 s of silence, 10 s
 * without video) or a close from the camera. Generations, ERROR marking and the 2500 ms retry work
 * as in LookCamVideoCapturer; a rejected login is not retried.
 */
package eu.pelnemex.conversations.camera;

import android.net.Network;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Start and stop bump a shared generation counter, and each backend thread checks it, together
 * with running, through current(). The pending restart is written only inside a handler post;
 * stopBackend clears it.
 */
final class FtyCamVideoCapturer extends TextureVideoCapturer {
    /**
     * Login command, sent as soon as the handshake connects; its reply arrives as command
     * LOGIN_REPLY.
     */
    private static final int LOGIN = 0x2010;
    private static final int LOGIN_REPLY = 0x2011;
    private static final int OPEN_VIDEO = 0x1020;

    /**
     * Each start and each stop increments this, so a session whose captured value no longer
     * matches leaves its loop within one 100 ms receive tick.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * The delayed restart posted on the helper's handler, kept so stopBackend can remove it before
     * it fires.
     */
    private Runnable retry;

    FtyCamVideoCapturer(final CameraProfile profile, final CameraRuntime.Lease lease) {
        super(profile, lease);
    }

    @Override
    protected void startBackend(final Network network) {
        // Bumping the generation first makes any older session stop before the new one starts.
        stopBackend();
        if (!running || network == null) {
            lease.state(CameraRuntime.State.ERROR);
            return;
        }
        final int current = generation.incrementAndGet();
        lease.state(CameraRuntime.State.CONNECTING);
        final Thread thread = new Thread(() -> {
            WifiManager.MulticastLock lock = null;
            // The socket is created unbound so it can be tied to the camera network first;
            // bind(null) then takes any free local port.
            try (DatagramSocket socket = new DatagramSocket(null)) {
                final WifiManager wifi = context.getSystemService(WifiManager.class);
                if (wifi != null) {
                    // Without the lock the Wi-Fi driver may filter the broadcast traffic used for
                    // discovery. Because it is not reference counted, the single release in
                    // finally frees it.
                    lock = wifi.createMulticastLock("field-call-ftycam-discovery");
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
                network.bindSocket(socket);
                socket.bind(null);
                final var settings = new CameraSettings(context);
                final byte[] credentials;
                try {
                    credentials = FtyCamProtocol.credentials(settings.username(profile), settings.password(profile));
                } catch (final IllegalArgumentException invalid) {
                    // Credentials the camera cannot take are a refused login, not a network fault.
                    throw new LoginRejected();
                }
                new Session(socket, credentials).run(current);
            } catch (final LoginRejected rejected) {
                if (current(current)) lease.state(CameraRuntime.State.ERROR);
                return;
            } catch (final Exception e) {
                if (current(current)) lease.state(CameraRuntime.State.ERROR);
            } finally {
                // Runs on every exit, including a rejected login, so the lock never outlives the
                // session.
                if (lock != null && lock.isHeld()) lock.release();
            }
            if (current(current))
                helper.getHandler().post(() -> {
                    // This is checked again on the handler because a stop may land between the
                    // thread ending and this post running.
                    if (!current(current)) return;
                    retry =
                            () -> {
                                if (current(current)) startBackend(network);
                            };
                    helper.getHandler().postDelayed(retry, 2500);
                });
        }, "camera-ftycam");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Becomes false once stopCapture clears running or a newer start or stop moves the generation
     * on.
     */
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

    static final class LoginRejected extends IOException {}

    private final class Session {
        private final DatagramSocket socket;
        private final byte[] credentials;
        /**
         * Compared with the first 20 payload bytes of every handshake packet.
         */
        private final byte[] id = FtyCamProtocol.deviceId(profile.cameraId());
        private final InetSocketAddress discovery = new InetSocketAddress("255.255.255.255", 32108);
        private final BitmapFrameConverter converter = new BitmapFrameConverter();
        /**
         * Commands not yet acknowledged, keyed by their channel 0 sequence.
         */
        private final Map<Integer, Pending> pending = new LinkedHashMap<>();
        /**
         * Index 0 reorders command replies and index 1 reorders media; handle drops any higher
         * channel number.
         */
        private final LookCamProtocol.OrderedChannel[] ordered = {
            new LookCamProtocol.OrderedChannel(), new LookCamProtocol.OrderedChannel()
        };
        private final FtyCamProtocol.Commands commands = new FtyCamProtocol.Commands();
        private final FtyCamProtocol.Media media = new FtyCamProtocol.Media();
        /**
         * Stays null until a 0x41 carrying this camera's ID arrives. After that, packets from any
         * other address are ignored.
         */
        private InetSocketAddress peer;
        private int sequence;
        private boolean connected;
        private boolean authenticated;
        private boolean rejected;
        private long receivedAt;
        private long videoAt;

        Session(final DatagramSocket socket, final byte[] credentials) {
            this.socket = socket;
            this.credentials = credentials;
        }

        void run(final int current) throws IOException {
            socket.setBroadcast(true);
            // The 100 ms receive timeout is the loop's tick, so deadlines, discovery and resends
            // are checked at least that often.
            socket.setSoTimeout(100);
            final long started = now();
            // 65507 is the largest UDP payload over IPv4, so no datagram is truncated.
            final byte[] bytes = new byte[65507];
            long nextConnect = 0;
            long nextAlive = 0;
            try {
                while (current(current)) {
                    final long time = now();
                    // receivedAt only moves for packets from the locked peer. videoAt starts at
                    // login success, so a login at 20 000 ms with no frame fails at 30 001 ms.
                    if (!authenticated && time - started > 15_000) throw new IOException("Camera login timeout");
                    if (connected && time - receivedAt > 10_000) throw new IOException("Camera session timeout");
                    if (authenticated && time - videoAt > 10_000) throw new IOException("Camera video timeout");
                    // While not connected, discovery is broadcast every 500 ms, and once a peer is
                    // known the 0x41/0x42 opening is repeated to it.
                    if (!connected && time >= nextConnect) {
                        sendTo(LookCamProtocol.packet(0x30, new byte[0]), discovery);
                        if (peer != null) {
                            send(0x41, id);
                            send(0x42, id);
                        }
                        nextConnect = time + 500;
                    }
                    // nextAlive starts at 0, so the first keepalive goes out on the tick after
                    // connecting and then every 2000 ms.
                    if (connected && time >= nextAlive) {
                        send(0xE0, new byte[0]);
                        nextAlive = time + 2000;
                    }
                    // setValue is allowed during entrySet iteration; removal happens only in
                    // handle. Worked example: a command first sent at t is resent at t+400 …
                    // t+4400, reaching 12 sends, and the check at t+4800 throws.
                    for (final var entry : pending.entrySet()) {
                        final Pending command = entry.getValue();
                        if (time - command.sent() < 400) continue;
                        if (command.attempts() >= 12) throw new IOException("Camera command not acknowledged");
                        sendTo(command.packet(), peer);
                        entry.setValue(new Pending(command.packet(), time, command.attempts() + 1));
                    }
                    for (final var channel : ordered) channel.check(time);
                    // A fresh packet is needed each time because receive shrinks the packet's
                    // length to the last datagram.
                    final var datagram = new DatagramPacket(bytes, bytes.length);
                    try {
                        socket.receive(datagram);
                    } catch (final SocketTimeoutException ignored) {
                        continue;
                    }
                    handle(bytes, datagram, time);
                    // reply sets rejected while handle runs; throwing here ends the session with
                    // no retry.
                    if (rejected) throw new LoginRejected();
                }
            } finally {
                // When a peer is known, a closing 0xF0 is sent. A send failure is swallowed so the
                // exception that ended the loop still propagates.
                if (peer != null && !socket.isClosed()) {
                    try {
                        send(0xF0, new byte[0]);
                    } catch (final IOException ignored) {
                    }
                }
            }
        }

        private void handle(final byte[] bytes, final DatagramPacket datagram, final long time) throws IOException {
            final byte[] payload;
            try {
                // Packets that FtyCamProtocol cannot parse are dropped silently instead of ending
                // the session.
                payload = FtyCamProtocol.payload(bytes, datagram.getLength());
            } catch (final IOException ignored) {
                return;
            }
            final int type = bytes[1] & 0xff;
            final var address = (InetSocketAddress) datagram.getSocketAddress();
            if (peer == null) {
                if (type != 0x41 || !matchesId(payload)) return;
                peer = address;
            }
            if (!peer.equals(address)) return;
            receivedAt = time;
            // 0x41 is answered with 0x41/0x42 and 0x42 with 0x42/0x43. The first 0x42 or 0x43 with
            // a matching ID marks the session connected, and the connected flag sends login only
            // once.
            if (type == 0x41 || type == 0x42 || type == 0x43) {
                if (!matchesId(payload)) return;
                if (type == 0x41) {
                    send(0x41, id);
                    send(0x42, id);
                }
                if (type == 0x42) {
                    send(0x42, id);
                    send(0x43, id);
                }
                if (type != 0x41 && !connected) {
                    connected = true;
                    command(LOGIN, credentials);
                }
            } else if (connected && type == 0xE0) {
                send(0xE1, new byte[0]);
            } else if (connected && type == 0xF0) {
                throw new IOException("Camera closed session");
            } else if (connected && type == 0xD1) {
                // Acks for channel 0, where commands travel, clear pending commands.
                if (payload.length >= 4 && (payload[0] & 0xff) == 0xD2 && payload[1] == 0) {
                    final int count = LookCamProtocol.u16(payload, 2);
                    if (payload.length == 4 + count * 2) {
                        for (int i = 0; i < count; i++) pending.remove(LookCamProtocol.u16(payload, 4 + i * 2));
                    }
                }
            } else if (connected && type == 0xD0 && payload.length >= 4 && (payload[0] & 0xff) == 0xD1) {
                // The data payload is D1, a channel byte, a u16 sequence number, then the channel
                // data from offset 4.
                final int channel = payload[1] & 0xff;
                if (channel > 1) return;
                final int number = LookCamProtocol.u16(payload, 2);
                ordered[channel].accept(
                        number,
                        Arrays.copyOfRange(payload, 4, payload.length),
                        time,
                        value -> {
                            if (channel == 0) commands.accept(value, this::reply);
                            else media.accept(value, this::frame);
                        });
                // Each data packet is acknowledged after being offered to its ordered channel,
                // whether or not it was handed on yet.
                sendTo(FtyCamProtocol.ack(channel, number), peer);
            }
        }

        private boolean matchesId(final byte[] payload) {
            // A payload shorter than 20 bytes never matches.
            return payload.length >= 20 && Arrays.equals(id, Arrays.copyOf(payload, 20));
        }

        /**
         * Only the first login reply decides: a zero little-endian result authenticates and opens
         * video, anything else rejects the login.
         */
        private void reply(final FtyCamProtocol.Reply value) {
            if (value.command() != LOGIN_REPLY || authenticated || rejected) return;
            // A body of 00 00 00 00 authenticates. A body of 01 00 00 00, or one shorter than 4
            // bytes, sets rejected.
            authenticated =
                    value.body().length >= 4
                            && ByteBuffer.wrap(value.body(), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == 0;
            rejected = !authenticated;
            if (!authenticated) return;
            videoAt = now();
            try {
                command(OPEN_VIDEO, new byte[0]);
            } catch (final IOException e) {
                // The reply callback cannot throw IOException, so a failed send leaves as an
                // unchecked exception. The generic catch in startBackend then retries.
                throw new IllegalStateException("Camera video request failed", e);
            }
        }

        private void frame(final FtyCamProtocol.Frame value) {
            // Frames that arrive before login success, or that are not JPEG, neither reset the
            // video deadline nor reach the observer.
            if (!authenticated || !value.jpeg()) return;
            videoAt = now();
            try {
                deliverJpeg(converter, value.data());
            } catch (final IOException e) {
                // An undecodable JPEG ends the session; like other failures, it is retried.
                throw new IllegalArgumentException("Invalid camera JPEG", e);
            }
        }

        private void command(final int command, final byte[] body) throws IOException {
            // Sequence numbers wrap at 16 bits, so the 65 537th command reuses 0.
            final int number = sequence++ & 0xffff;
            final byte[] packet = FtyCamProtocol.command(number, command, new byte[4], body);
            sendTo(packet, peer);
            // The command is recorded as its first attempt; the run loop counts resends from here
            // until an ack removes it.
            pending.put(number, new Pending(packet, now(), 1));
        }

        private void send(final int type, final byte[] data) throws IOException {
            // Callers only reach this once peer is set: discovery uses sendTo with the broadcast
            // address instead.
            sendTo(LookCamProtocol.packet(type, data), peer);
        }

        private void sendTo(final byte[] data, final InetSocketAddress address) throws IOException {
            socket.send(new DatagramPacket(data, data.length, address));
        }
    }

    /**
     * Immutable; each resend replaces the entry with a new send time and attempt count.
     */
    private record Pending(byte[] packet, long sent, int attempts) {}

    private static long now() {
        // Monotonic milliseconds, so the deadlines are unaffected by wall-clock changes.
        return System.nanoTime() / 1_000_000;
    }
}
