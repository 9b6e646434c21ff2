/*
 * Cuts JPEG images out of a byte stream such as an MJPEG HTTP body. nextFrame skips anything
 * before the next SOI marker (multipart headers, boundaries) and then follows the JPEG's marker
 * structure up to its EOI: marker segments are copied by their length, so an FF D9 inside a
 * segment (for example an EXIF thumbnail) does not end the image, and entropy-coded data after
 * SOS is scanned for its next marker, skipping stuffed FF 00 bytes and restart markers.
 */
package eu.pelnemex.conversations.camera;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class MjpegReader {
    private MjpegReader() {}

    /**
     * Returns the bytes from SOI to EOI inclusive. Throws EOFException when the stream ends before
     * the image is complete, and IOException when the bytes after SOI are not JPEG structure.
     */
    static byte[] nextFrame(final InputStream input) throws IOException {
        int previous = -1;
        while (true) {
            final int value = read(input);
            if (previous == 0xff && value == 0xd8) break;
            previous = value;
        }
        final var frame = new ByteArrayOutputStream();
        frame.write(0xff);
        frame.write(0xd8);
        int marker = nextMarker(input, frame);
        while (true) {
            if (marker == 0xd9) return frame.toByteArray();
            if (marker == 0xd8) throw new IOException("Unexpected SOI inside JPEG");
            // TEM and RST markers stand alone; every other marker carries a length.
            if (marker == 0x01 || marker >= 0xd0 && marker <= 0xd7) {
                marker = nextMarker(input, frame);
                continue;
            }
            final int high = read(input);
            final int low = read(input);
            frame.write(high);
            frame.write(low);
            final int length = high << 8 | low;
            if (length < 2) throw new IOException("Invalid JPEG segment length");
            for (int i = 2; i < length; i++) frame.write(read(input));
            marker = marker == 0xda ? scanEntropy(input, frame) : nextMarker(input, frame);
        }
    }

    /**
     * Reads FF, any fill FF bytes and the marker code, writing them to the frame.
     */
    private static int nextMarker(final InputStream input, final ByteArrayOutputStream frame) throws IOException {
        int value = read(input);
        if (value != 0xff) throw new IOException("Missing JPEG marker");
        frame.write(value);
        while ((value = read(input)) == 0xff) frame.write(value);
        if (value == 0) throw new IOException("Missing JPEG marker");
        frame.write(value);
        return value;
    }

    /**
     * Copies entropy-coded data and returns the first marker that is not a stuffed zero or a
     * restart marker.
     */
    private static int scanEntropy(final InputStream input, final ByteArrayOutputStream frame) throws IOException {
        while (true) {
            int value = read(input);
            frame.write(value);
            if (value != 0xff) continue;
            while ((value = read(input)) == 0xff) frame.write(value);
            frame.write(value);
            if (value != 0 && (value < 0xd0 || value > 0xd7)) return value;
        }
    }

    private static int read(final InputStream input) throws IOException {
        final int value = input.read();
        if (value < 0) throw new EOFException("JPEG stream ended");
        return value;
    }
}
