/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 * The stand-in device has two cameras, named as Android names them: one back, one front.
 */
package org.webrtc;

public class Camera1Enumerator {
    static final String[] DEVICES = {"Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return DEVICES.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    public boolean isBackFacing(String deviceName) {
        return deviceName.contains("Facing back");
    }

    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new CameraVideoCapturer(deviceName);
    }
}
