/*
 * The WebRTC side of a session: a peer connection factory with a Java audio device module
 * recording from the given audio source, a peer connection configured with the session's ICE
 * servers, a local microphone track and a camera track (front or back). The server's offer becomes
 * the remote description, the answer is created and reported, and local candidates, ICE state
 * changes and the remote video track go to the callback.
 */
package ai.cyvato.duix.sdk.cloud.rtc;

import ai.cyvato.duix.sdk.cloud.bean.DUIXBean;
import ai.cyvato.duix.sdk.cloud.bean.DUIXConfig;
import ai.cyvato.duix.sdk.cloud.util.Logger;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The constructor builds every WebRTC object and release tears them down. In between, the offer
 * and answer go through createAnswer and setLocalDescription, and candidates go through
 * addIceCandidate.
 */
public class RtcEngine {

    /**
     * Both local tracks are added under this one stream id.
     */
    private static final String STREAM_ID = "ARDAMS";
    /**
     * The capture size and rate are passed to startCapture each time the camera opens: 640x480 at
     * 30 fps.
     */
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;
    private static final int VIDEO_FPS = 30;

    /**
     * The engine passes WebRTC's events on as they come. Those from the peer connection observer
     * run on WebRTC's own threads.
     */
    public interface RTCCallback {
        void onAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data);

        void onSetFailure(String message);

        void onCreateFailure(String message);

        void onCreateSuccess(SessionDescription sessionDescription);

        void onIceConnectionChange(PeerConnection.IceConnectionState newState);

        void onIceCandidate(IceCandidate iceCandidate);

        void onVideoTrack(VideoTrack remoteVideoTrack);

