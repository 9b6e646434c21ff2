/*
 * Stand-in for WebRTC's SurfaceViewRenderer: a SurfaceView (usable in layout XML) that draws the
 * frames of the tracks it is added to. The real one renders with OpenGL; the stand-in converts
 * each I420 frame to an ARGB bitmap and draws it on the holder's canvas, rotated, scaled by the
 * scaling type and optionally mirrored, whenever the surface is valid.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * Frames are converted and drawn on whichever thread delivers them, with the lock held, instead of
 * being handed to a separate render thread as in the real renderer.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Object lock = new Object();
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private volatile boolean mirror;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(final Context context) {
        super(context);
    }

    public SurfaceViewRenderer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calling init again only resets the state here, while the real renderer throws because it is
     * already initialized.
     */
    public void init(final EglBase.Context sharedContext, final RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            events = rendererEvents;
            initialized = true;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    public void setScalingType(final RendererCommon.ScalingType scalingType) {
        synchronized (lock) {
            this.scalingType = scalingType;
        }
    }

    public void setMirror(final boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
            events = null;
        }
    }

    @Override
    public void onFrame(final VideoFrame frame) {
        synchronized (lock) {
            if (!initialized) return;
            final VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            try {
                final int width = i420.getWidth();
                final int height = i420.getHeight();
                if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
                    frameWidth = width;
                    frameHeight = height;
                    frameRotation = frame.getRotation();
                    if (events != null) events.onFrameResolutionChanged(width, height, frameRotation);
                }
                // The holder has no surface before the view is laid out or after it is gone.
                final android.view.Surface surface = getHolder().getSurface();
                if (surface == null || !surface.isValid()) return;
                final Canvas canvas = getHolder().lockCanvas();
                if (canvas == null) return;
                try {
                    draw(canvas, toBitmap(i420), frame.getRotation());
                } finally {
                    getHolder().unlockCanvasAndPost(canvas);
                }
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    if (events != null) events.onFirstFrameRendered();
                }
            } finally {
                i420.release();
            }
        }
    }

    private void draw(final Canvas canvas, final Bitmap bitmap, final int rotation) {
        final boolean sideways = rotation % 180 != 0;
        final float shownWidth = sideways ? bitmap.getHeight() : bitmap.getWidth();
        final float shownHeight = sideways ? bitmap.getWidth() : bitmap.getHeight();
        final float fit = Math.min(canvas.getWidth() / shownWidth, canvas.getHeight() / shownHeight);
        final float fill = Math.max(canvas.getWidth() / shownWidth, canvas.getHeight() / shownHeight);
        final float scale =
                switch (scalingType) {
                    case SCALE_ASPECT_FIT -> fit;
                    case SCALE_ASPECT_FILL -> fill;
                    // Balanced uses the mean of the fit and fill scales, while the real renderer
                    // keeps a fixed minimum fraction of the frame visible.
                    case SCALE_ASPECT_BALANCED -> (fit + fill) / 2;
                };
        final Matrix matrix = new Matrix();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(mirror ? -scale : scale, scale);
        matrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, null);
        bitmap.recycle();
    }

    /**
     * BT.601 limited-range YUV to RGB, the inverse of the conversion YuvHelper performs.
     */
    private static Bitmap toBitmap(final VideoFrame.I420Buffer i420) {
        final int width = i420.getWidth();
        final int height = i420.getHeight();
        final int[] pixels = new int[width * height];
        final ByteBuffer planeY = i420.getDataY();
        final ByteBuffer planeU = i420.getDataU();
        final ByteBuffer planeV = i420.getDataV();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int c = (planeY.get(y * i420.getStrideY() + x) & 0xff) - 16;
                final int d = (planeU.get(y / 2 * i420.getStrideU() + x / 2) & 0xff) - 128;
                final int e = (planeV.get(y / 2 * i420.getStrideV() + x / 2) & 0xff) - 128;
                final int r = clamp((298 * c + 409 * e + 128) >> 8);
                final int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                final int b = clamp((298 * c + 516 * d + 128) >> 8);
                pixels[y * width + x] = Color.rgb(r, g, b);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(final int value) {
        return Math.max(0, Math.min(255, value));
    }
}
