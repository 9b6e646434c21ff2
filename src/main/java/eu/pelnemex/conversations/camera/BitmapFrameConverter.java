/*
 * Converts ARGB_8888 bitmaps into WebRTC I420 frame buffers. It keeps one direct RGBA staging
 * buffer across calls and only reallocates it when a larger bitmap arrives.
 */
package eu.pelnemex.conversations.camera;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

final class BitmapFrameConverter {
    private ByteBuffer rgba;

    VideoFrame.I420Buffer convert(final Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Expected ARGB_8888 camera bitmap");
        }
        // Row bytes include any row padding. For example, a 640x480 bitmap gives 2560 bytes per
        // row and 1,228,800 bytes in all, and the same row size is passed as the source stride
        // below.
        final int bytes = bitmap.getRowBytes() * bitmap.getHeight();
        if (rgba == null || rgba.capacity() < bytes) {
            rgba = ByteBuffer.allocateDirect(bytes);
        }
        ((Buffer) rgba).clear();
        bitmap.copyPixelsToBuffer(rgba);
        ((Buffer) rgba).rewind();
        final var converted = JavaI420Buffer.allocate(bitmap.getWidth(), bitmap.getHeight());
        try {
            // libyuv's ABGR name means R,G,B,A byte order in memory, which is how ARGB_8888 pixels
            // come out of copyPixelsToBuffer.
            YuvHelper.ABGRToI420(
                    rgba,
                    bitmap.getRowBytes(),
                    converted.getDataY(),
                    converted.getStrideY(),
                    converted.getDataU(),
                    converted.getStrideU(),
                    converted.getDataV(),
                    converted.getStrideV(),
                    bitmap.getWidth(),
                    bitmap.getHeight());
            return converted;
        } catch (RuntimeException | Error e) {
            // On success the caller owns the returned buffer; on failure it is released here so it
            // does not leak.
            converted.release();
            throw e;
        }
    }
}
