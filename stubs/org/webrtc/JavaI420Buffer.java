/*
 * Stand-in for WebRTC's JavaI420Buffer: an I420 buffer whose Y, U and V planes are slices of one
 * direct ByteBuffer. Chroma planes are half size, rounded up. The buffer starts with one reference.
 */
package org.webrtc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reaching zero references frees nothing and runs no callback, unlike the real class, whose
 * allocate frees its native memory at that point. A released buffer here stays readable, and a
 * release below zero throws, as in the real class.
 */
public final class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideUV;
    private final AtomicInteger references = new AtomicInteger(1);

    private JavaI420Buffer(
            final int width,
            final int height,
            final ByteBuffer dataY,
            final ByteBuffer dataU,
            final ByteBuffer dataV,
            final int strideY,
            final int strideUV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideUV = strideUV;
    }

    public static JavaI420Buffer allocate(final int width, final int height) {
        final int chromaWidth = (width + 1) / 2;
        final int chromaHeight = (height + 1) / 2;
        final int sizeY = width * height;
        final int sizeUV = chromaWidth * chromaHeight;
        final ByteBuffer all = ByteBuffer.allocateDirect(sizeY + 2 * sizeUV);
        return new JavaI420Buffer(
                width,
                height,
                slice(all, 0, sizeY),
                slice(all, sizeY, sizeUV),
                slice(all, sizeY + sizeUV, sizeUV),
                width,
                chromaWidth);
    }

    private static ByteBuffer slice(final ByteBuffer all, final int offset, final int size) {
        final ByteBuffer copy = all.duplicate();
        ((Buffer) copy).position(offset);
        ((Buffer) copy).limit(offset + size);
        return copy.slice();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Each call returns a fresh view positioned at the plane's start, as the real class does.
     */
    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        references.incrementAndGet();
    }

    @Override
    public void release() {
        if (references.decrementAndGet() < 0) throw new IllegalStateException("Buffer released too often");
    }
}
