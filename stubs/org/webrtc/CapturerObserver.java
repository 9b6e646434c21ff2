/*
 * Stand-in for WebRTC's CapturerObserver (the native engine does not load under the host JVM):
 * the interface a capturer reports start, stop and captured frames to.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
