/*
 * Stand-in for WebRTC's RendererCommon: the scaling types and renderer event callbacks used by
 * SurfaceViewRenderer.
 */
package org.webrtc;

public final class RendererCommon {
    private RendererCommon() {}

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
