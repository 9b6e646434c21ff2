/*
 * Stand-in for WebRTC's VideoTrack: passes each frame of its VideoSource on to the sinks added to
 * it, such as a SurfaceViewRenderer.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drops its id and lacks the real track's id() and setEnabled, so every frame reaches every sink.
 */
public class VideoTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final VideoSink relay = this::deliver;
    private volatile boolean disposed;

    VideoTrack(final String id, final VideoSource source) {
        this.source = source;
        source.addSink(relay);
    }

    private void deliver(final VideoFrame frame) {
        for (final VideoSink sink : sinks) sink.onFrame(frame);
    }

    public void addSink(final VideoSink sink) {
        if (disposed) throw new IllegalStateException("VideoTrack has been disposed.");
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(final VideoSink sink) {
        sinks.remove(sink);
    }

    public void dispose() {
        disposed = true;
        sinks.clear();
        source.removeSink(relay);
    }
}
