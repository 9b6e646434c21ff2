/*
 * Builds and parses the camera's UDP wire format. It covers a 20-byte binary device ID derived
 * from a textual ID, a 4-byte outer header with a type and a big-endian payload length, data
 * packets with a channel and a 16-bit sequence, and little-endian framed JSON commands. On
 * receive, payload strips the outer header, OrderedChannel puts a channel's data packets back in
 * sequence order, Frames cuts that byte stream into frames delimited by a magic and a trailer, and
 * video decodes a media frame's header into a Video record. OrderedChannel and Frames keep mutable
 * state across calls, so each instance serves exactly one channel.
 */
package eu.pelnemex.conversations.camera;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

final class LookCamProtocol {
    private LookCamProtocol() {
    }
    /**
     * Accepts the dashed form, e.g. FHBB-123456-ABCDE, or the compact form F123456ABCDE, which the
     * first regex rewrites to the dashed form by inserting HBB- after the letter and a dash after
     * six digits. The 20-byte result holds the ASCII prefix zero-padded up to offset 8, the serial
     * as a big-endian 32-bit value at bytes 8 to 11, and the ASCII suffix from byte 12, so a
     * suffix of at most 8 characters fits exactly.
     */
    static byte[] deviceId(final String id) {
        final var formatted = id.trim().toUpperCase(Locale.ROOT);
        final var raw =
                formatted.matches("[FGHIJKTX][0-9]{6}[A-Z0-9]{1,8}")
                        ? formatted.charAt(0)
                                + "HBB-"
                                + formatted.substring(1, 7)
                                + "-"
                                + formatted.substring(7)
                        : formatted;
        if (!raw.matches("[FGHIJKTX]HBB-[0-9]{1,10}-[A-Z0-9]{1,8}")) {
            throw new IllegalArgumentException("Unsupported LookCam device ID");
        }
        final var parts = raw.split("-");
        final var serial = Long.parseLong(parts[1]);
        // A serial of up to 10 digits such as 9999999999 can exceed 32 bits, so it is parsed as a
        // long and range-checked before the int cast keeps only its low 32 bits.
        if (serial > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Invalid camera serial");
        }
        var result = ByteBuffer.allocate(20);
        result.put(parts[0].getBytes(StandardCharsets.US_ASCII));
        result.position(8);
        result.putInt((int) serial);
        result.put(parts[2].getBytes(StandardCharsets.US_ASCII));
        return result.array();
    }

    /**
     * The header is the 0xF1 marker, the type byte and a big-endian 16-bit length (ByteBuffer's
     * default order); 65503 data bytes plus the 4 header bytes is exactly 65507, the largest IPv4
     * UDP payload.
     */
    static byte[] packet(final int type, final byte[] data) {
        if (data.length > 65503) {
            throw new IllegalArgumentException("Oversize packet");
        }
        return ByteBuffer.allocate(4 + data.length)
                .put((byte) 0xF1)
                .put((byte) type)
                .putShort((short) data.length)
                .put(data)
                .array();
    }

    /**
     * length is the count of valid bytes received into packet, which may be a larger reused
     * buffer; the declared length must match it exactly, so truncated datagrams and datagrams with
     * extra bytes are both rejected. The result is a copy, so the buffer can be reused afterwards.
     */
    static byte[] payload(final byte[] packet, final int length) throws IOException {
        if (length < 4
                || length > packet.length
                || (packet[0] & 0xFF) != 0xF1
                || u16(packet, 2) != length - 4) {
            throw new IOException("Invalid PPPP packet");
        }
        return Arrays.copyOfRange(packet, 4, length);
    }

