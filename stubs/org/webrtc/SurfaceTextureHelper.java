/*
 * Stand-in for WebRTC's SurfaceTextureHelper: owns a handler thread and a SurfaceTexture that
 * decoders and cameras draw into. The real helper copies each drawn texture through OpenGL; the
 * stand-in has no GL, so for each frame the texture reports it hands the listening sink a frame of
 * the set texture size whose planes it cannot fill from the texture (left zero).
 */
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final SurfaceTexture surfaceTexture;
    private volatile VideoSink listener;
    private volatile int textureWidth;
    private volatile int textureHeight;
    private boolean disposed;

    private SurfaceTextureHelper(final String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        surfaceTexture = new SurfaceTexture(false);
        surfaceTexture.setOnFrameAvailableListener(texture -> deliver(), handler);
    }

    /**
     * Returns null when the helper cannot be set up, as the real one does when EGL fails.
     */
    public static SurfaceTextureHelper create(final String threadName, final EglBase.Context sharedContext) {
        try {
            return new SurfaceTextureHelper(threadName);
        } catch (final RuntimeException e) {
            return null;
        }
    }

    private void deliver() {
        final VideoSink sink = listener;
        if (sink == null || textureWidth <= 0 || textureHeight <= 0) return;
        final VideoFrame frame =
                new VideoFrame(JavaI420Buffer.allocate(textureWidth, textureHeight), 0, System.nanoTime());
        try {
            sink.onFrame(frame);
        } finally {
            frame.release();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setTextureSize(final int width, final int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture size must be positive");
        textureWidth = width;
        textureHeight = height;
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void startListening(final VideoSink listener) {
        if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
        this.listener = listener;
    }

    public void stopListening() {
        listener = null;
    }

    public synchronized void dispose() {
        if (disposed) return;
        disposed = true;
        listener = null;
        surfaceTexture.release();
        thread.quitSafely();
    }
}
