/*
 * Decodes LookCam H.264 or HEVC frames with MediaCodec straight into an output surface. The codec
 * is (re)built on the first key frame and whenever the codec type or picture size changes, and the
 * new size is reported to the listener; frames before such a key frame cannot be decoded and are
 * dropped. accept queues one frame and drain renders every finished picture to the surface. Both
 * run on the one session thread.
 */
package eu.pelnemex.conversations.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.io.UncheckedIOException;

final class LookCamDecoder implements AutoCloseable {
    interface SizeListener {
        void onSize(int width, int height);
    }

    private final Surface surface;
    private final SizeListener listener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private boolean hevc;
    private int width;
    private int height;

    LookCamDecoder(final Surface surface, final SizeListener listener) {
        this.surface = surface;
        this.listener = listener;
    }

    void accept(final LookCamProtocol.Video video) {
        final boolean changed =
                codec == null || video.hevc() != hevc || video.width() != width || video.height() != height;
        if (changed) {
            // A new stream can only start from a key frame.
            if (!video.keyFrame()) return;
            configure(video);
        }
        // Waits up to 10 ms for an input buffer; a frame that finds none is dropped.
        final int index = codec.dequeueInputBuffer(10_000);
        if (index < 0) return;
        final var input = codec.getInputBuffer(index);
        input.clear();
        input.put(video.data());
        codec.queueInputBuffer(
                index,
                0,
                video.data().length,
                System.nanoTime() / 1000,
                video.keyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private void configure(final LookCamProtocol.Video video) {
        release();
        final String mime =
                video.hevc() ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        codec.configure(MediaFormat.createVideoFormat(mime, video.width(), video.height()), surface, null, 0);
        codec.start();
        hevc = video.hevc();
        width = video.width();
        height = video.height();
        listener.onSize(width, height);
    }

    /**
     * Renders every decoded picture that is ready without waiting for more.
     */
    void drain() {
        if (codec == null) return;
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index >= 0) codec.releaseOutputBuffer(index, true);
        }
    }

    private void release() {
        if (codec == null) return;
        try {
            codec.stop();
        } finally {
            codec.release();
            codec = null;
        }
    }

    @Override
    public void close() {
        release();
    }
}
