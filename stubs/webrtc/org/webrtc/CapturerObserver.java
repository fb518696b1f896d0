/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
