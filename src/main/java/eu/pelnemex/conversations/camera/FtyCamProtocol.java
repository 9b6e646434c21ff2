/*
 * Builds and parses packets for a camera link carried inside LookCamProtocol framing. Device IDs
 * and credentials are packed into fixed-size byte layouts, and commands get a 12-byte
 * little-endian header and a body scrambled by transform. Incoming packets are checked and cut
 * down to their payload. Media and Commands are stateful reassemblers: each keeps a fixed buffer
 * across accept calls, appends each chunk, emits every complete Frame or Reply through the
 * consumer, then moves leftover bytes to the front for the next call.
 */
package eu.pelnemex.conversations.camera;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class FtyCamProtocol {
    private FtyCamProtocol() {
    }

    /**
     * Packs a matched ID into 20 bytes: the prefix at 0 (zero-filled to 4 bytes when it has 3
     * letters), the digits as a big-endian long at 4 (the ByteBuffer default), and the five
     * letters at 12, leaving the last three bytes zero. For example, "fty-123456-abcde" becomes
     * "FTY", 0, long 123456, "ABCDE", 0, 0, 0.
     */
    static byte[] deviceId(final String value) {
        final var matcher = Pattern.compile("(FTYA|FTYC|FTZW|FTY|FTZ)-?([0-9]{6})-?([A-Z]{5})")
                .matcher(value.trim().toUpperCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid FtyCamPro ID");
        }
        final var result = ByteBuffer.allocate(20);
        result.put(matcher.group(1).getBytes(StandardCharsets.US_ASCII));
        result.position(4);
        result.putLong(Long.parseLong(matcher.group(2)));
        result.put(matcher.group(3).getBytes(StandardCharsets.US_ASCII));
        return result.array();
    }

    /**
     * The username must be 1 to 31 bytes, so at least one zero byte stays before the password
     * field at 32. A password of at most 127 bytes leaves a zero at or before byte 159. NUL
     * characters are rejected because zero bytes end each field. An empty password is accepted.
     */
    static byte[] credentials(final String username, final String password) {
        final var user = username.getBytes(StandardCharsets.UTF_8);
        final var pass = password.getBytes(StandardCharsets.UTF_8);
        if (user.length == 0
                || user.length > 31
                || pass.length > 127
                || username.indexOf(0) >= 0
                || password.indexOf(0) >= 0) {
            throw new IllegalArgumentException("Invalid FtyCamPro credentials");
        }
        final var result = new byte[160];
        System.arraycopy(user, 0, result, 0, user.length);
        System.arraycopy(pass, 0, result, 32, pass.length);
        return result;
    }

    // rotates the bytes by four positions and flips the lowest bit of each
    static byte[] transform(final byte[] input, final boolean encode) {
        if (input.length <= 4) {
            return input.clone();
        }
        final var output = new byte[input.length];
        final int key = encode ? 4 : input.length - 4;
        for (int i = 0; i < output.length; ++i) {
            output[i] = (byte) (input[(i + key) % output.length] ^ 1);
        }
        return output;
    }

    /**
     * The header is the magic 0x0a11 (bytes 11 0a, the same bytes Commands checks), the command, a
     * length covering the 4-byte message plus the body, and a flag that is 0xff only for command
     * 0x1020. Only the body is transformed; the message goes out as given.
     */
    static byte[] command(
            final int channel, final int command, final byte[] message, final byte[] body) {
        if (message.length != 4 || body.length > 0x1000) {
            throw new IllegalArgumentException("Invalid command");
        }
        final var data =
                ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        data.putShort((short) 0xa11)
                .putShort((short) command)
                .putShort((short) (4 + body.length))
                .putShort((short) (command == 0x1020 ? 0xff : 0))
                .put(message)
                .put(transform(body, true));
        return LookCamProtocol.data(0, channel, data.array());
    }

    /**
     * A packet is accepted when its length equals 4 plus the u16 at offset 2. A 32-byte packet
     * whose item ends before byte 32 is also accepted, but only if every byte after the item is
     * zero, the same padding ack produces. For example, a u16 of 6 gives itemEnd 10, so bytes 10
     * to 31 must be zero.
     */
    static byte[] payload(final byte[] packet, final int length) throws IOException {
        if (length < 4 || length > packet.length || (packet[0] & 0xff) != 0xf1) {
            throw new IOException("Invalid iLnk packet");
        }
        final int itemEnd = 4 + LookCamProtocol.u16(packet, 2);
        if (length != itemEnd && (length != 32 || itemEnd >= 32)) {
            throw new IOException("Invalid iLnk length");
        }
        for (int i = itemEnd; i < length; ++i) {
            if (packet[i] != 0) {
                throw new IOException("Invalid iLnk padding");
            }
        }
        return Arrays.copyOfRange(packet, 4, itemEnd);
    }

    static byte[] ack(final int channel, final int sequence) {
        return ack(channel, new int[] {sequence});
    }

    /**
     * Allows channel 0 or 1 and 1 to 128 sequence numbers, each written as a big-endian short
     * after the 0xd2 marker, the channel and the count.
     */
    static byte[] ack(final int channel, final int[] sequences) {
        if (channel < 0 || channel > 1 || sequences.length < 1 || sequences.length > 0x80) {
            throw new IllegalArgumentException("Invalid ACK window");
        }
        final var data = ByteBuffer.allocate(4 + 2 * sequences.length);
        data.put((byte) 0xd2).put((byte) channel).putShort((short) sequences.length);
        for (final var sequence : sequences) {
            data.putShort((short) sequence);
        }
        final var packet = LookCamProtocol.packet(0xd1, data.array());
        // Short packets are zero-padded to 32 bytes; longer ones are kept as they are.
        return Arrays.copyOf(packet, Math.max(32, packet.length));
    }

    static final class Media {
        /**
         * Sized as 2 MiB plus 64 KiB, so one maximal framed payload, its header and some trailing
         * input fit.
         */
        private final byte[] buffer = new byte[0x210000];
        private int used;

        /**
         * Each break leaves an incomplete item in the buffer for the next call. Any exception is
         * thrown after the input has already been appended.
         */
        void accept(final byte[] input, final Consumer<Frame> emit) {
            if (used + input.length > buffer.length) {
                throw new IllegalArgumentException("iLnk media buffer limit");
            }
            System.arraycopy(input, 0, buffer, used, input.length);
            used += input.length;
            int offset = 0;
            while (used - offset >= 4) {
                final int marker = LookCamProtocol.le32(buffer, offset);
                // framed media: 32 byte header with type at +4 and payload size at +16
                if (marker == 0xa815aa55) {
                    // The full 32-byte header is needed before the size can be read.
                    if (used - offset < 32) break;
                    final int length = LookCamProtocol.le32(buffer, offset + 16);
                    if (length < 0 || length > 2 * 1024 * 1024) {
                        throw new IllegalArgumentException("Invalid iLnk frame size");
                    }
                    if (used - offset < 32 + length) break;
                    final int type = buffer[offset + 4] & 0xff;
                    // Only types 0, 1 and 3 with a non-empty payload are emitted. Type 3 is
                    // treated as JPEG, and types 0 and 3 are marked as key frames. Other frames
                    // are still consumed.
                    if (length > 0 && (type == 0 || type == 1 || type == 3)) {
                        final var frame =
                                Arrays.copyOfRange(buffer, offset + 32, offset + 32 + length);
                        emit.accept(new Frame(type == 3 ? validateJpeg(frame) : frame, type == 3, type == 0 || type == 3));
                    }
                    offset += 32 + length;
                    continue;
                }
                // raw JPEG starting with SOI
                if ((buffer[offset] & 0xff) == 0xff && (buffer[offset + 1] & 0xff) == 0xd8) {
                    if (used - offset > 2 * 1024 * 1024) {
                        throw new IllegalArgumentException("JPEG limit");
                    }
                    boolean end = false;
                    // Looks for an FF D9 end marker first so an unfinished JPEG waits for more
                    // data instead of being parsed.
                    for (int index = offset + 2; index < used - 1; ++index) {
                        if ((buffer[index] & 0xff) == 0xff && (buffer[index + 1] & 0xff) == 0xd9) {
                            end = true;
                            break;
                        }
                    }
                    if (!end) break;
                    try {
                        final var value =
                                MjpegReader.nextFrame(
                                        new ByteArrayInputStream(
                                                buffer, offset, used - offset));
                        emit.accept(new Frame(value, true, true));
                        offset += value.length;
                        continue;
                    } catch (final EOFException ignored) {
                        break;
                    } catch (final IOException e) {
                        throw new IllegalArgumentException("Invalid camera JPEG");
                    }
                }
                // Bytes matching neither format are skipped one at a time to resynchronise.
                ++offset;
            }
            System.arraycopy(buffer, offset, buffer, 0, used - offset);
            used -= offset;
        }

        /**
         * The frame must be the JPEG exactly, or the JPEG zero-padded to a multiple of 4 and
         * followed by a le32 length equal to the JPEG size. For example, a 1001-byte JPEG pads to
         * 1004, so the frame must be 1008 bytes, with zeros at 1001 to 1003 and 1001 at offset
         * 1004.
         */
        private static byte[] validateJpeg(final byte[] frame) {
            try {
                final var jpeg = MjpegReader.nextFrame(new ByteArrayInputStream(frame));
                if (frame.length != jpeg.length) {
                    final int padded = (jpeg.length + 3) & ~3;
                    if (frame.length != padded + 4
                            || LookCamProtocol.le32(frame, padded) != jpeg.length) {
                        throw new IOException("JPEG length mismatch");
                    }
                    for (int i = jpeg.length; i < padded; ++i) {
                        if (frame[i] != 0) throw new IOException("Invalid JPEG padding");
                    }
                }
                return jpeg;
            } catch (final IOException e) {
                throw new IllegalArgumentException("Invalid camera JPEG", e);
            }
        }
    }

    static final class Commands {
        private final byte[] buffer = new byte[0x10000];
        private int used;

        void accept(final byte[] input, final Consumer<Reply> emit) {
            if (used + input.length > buffer.length) {
                throw new IllegalArgumentException("iLnk command buffer limit");
            }
            System.arraycopy(input, 0, buffer, used, input.length);
            used += input.length;
            int offset = 0;
            // Unlike Media, there is no resynchronisation: a wrong magic at the current offset
            // throws.
            while (used - offset >= 12) {
                if (buffer[offset] != 0x11 || buffer[offset + 1] != 0x0a) {
                    throw new IllegalArgumentException("Invalid iLnk command magic");
                }
                final var data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                final int length = Short.toUnsignedInt(data.getShort(offset + 4));
                // The upper bound keeps 8 + length within the buffer, so a complete reply can
                // always fit.
                if (length < 4 || length > buffer.length - 8) {
                    throw new IllegalArgumentException("Invalid iLnk command size");
                }
                if (used - offset < 8 + length) break;
                final int command = Short.toUnsignedInt(data.getShort(offset + 2));
                // The body starts after the 8-byte header and the 4-byte message, so it holds
                // length - 4 bytes. For example, a length of 10 consumes 18 bytes and decodes
                // bytes 12 to 17.
                emit.accept(new Reply(command, transform(Arrays.copyOfRange(buffer, offset + 12, offset + 8 + length), false)));
                offset += 8 + length;
            }
            System.arraycopy(buffer, offset, buffer, 0, used - offset);
            used -= offset;
        }
    }

    record Frame(byte[] data, boolean jpeg, boolean keyFrame) {}

    record Reply(int command, byte[] body) {}
}
