/*
 * Stand-in for WebRTC's VideoSink: anything that takes frames, such as a renderer added to a track
 * or a texture helper's listener.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
