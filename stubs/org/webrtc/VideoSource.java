/*
 * Stand-in for WebRTC's VideoSource. The real source hands frames to native tracks; this one hands
 * every frame its capturer observer receives to the sinks of the VideoTracks made from it, at its
 * captured size: adaptOutputFormat does nothing, since the stand-in does no scaling.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    public static class AspectRatio {
        public final int width;
        public final int height;

        public AspectRatio(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer =
            new CapturerObserver() {
                @Override
                public void onCapturerStarted(final boolean success) {}

                @Override
                public void onCapturerStopped() {}

                @Override
                public void onFrameCaptured(final VideoFrame frame) {
                    if (disposed) return;
                    for (final VideoSink sink : sinks) sink.onFrame(frame);
                }
            };
    private volatile boolean disposed;

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void adaptOutputFormat(
            final AspectRatio targetLandscapeAspectRatio,
            final Integer maxLandscapePixelCount,
            final AspectRatio targetPortraitAspectRatio,
            final Integer maxPortraitPixelCount,
            final Integer maxFps) {
        // Accepted and not applied: the stand-in passes frames on at their captured size and rate.
    }

    void addSink(final VideoSink sink) {
        sinks.add(sink);
    }

    void removeSink(final VideoSink sink) {
        sinks.remove(sink);
    }

    public void dispose() {
        disposed = true;
        sinks.clear();
    }
}
