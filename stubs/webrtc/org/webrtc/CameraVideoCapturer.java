/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 * The stand-in camera: while capturing, it hands a frame of the asked size to its observer at
 * the asked rate.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CameraVideoCapturer {

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private String deviceName;
    private CapturerObserver observer;
    private ScheduledExecutorService thread;
    private ScheduledFuture<?> capture;

    CameraVideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, helper.threadName));
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        if (capture != null) return;
        observer.onCapturerStarted(true);
        capture = thread.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame(width, height, System.nanoTime())),
                0, 1000 / framerate, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopCapture() throws InterruptedException {
        if (capture == null) return;
        capture.cancel(false);
        capture = null;
        observer.onCapturerStopped();
    }

    public synchronized void switchCamera(CameraSwitchHandler handler) {
        String[] devices = Camera1Enumerator.DEVICES;
        deviceName = deviceName.equals(devices[0]) ? devices[1] : devices[0];
        if (handler != null) {
            handler.onCameraSwitchDone(deviceName.contains("Facing front"));
        }
    }

    public void dispose() {
        if (thread != null) thread.shutdownNow();
    }
}