        void onCameraTrack(VideoTrack localVideoTrack);
    }

    private final RTCCallback callback;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final PeerConnectionFactory factory;
    private final PeerConnection peerConnection;
    private final AudioSource audioSource;
    private final AudioTrack audioTrack;
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final VideoSource videoSource;
    private final VideoTrack localVideoTrack;
    private final CameraVideoCapturer capturer;
    /**
     * The facing the capturer is currently on. backFacing compares against it so that repeating
     * the same value causes no switch.
     */
    private boolean isBackFacing;
    /**
     * Ensures startCapture and stopCapture are each called only on a real change. It is read and
     * written only inside the synchronized camera methods.
     */
    private boolean cameraOpen;
    /**
     * volatile because it is written on the ICE observer's thread and read through isConnected
     * from any thread.
     */
    private volatile boolean connected;

    public RtcEngine(Context context, EglBase.Context eglBaseContext, DUIXBean duixBean, boolean isBackFacing,
                     boolean isMicrophoneMute, int audioSource, RTCCallback callback) {
        this.callback = callback;
        this.isBackFacing = isBackFacing;
        // PeerConnectionFactory has to be initialized before the audio module and the factory
        // below are built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        // The audio module records from the given audioSource, a MediaRecorder.AudioSource value,
        // and passes each recorded buffer on as onAudioSamples.
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setAudioSource(audioSource)
                .setSamplesReadyCallback(samples -> callback.onAudioSamples(samples.getAudioFormat(),
                        samples.getChannelCount(), samples.getSampleRate(), samples.getData()))
                .createAudioDeviceModule();
        // The starting mute state is set on the module right after it is built, before any track
        // exists.
        audioDeviceModule.setMicrophoneMute(isMicrophoneMute);
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory();

        // Each configured ICE server becomes one IceServer. username and credential are set only
        // when present, so an entry can carry neither.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (DUIXConfig.RTCConfig.ICEServer server : duixBean.duixConfig.rtcConfig.iceServers) {
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(server.urls);
            if (server.username != null) builder.setUsername(server.username);
            if (server.credential != null) builder.setPassword(server.credential);
            iceServers.add(builder.createIceServer());
        }
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), new PeerConnection.Observer() {
            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                // connected is true only in CONNECTED or COMPLETED; any other state, DISCONNECTED
                // included, sets it false before the callback sees the state.
                connected = newState == PeerConnection.IceConnectionState.CONNECTED
                        || newState == PeerConnection.IceConnectionState.COMPLETED;
                callback.onIceConnectionChange(newState);
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                callback.onIceCandidate(candidate);
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                // Only video tracks are passed on; any other remote track gets no callback.
                if (receiver.track() instanceof VideoTrack) {
                    callback.onVideoTrack((VideoTrack) receiver.track());
                }
            }
        });
        // A null peer connection is only logged. Every later use checks for null, so the tracks
        // are still built but nothing is negotiated.
        if (peerConnection == null) {
            Logger.e("createPeerConnection failed");
        }

        this.audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("ARDAMSa0", this.audioSource);
        if (peerConnection != null) peerConnection.addTrack(audioTrack, Collections.singletonList(STREAM_ID));

        // Camera1Enumerator(false) captures into byte buffers rather than textures. The first
        // device with the wanted facing is used; if none exists, device stays null and no capturer
        // is made.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String device = null;
        for (String name : enumerator.getDeviceNames()) {
            if (isBackFacing ? enumerator.isBackFacing(name) : enumerator.isFrontFacing(name)) {
                device = name;
                break;
            }
        }
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);
        videoSource = factory.createVideoSource(false);
        localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        // Without a capturer the video track is still created, added and reported, but it carries
        // no frames.
        capturer = device == null ? null : enumerator.createCapturer(device, null);
        if (capturer != null) {
            capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            // Capture starts right after initialize, so the camera is already open when the
            // constructor returns.
            openCamera();
        }
        if (peerConnection != null) peerConnection.addTrack(localVideoTrack, Collections.singletonList(STREAM_ID));
        // onCameraTrack fires from inside the constructor, before the caller holds a reference to
        // the engine.
        callback.onCameraTrack(localVideoTrack);
    }

    /**
     * One observer serves setRemoteDescription, createAnswer and setLocalDescription. Successful
     * sets are ignored, and a failed set from any of them goes to onSetFailure.
     */
    private final SdpObserver answerObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            callback.onCreateSuccess(sessionDescription);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String message) {
            callback.onCreateFailure(message);
        }

        @Override
        public void onSetFailure(String message) {
            callback.onSetFailure(message);
        }
    };

    public void createAnswer(SessionDescription offer) {
        if (peerConnection == null) return;
        // The remote description is set and the answer created back to back, and the peer
        // connection runs them in that order, so the answer matches this offer. The answer arrives
        // through onCreateSuccess, and setLocalDescription is the way to apply it.
        peerConnection.setRemoteDescription(answerObserver, offer);
        peerConnection.createAnswer(answerObserver, new MediaConstraints());
    }

    public void setLocalDescription(SessionDescription sessionDescription) {
        if (peerConnection != null) peerConnection.setLocalDescription(answerObserver, sessionDescription);
    }

    public void addIceCandidate(IceCandidate iceCandidate) {
        // Without a peer connection, candidates are dropped.
        if (peerConnection != null) peerConnection.addIceCandidate(iceCandidate);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * switchCamera(null) moves to the next camera rather than to a named one. That is why it runs
     * only when the requested facing differs from the stored one: two calls with the same value
     * switch once.
     */
    public synchronized void backFacing(boolean isBackFacing) {
        if (capturer != null && this.isBackFacing != isBackFacing) {
            this.isBackFacing = isBackFacing;
            capturer.switchCamera(null);
        }
    }

    public synchronized void openCamera() {
        // A repeated call while the camera is open does nothing, so capture is never started
        // twice.
        if (capturer != null && !cameraOpen) {
            capturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
            cameraOpen = true;
        }
    }

    public synchronized void closeCamera() {
        if (capturer != null && cameraOpen) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                // If the thread is interrupted while stopping, its interrupt flag is restored and
                // the camera is still marked closed.
                Thread.currentThread().interrupt();
            }
            cameraOpen = false;
        }
    }

    public VideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public void setMicrophoneMute(boolean mute) {
        audioDeviceModule.setMicrophoneMute(mute);
    }

    public void setSpeakerMute(boolean mute) {
        audioDeviceModule.setSpeakerMute(mute);
    }

    /**
     * Capture stops before the capturer is disposed, the peer connection goes before the tracks
     * and sources it used, and the factory goes before the audio module it was built with.
     */
    public void release() {
        closeCamera();
        connected = false;
        if (capturer != null) capturer.dispose();
        if (peerConnection != null) peerConnection.dispose();
        localVideoTrack.dispose();
        videoSource.dispose();
        surfaceTextureHelper.dispose();
        audioTrack.dispose();
        factory.dispose();
        audioDeviceModule.release();
    }
}
