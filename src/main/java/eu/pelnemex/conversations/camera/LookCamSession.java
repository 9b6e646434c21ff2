/*
 * Runs one camera session over a socket supplied by the caller. It broadcasts discovery, locks
 * onto the first address that answers with a matching 0x41, completes the 0x41/0x42/0x43
 * handshake, and logs in with a JSON command. It then requests live video and hands decoded frames
 * to the video consumer. Each pass of run checks deadlines, sends discovery, keepalives and due
 * command resends, and then handles at most one datagram; channel 0 data carries video and channel
 * 1 carries command responses, each passing through its own OrderedChannel and Frames. finish
 * sends closing packets to a known peer.
 */
package eu.pelnemex.conversations.camera;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LookCamSession {
    private final DatagramSocket socket;
    private final byte[] id;
    private final String password;
    private final int stream;
    private final Consumer<LookCamProtocol.Video> video;
    private final Runnable drain;
    private final InetSocketAddress discovery;
    /**
     * Commands not yet acknowledged, keyed by their channel-1 sequence; incoming acks remove
     * entries, and run resends the rest.
     */
    private final Map<Integer, Pending> pending = new LinkedHashMap<>();
    /**
     * Indexed by channel number, 0 for media and 1 for command responses, like the frames array
     * below.
     */
    private final LookCamProtocol.OrderedChannel[] ordered =
            new LookCamProtocol.OrderedChannel[] {
                new LookCamProtocol.OrderedChannel(), new LookCamProtocol.OrderedChannel()
            };
    private final LookCamProtocol.Frames[] frames =
            new LookCamProtocol.Frames[] {
                new LookCamProtocol.Frames(true), new LookCamProtocol.Frames(false)
            };
    /**
     * A value from 1 to 100, sent as userid in every OpenVideo command.
     */
    private final int userId = new SecureRandom().nextInt(100) + 1;
    private InetSocketAddress peer;
    private int sequence;
    private boolean connected;
    private boolean authenticated;
    private boolean loginProcessed;
    private boolean rejected;
    /**
     * Monotonic milliseconds from now(), used for the silence deadline.
     */
    private long receivedAt;
    /**
     * Reset at each delivered frame and when OpenVideo is first sent; drives the video deadline.
     */
    private long videoAt;

    LookCamSession(
            final DatagramSocket socket,
            final byte[] id,
            final String password,
            final int stream,
            final Consumer<LookCamProtocol.Video> video,
            final Runnable drain) {
        // Defaults discovery to the limited broadcast address on port 32108.
        this(
                socket,
                id,
                password,
                stream,
                video,
                drain,
                new InetSocketAddress("255.255.255.255", 32108));
    }

    LookCamSession(
            final DatagramSocket socket,
            final byte[] id,
            final String password,
            final int stream,
            final Consumer<LookCamProtocol.Video> video,
            final Runnable drain,
            final InetSocketAddress discovery) {
        this.socket = socket;
        // Cloned so that later changes to the caller's array cannot alter outgoing packets or the
        // ID comparisons.
        this.id = id.clone();
        this.password = password;
        this.stream = stream;
        this.video = video;
        this.drain = drain;
        this.discovery = discovery;
    }

    /**
     * Returns normally only once active reports false. Every failure ends it by throwing,
     * including deadlines, a close from the camera, a rejected login, exhausted retries and
     * malformed responses or frames. The 100 ms receive timeout bounds each pass, so timers and
     * resends still run while the link is quiet.
     */
    void run(final BooleanSupplier active) throws IOException {
        socket.setBroadcast(true);
        socket.setSoTimeout(100);
        socket.setReceiveBufferSize(1024 * 1024);
        final var started = now();
        // Sized to the largest UDP payload, which is also the largest packet that packet() can
        // build.
        final var bytes = new byte[65507];
        var nextConnect = 0L;
        var nextAlive = 0L;
        while (active.getAsBoolean()) {
            final var time = now();
            // Three deadlines: 15 s from start to authenticate, 10 s of silence once connected,
            // and 10 s without video after OpenVideo.
            if (!authenticated && time - started > 15000) {
                throw new IOException("Camera session timeout");
            }
            if (connected && time - receivedAt > 10000) {
                throw new IOException("Camera session timeout");
            }
            if (loginProcessed && time - videoAt > 10000) {
                throw new IOException("Camera video timeout");
            }
            // Until connected, every 500 ms it broadcasts an empty 0x30 and, once a peer is known,
            // repeats 0x41 and 0x42 with the device ID.
            if (!connected && time >= nextConnect) {
                sendTo(LookCamProtocol.packet(0x30, new byte[0]), discovery);
                if (peer != null) {
                    send(0x41, id);
                    send(0x42, id);
                }
                nextConnect = time + 500;
            }
            if (connected && time >= nextAlive) {
                send(0xE0, new byte[0]);
                nextAlive = time + 2000;
            }
            // resend commands that have not been acknowledged yet
            for (final var entry : pending.entrySet()) {
                final var command = entry.getValue();
                // Each command is sent at most 12 times, 400 ms apart, so run fails about 4.8 s
                // after the first send. Pending is immutable, so a new record replaces the value;
                // setValue does not change the map's structure, so updating during iteration is
                // allowed.
                if (time - command.sent < 400) {
                    continue;
                }
                if (command.attempts >= 12) {
                    throw new IOException("Camera command not acknowledged");
                }
                sendTo(command.packet, peer);
                entry.setValue(new Pending(command.packet, time, command.attempts + 1));
            }
            for (final var channel : ordered) {
                channel.check(time);
            }
            final var datagram = new DatagramPacket(bytes, bytes.length);
            try {
                socket.receive(datagram);
            } catch (final SocketTimeoutException ignored) {
                // drain also runs on a timeout, not only after a datagram.
                drain.run();
                continue;
            }
            final byte[] payload;
            try {
                payload = LookCamProtocol.payload(bytes, datagram.getLength());
            } catch (final IOException ignored) {
                continue;
            }
            // The type is read from the raw buffer because payload() removed the header.
            final var type = bytes[1] & 0xFF;
            final var address = (InetSocketAddress) datagram.getSocketAddress();
            // Only a 0x41 whose payload starts with this device's 20-byte ID can fix the peer;
            // after that, datagrams from any other address are dropped.
            if (peer == null) {
                if (type != 0x41 || payload.length < 20 || !Arrays.equals(id, Arrays.copyOf(payload, 20))) {
                    continue;
                }
                peer = address;
            }
            if (!peer.equals(address)) {
                continue;
            }
            // Any datagram from the peer counts as liveness, even one that is dropped below.
            receivedAt = time;
            if (type == 0x41 || type == 0x42 || type == 0x43) {
                if (payload.length < 20 || !Arrays.equals(id, Arrays.copyOf(payload, 20))) {
                    continue;
                }
                if (type == 0x41) {
                    send(0x41, id);
                    send(0x42, id);
                }
                if (type == 0x42) {
                    send(0x42, id);
                    send(0x43, id);
                }
                // The connected flag ensures the fixed ack and the LoginDev command go out only
                // once, even though further 0x42 or 0x43 packets keep arriving.
                if (type != 0x41 && !connected) {
                    connected = true;
                    sendTo(LookCamProtocol.ack(7, 43690), peer);
                    final var login = new JsonObject();
                    login.addProperty("cmd", "LoginDev");
                    login.addProperty("pwd", password);
                    command(login);
                }
            } else if (connected && type == 0xE0) {
                send(0xE1, payload);
            } else if (connected && type == 0xF0) {
                throw new IOException("Camera closed session");
            } else if (connected && type == 0xD1) {
                // Only acks for channel 1 whose length exactly matches the count of listed
                // sequences clear pending commands.
                if (payload.length >= 4 && (payload[0] & 0xFF) == 0xD1 && payload[1] == 1) {
                    final var count = LookCamProtocol.u16(payload, 2);
                    if (payload.length == 4 + count * 2) {
                        for (var offset = 0; offset < count; offset++) {
                            pending.remove(LookCamProtocol.u16(payload, 4 + offset * 2));
                        }
                    }
                }
            } else if (connected && type == 0xD0 && payload.length >= 4 && (payload[0] & 0xFF) == 0xD1) {
                // Data on channels above 1 is dropped without an ack.
                final var channel = payload[1] & 0xFF;
                if (channel > 1) {
                    continue;
                }
                final var sequenceNumber = LookCamProtocol.u16(payload, 2);
                // Payloads pass through the reorder buffer, then the frame assembler. Channel 1
                // frames are parsed as responses, while channel 0 frames are discarded until login
                // succeeds. Exceptions from either stage end run.
                ordered[channel].accept(
                        sequenceNumber,
                        Arrays.copyOfRange(payload, 4, payload.length),
                        time,
                        value ->
                                frames[channel]
                                        .accept(
                                                value,
                                                frame -> {
                                                    if (channel == 1) {
                                                        response(frame);
                                                    } else if (authenticated) {
                                                        this.video.accept(LookCamProtocol.video(frame));
                                                        videoAt = now();
                                                    }
                                                }));
                // Sent even for repeats and for sequences already delivered, but not when accept
                // threw.
                sendTo(LookCamProtocol.ack(channel, sequenceNumber), peer);
            }
            // Checked after the datagram is handled, and thrown as a distinct IOException
            // subclass.
            if (rejected) {
                throw new LoginRejected();
            }
            // Runs once, on the pass after the login reply, and starts the video deadline here so
            // the camera has 10 s to deliver its first frame.
            if (authenticated && !loginProcessed) {
                loginProcessed = true;
                videoAt = now();
                command(openVideo(1));
            }
            drain.run();
        }
    }

    /**
     * Only the first LoginDev reply decides the outcome: result 0 authenticates, while any other
     * result or a missing result sets rejected. A nonzero OpenVideo result throws and ends run,
     * and other replies are ignored. Text that is not a JSON object throws from getAsJsonObject.
     */
    private void response(final byte[] value) {
        final var root =
                JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.has("cmd")) {
            return;
        }
        if ("LoginDev".equals(root.get("cmd").getAsString()) && !authenticated) {
            authenticated = root.has("result") && root.get("result").getAsInt() == 0;
            rejected = !authenticated;
        }
        if ("OpenVideo".equals(root.get("cmd").getAsString())
                && root.has("result")
                && root.get("result").getAsInt() != 0) {
            throw new IllegalArgumentException("Camera rejected live video");
        }
    }

    /**
     * When state is 0, as finish sends it, stream is forced to 0; otherwise the configured stream
     * is requested.
     */
    private JsonObject openVideo(final int state) {
        var command = new JsonObject();
        command.addProperty("cmd", "OpenVideo");
        command.addProperty("pwd", password);
        command.addProperty("state", state);
        command.addProperty("stream", state == 0 ? 0 : stream);
        command.addProperty("userid", userId);
        return command;
    }

    /**
     * Uses the next sequence, masked to wrap at 65536, and zone 0, then records one attempt so run
     * resends until acked. peer must already be set.
     */
    private void command(final JsonObject json) throws IOException {
        final var sequenceNumber = sequence++ & 0xFFFF;
        final var packet =
                LookCamProtocol.data(
                        1,
                        sequenceNumber,
                        LookCamProtocol.command(
                                json.toString(), System.currentTimeMillis() / 1000, 0));
        sendTo(packet, peer);
        pending.put(sequenceNumber, new Pending(packet, now(), 1));
    }

    /**
     * Best effort: it sends OpenVideo with state 0 if logged in, then 0xF0, and swallows send
     * failures. It does not wait for any ack.
     */
    void finish() {
        if (peer == null || socket.isClosed()) {
            return;
        }
        try {
            if (authenticated) {
                command(openVideo(0));
            }
            send(0xF0, new byte[0]);
        } catch (final IOException ignored) {
        }
    }

    private void send(final int type, final byte[] data) throws IOException {
        sendTo(LookCamProtocol.packet(type, data), peer);
    }

    private void sendTo(final byte[] data, final InetSocketAddress address) throws IOException {
        socket.send(new DatagramPacket(data, data.length, address));
    }

    /**
     * Monotonic milliseconds for deadlines, independent of wall-clock changes; command timestamps
     * use System.currentTimeMillis instead.
     */
    private static long now() {
        return System.nanoTime() / 1000000;
    }

    static final class LoginRejected extends IOException {
    }

    /**
     * The full packet, the time of its last send, and how many sends have happened so far.
     */
    private record Pending(byte[] packet, long sent, int attempts) {
    }
}