    /**
     * Little-endian layout: magic, a zero byte, the zone byte, the timestamp shifted by zone hours
     * (zone 2 adds 7200), eight zero bytes, the text length, the UTF-8 text and the trailer. Those
     * header fields take 26 bytes and the trailer 4, giving the 30, which is the same layout
     * Frames parses for non-media frames, with the length at offset 22.
     */
    static byte[] command(final String json, final long now, final int zone) {
        final var text = json.getBytes(StandardCharsets.UTF_8);
        if (text.length > 4096) {
            throw new IllegalArgumentException("Oversize command");
        }
        final var data =
                ByteBuffer.allocate(30 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(0xAFAFAFA0);
        data.put((byte) 0);
        data.put((byte) zone);
        data.putLong(now + zone * 3600L);
        data.putLong(0);
        data.putInt(text.length);
        data.put(text);
        data.putInt(0xF1F2F3F4);
        return data.array();
    }

    /**
     * Nests the payload behind an inner 0xD1, channel, big-endian sequence header inside an outer
     * 0xD0 packet; the sequence is cut to 16 bits by the short cast.
     */
    static byte[] data(final int channel, final int sequence, final byte[] payload) {
        return packet(
                0xD0,
                ByteBuffer.allocate(4 + payload.length)
                        .put((byte) 0xD1)
                        .put((byte) channel)
                        .putShort((short) sequence)
                        .put(payload)
                        .array());
    }

    static byte[] ack(final int channel, final int sequence) {
        // The bytes 0 and 1 are a big-endian count of one, followed by the big-endian sequence;
        // the session parses incoming acks with the same count-then-list shape.
        return packet(0xD1, new byte[] {(byte) 0xD1, (byte) channel, 0, 1, (byte) (sequence >>> 8), (byte) sequence});
    }

    /**
     * Big-endian unsigned read, so the result is always between 0 and 65535.
     */
    static int u16(final byte[] value, final int offset) {
        return ((value[offset] & 0xFF) << 8) | (value[offset + 1] & 0xFF);
    }

    /**
     * Returns a signed int, which is why the magic constants are compared as signed int literals.
     */
    static int le32(final byte[] value, final int offset) {
        return ByteBuffer.wrap(value, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * A media frame is a 38-byte header followed by the encoded picture, and the int at offset 34
     * must equal the picture length. The 64-bit field at 18 packs a codec value in bits 0 to 2,
     * width in bits 17 to 29 and height in bits 30 to 42. Codec value 3 sets the hevc flag, and
     * byte 17 equal to 1 sets the key-frame flag.
     */
    static Video video(final byte[] frame) {
        if (frame.length < 38 || le32(frame, 34) != frame.length - 38) {
            throw new IllegalArgumentException("Invalid nested video length");
        }
        final var format = ByteBuffer.wrap(frame, 18, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        final var hevc = format & 7;
        final var width = (int) ((format >>> 17) & 0x1FFF);
        final var height = (int) ((format >>> 30) & 0x1FFF);
        if (hevc > 3 || width < 16 || height < 16 || width > 4096 || height > 4096) {
            throw new IllegalArgumentException("Unsupported camera video format");
        }
        return new Video(
                Arrays.copyOfRange(frame, 38, frame.length), width, height, hevc == 3, frame[17] == 1);
    }

    /**
     * Media instances use a 45-byte header and room for a 2 MiB body plus header and trailer;
     * others use a 26-byte header and 64 KiB. In both, the last four header bytes give the body
     * length, and a 0xF1F2F3F4 trailer follows the body.
     */
    static final class Frames {
        private final byte[] buffer;
        private final boolean media;
        private int used;

        Frames(final boolean media) {
            this.media = media;
            this.buffer = new byte[media ? (45 + 4 + (1024 * 1024 * 2)) : 65536];
        }

        /**
         * Bytes that do not begin a valid magic are skipped one at a time, so leading garbage is
         * discarded. Media frames with magic 0xAFAFAF02 are consumed but never delivered. A
         * partial frame stops the scan and stays buffered, and consumed bytes are then shifted to
         * the front so used counts only unprocessed data.
         */
        void accept(final byte[] data, final Consumer<byte[]> completed) {
            if (used + data.length > buffer.length) {
                throw new IllegalArgumentException("Camera frame limit");
            }
            System.arraycopy(data, 0, buffer, used, data.length);
            used += data.length;
            // media frames carry a longer header than command responses
            final var header = media ? 45 : 26;
            var position = 0;
            while (used - position >= header) {
                final var magic = le32(buffer, position);
                final var valid =
                        media ? (magic == 0xAFAFAF01 || magic == 0xAFAFAF02) : magic == 0xAFAFAFA0;
                if (!valid) {
                    position++;
                    continue;
                }
                final var length = le32(buffer, position + header - 4);
                // Bounding the length here keeps header + length + 4 from overflowing and ensures
                // the frame can fit the buffer at all; otherwise accept would keep buffering until
                // it hit the frame limit.
                if (length < 0 || length > buffer.length - header - 4) {
                    throw new IllegalArgumentException("Invalid camera frame length");
                }
                final var remaining = used - position;
                if (remaining < header + length + 4) {
                    break;
                }
                final var trailer = position + header + length;
                if (le32(buffer, trailer) != 0xF1F2F3F4) {
                    throw new IllegalArgumentException("Invalid camera frame trailer");
                }
                if (!media || magic == 0xAFAFAF01) {
                    completed.accept(Arrays.copyOfRange(buffer, position + header, trailer));
                }
                position = trailer + 4;
            }
            if (position > 0) {
                System.arraycopy(buffer, position, buffer, 0, used - position);
                used -= position;
            }
        }
    }

    record Video(byte[] data, int width, int height, boolean hevc, boolean keyFrame) {
    }

    /**
     * Holds early arrivals in pending, within a 256-sequence window and a 2 MiB byte limit tracked
     * by bytes, and releases them in order with 16-bit wraparound. gapSince is when a hole was
     * first left open, with 0 meaning no hole.
     */
    static final class OrderedChannel {
        private final Map<Integer, byte[]> pending = new HashMap<>();
        private int bytes;
        private int next;
        private long gapSince;

        OrderedChannel(final int next) {
            this.next = next & 0xFFFF;
        }

        OrderedChannel() {
            this(0);
        }

        void accept(
                final int sequence,
                final byte[] payload,
                final long time,
                final Consumer<byte[]> completed)
                throws IOException {
            // delta is the forward distance modulo 65536. With next 65535 and sequence 2 it is 3.
            // With next 5 and sequence 3 it is 65534, which is in the upper half and is treated as
            // behind.
            final var delta = (sequence - next) & 0xFFFF;
            // sequence numbers behind the expected one are already delivered
            if (delta >= 0x8000) {
                return;
            }
            if (delta > 256) {
                throw new IOException("Camera packet window exceeded");
            }
            // A repeat of a sequence that is still waiting keeps the first payload and leaves the
            // byte count unchanged.
            if (!pending.containsKey(sequence)) {
                if (bytes + payload.length > 2 * 1024 * 1024) {
                    throw new IOException("Camera reorder limit");
                }
                pending.put(sequence, payload);
                bytes += payload.length;
            }
            byte[] ready;
            while ((ready = pending.remove(next)) != null) {
                bytes -= ready.length;
                completed.accept(ready);
                next = (next + 1) & 0xFFFF;
            }
            // The gap clock starts at the first call that leaves packets waiting and resets only
            // when nothing remains pending, so a hole must be filled within 2000 ms of first
            // appearing.
            if (pending.isEmpty()) {
                gapSince = 0;
            } else if (gapSince == 0) {
                gapSince = time;
            }
            check(time);
        }

        /**
         * Also called from the session loop on every pass, so a gap times out even while no
         * packets arrive.
         */
        void check(final long time) throws IOException {
            if (gapSince != 0 && time - gapSince > 2000) {
                throw new IOException("Camera packet gap");
            }
        }

        int nextSequence() {
            return next;
        }
    }
}
