/*
 * Stand-in for WebRTC's YuvHelper (libyuv in the real library): converts ABGR pixels, that is
 * R, G, B, A bytes in memory, into I420 planes with the BT.601 limited-range integer formulas
 * libyuv uses. Each chroma sample averages a 2x2 block, clipped at odd right and bottom edges.
 * Only absolute reads and writes are used, so no buffer position changes.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public final class YuvHelper {
    private YuvHelper() {}

    public static void ABGRToI420(
            final ByteBuffer src,
            final int srcStride,
            final ByteBuffer dstY,
            final int dstStrideY,
            final ByteBuffer dstU,
            final int dstStrideU,
            final ByteBuffer dstV,
            final int dstStrideV,
            final int width,
            final int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int pixel = y * srcStride + x * 4;
                final int r = src.get(pixel) & 0xff;
                final int g = src.get(pixel + 1) & 0xff;
                final int b = src.get(pixel + 2) & 0xff;
                dstY.put(y * dstStrideY + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int r = 0;
                int g = 0;
                int b = 0;
                int count = 0;
                for (int dy = 0; dy < 2 && y + dy < height; dy++) {
                    for (int dx = 0; dx < 2 && x + dx < width; dx++) {
                        final int pixel = (y + dy) * srcStride + (x + dx) * 4;
                        r += src.get(pixel) & 0xff;
                        g += src.get(pixel + 1) & 0xff;
                        b += src.get(pixel + 2) & 0xff;
                        count++;
                    }
                }
                r /= count;
                g /= count;
                b /= count;
                dstU.put((y / 2) * dstStrideU + x / 2, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dstV.put((y / 2) * dstStrideV + x / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }
}
