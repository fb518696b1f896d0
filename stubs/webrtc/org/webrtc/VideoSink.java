/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
