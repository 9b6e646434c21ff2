/*
 * Finds LookCam and FtyCam cameras on the local Wi-Fi. It broadcasts a discovery request over UDP
 * and decodes each reply's identity bytes into a device id. scan builds the broadcast targets,
 * pins the socket to the Wi-Fi network and polls for replies until the window closes or the caller
 * stops it. parse accepts an identity only when re-encoding the decoded id through the matching
 * protocol gives back the same 20 bytes.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class CameraDiscovery {

    private CameraDiscovery() {}

    static Found parse(final byte[] datagram, final int length, final String address)
            throws IOException {
        final var payload = FtyCamProtocol.payload(datagram, length);
        // The second header byte must be 65 and the payload must hold at least 20 identity bytes;
        // anything else is not treated as a discovery reply.
        if ((datagram[1] & 0xff) != 65 || payload.length < 20) {
            throw new IOException("Not a discovery reply");
        }
        final var identity = Arrays.copyOf(payload, 20);
        // ascii stops at the first zero byte, so a three-letter prefix followed by a zero byte
        // reads as "FTY" or "FTZ".
        final var prefix = ascii(identity, 0, 4);
        try {
            if (Set.of("FTYA", "FTYC", "FTZW", "FTY", "FTZ").contains(prefix)) {
                // The FtyCam serial is an 8-byte big-endian long at offset 4, limited to
                // 0..999999. For example, prefix FTYA, number 42 and suffix ABCDE become
                // FTYA000042ABCDE.
                final var number = ByteBuffer.wrap(identity).getLong(4);
                if (number < 0 || number > 999_999) {
                    throw new IllegalArgumentException();
                }
                final var deviceId =
                        prefix
                                + String.format(Locale.ROOT, "%06d", number)
                                + ascii(identity, 12, 5);
                // The round-trip comparison also covers bytes not used to build the id, so
                // non-canonical identities are rejected.
                if (!Arrays.equals(identity, FtyCamProtocol.deviceId(deviceId))) {
                    throw new IllegalArgumentException();
                }
                return new Found(CameraProfile.Source.FTYCAM, deviceId, address);
            }
            // For LookCam, bytes 8 to 11 are read as an unsigned int, so a value with the top bit
            // set still prints as a positive number.
            final var first = Integer.toUnsignedLong(ByteBuffer.wrap(identity).getInt(8));
            final var deviceId = prefix + "-" + first + "-" + ascii(identity, 12, 8);
            if (!Arrays.equals(identity, LookCamProtocol.deviceId(deviceId))) {
                throw new IllegalArgumentException();
            }
            return new Found(CameraProfile.Source.LOOKCAM, deviceId, address);
        } catch (final IllegalArgumentException e) {
            throw new IOException("Unsupported camera identity");
        }
    }

    private static String ascii(final byte[] bytes, final int offset, final int length) {
        var end = offset;
        final int limit = offset + length;
        while (end < limit && bytes[end] != 0) {
            end += 1;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /**
     * Prefers the active network when it is Wi-Fi; otherwise it uses the last Wi-Fi network
     * listed.
     */
    public static List<Found> scan(final Context context, BooleanSupplier running)
            throws IOException {
        final var connectivity = context.getSystemService(ConnectivityManager.class);
        Network wifi = null;
        for (final var network : connectivity.getAllNetworks()) {
            final var capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                wifi = network;
                if (network.equals(connectivity.getActiveNetwork())) {
                    break;
                }
            }
        }
        if (wifi == null) {
            throw new IOException("Wi-Fi unavailable");
        }
        final Set<InetAddress> targets = new LinkedHashSet<>();
        // The limited broadcast address is always a target. A directed broadcast is added for each
        // IPv4 link address.
        targets.add(InetAddress.getByName("255.255.255.255"));
        final var properties = connectivity.getLinkProperties(wifi);
        if (properties != null) {
            for (final var address : properties.getLinkAddresses()) {
                if (!(address.getAddress() instanceof Inet4Address v4)
                        || address.getPrefixLength() > 30) {
                    continue;
                }
                final int host =
                        ByteBuffer.wrap(v4.getAddress()).getInt()
                                | ~(address.getPrefixLength() == 0 ? 0 : -1 << 32 - address.getPrefixLength());
                targets.add(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(host).array()));
            }
        }
        final var wifiManager = context.getApplicationContext().getSystemService(WifiManager.class);
        final var lock = wifiManager.createMulticastLock("fieldcall-camera-discovery");
        // Without reference counting, the single release in finally fully frees the lock.
        lock.setReferenceCounted(false);
        final Map<String, Found> found = new LinkedHashMap<>();
        try (final var socket = new DatagramSocket()) {
            lock.acquire();
            // Binding sends the broadcasts out through Wi-Fi even when another network is the
            // default.
            wifi.bindSocket(socket);
            socket.setBroadcast(true);
            // The 250 ms receive timeout lets the loop re-check running, interruption and the
            // resend schedule. Over 4.5 s the request goes out about five times, one second apart.
            socket.setSoTimeout(250);
            final long end = SystemClock.elapsedRealtime() + 4_500L;
            long nextRequest = 0L;
            final var request = LookCamProtocol.packet(48, new byte[0]);
            while (running.getAsBoolean()
                    && !Thread.currentThread().isInterrupted()
                    && SystemClock.elapsedRealtime() < end) {
                final long now = SystemClock.elapsedRealtime();
                if (now >= nextRequest) {
                    for (final var target : targets) {
                        socket.send(new DatagramPacket(request, request.length, target, 32_108));
                    }
                    nextRequest = now + 1_000L;
                }
                final var reply = new byte[4096];
                final var packet = new DatagramPacket(reply, reply.length);
                try {
                    socket.receive(packet);
                } catch (final SocketTimeoutException ignored) {
                    continue;
                }
                try {
                    final var camera =
                            parse(reply, packet.getLength(), packet.getAddress().getHostAddress());
                    // At most 64 distinct cameras are kept. Once full, even a known key is not
                    // updated. Below the limit, a repeat reply replaces the stored address.
                    if (found.size() < 64) {
                        found.put(camera.source() + ":" + camera.deviceId(), camera);
                    }
                } catch (final IOException ignored) {
                    // Replies that are not camera identities are skipped.
                }
            }
        } finally {
            if (lock.isHeld()) {
                lock.release();
            }
        }
        // Results keep first-seen order and are returned as an unmodifiable copy.
        return List.copyOf(found.values());
    }

    public record Found(CameraProfile.Source source, String deviceId, String address) {}
}
