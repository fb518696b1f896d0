/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 * It still does the signalling work it can: the answer is computed from the offer's media
 * sections, one loopback host candidate is gathered per section once the local description is
 * set, a remote video track comes from the offer's video section, and ICE goes CHECKING then
 * CONNECTED once both descriptions and a usable remote candidate are in (FAILED when a remote
 * candidate is not usable). No media flows; the stand-in microphone starts recording when the
 * connection is up and an audio track was added.
 */
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each signalling call on its own single thread and reports to the SdpObserver later, as the
 * real class does, but it plays only the answering side: setRemoteDescription takes only an offer
 * and setLocalDescription only an answer, while the real class also takes an answer after a local
 * offer.
 */
public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum AdapterType {
        UNKNOWN, ETHERNET, WIFI, CELLULAR, VPN, LOOPBACK, ADAPTER_TYPE_ANY
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** One m= section of the remote offer. */
    private static class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        final List<String> lines = new ArrayList<>();
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "signaling_thread"));
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private List<Section> remoteSections;
    private SessionDescription localDescription;
    private boolean remoteCandidate;
    private DatagramSocket socket;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (localTracks) {
            localTracks.add(track);
        }
        return new RtpSender(track);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            List<Section> sections = parse(sdp.description);
            if (sdp.type != SessionDescription.Type.OFFER || sections.isEmpty()) {
                sdpObserver.onSetFailure("SetRemoteDescription failed: no media sections in the offer");
                return;
            }
            remoteSections = sections;
            sdpObserver.onSetSuccess();
            for (Section section : sections) {
                if (section.kind.equals("video") && (section.direction.equals("sendonly") || section.direction.equals("sendrecv"))) {
                    VideoTrack track = new VideoTrack(section.mid);
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{new MediaStream()});
                }
            }
            checkConnection();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remoteSections == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            if (remoteSections == null || sdp.type != SessionDescription.Type.ANSWER) {
                sdpObserver.onSetFailure("SetLocalDescription failed: no answer to a remote offer");
                return;
            }
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (java.io.IOException e) {
                sdpObserver.onSetFailure("SetLocalDescription failed: " + e.getMessage());
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            for (int i = 0; i < remoteSections.size(); i++) {
                String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0";
                observer.onIceCandidate(new IceCandidate(remoteSections.get(i).mid, i, candidate, "", AdapterType.LOOPBACK));
            }
            checkConnection();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        signalingThread.execute(() -> {
            if (iceState == IceConnectionState.CLOSED) return;
            if (!usable(candidate)) {
                setState(IceConnectionState.FAILED);
                return;
            }
            remoteCandidate = true;
            checkConnection();
        });
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void dispose() {
        signalingThread.execute(() -> {
            if (socket != null) socket.close();
            setState(IceConnectionState.CLOSED);
        });
        signalingThread.shutdown();
    }

    private boolean usable(IceCandidate candidate) {
        String[] parts = candidate.sdp == null ? new String[0] : candidate.sdp.replaceFirst("^a=", "").trim().split("\\s+");
        if (parts.length < 8 || !parts[0].startsWith("candidate:") || !parts[6].equals("typ")) return false;
        if (!parts[2].equalsIgnoreCase("udp") && !parts[2].equalsIgnoreCase("tcp")) return false;
        if (!parts[4].matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) return false;
        int port;
        try {
            port = Integer.parseInt(parts[5]);
        } catch (NumberFormatException e) {
            return false;
        }
        return port >= 1 && port <= 65535
                && (remoteSections == null || candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size());
    }

    private void checkConnection() {
        if (remoteSections == null || localDescription == null || !remoteCandidate || iceState != IceConnectionState.NEW) return;
        setState(IceConnectionState.CHECKING);
        setState(IceConnectionState.CONNECTED);
        boolean sendsAudio;
        synchronized (localTracks) {
            sendsAudio = localTracks.stream().anyMatch(t -> t.kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND));
        }
        if (sendsAudio && factory.audioDeviceModule instanceof JavaAudioDeviceModule) {
            ((JavaAudioDeviceModule) factory.audioDeviceModule).startRecording();
        }
    }

    private void setState(IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section();
                current.kind = line.substring(2).split(" ")[0];
                current.mid = String.valueOf(sections.size());
                current.lines.add(line);
                sections.add(current);
            } else if (current != null) {
                if (line.startsWith("a=mid:")) {
                    current.mid = line.substring(6);
                } else if (Arrays.asList("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive").contains(line)) {
                    current.direction = line.substring(2);
                } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-mux")) {
                    current.lines.add(line);
                }
            }
        }
        return sections;
    }

    private String answer() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(Math.abs(PeerConnectionFactory.randomId().hashCode())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=group:BUNDLE");
        for (Section section : remoteSections) {
            sdp.append(' ').append(section.mid);
        }
        sdp.append("\r\n");
        String ufrag = PeerConnectionFactory.randomId().substring(0, 4);
        String pwd = PeerConnectionFactory.randomId().substring(0, 24);
        for (Section section : remoteSections) {
            boolean localSends;
            synchronized (localTracks) {
                localSends = localTracks.stream().anyMatch(t -> t.kind().equals(section.kind) && t.enabled());
            }
            boolean remoteSends = section.direction.equals("sendrecv") || section.direction.equals("sendonly");
            boolean remoteReceives = section.direction.equals("sendrecv") || section.direction.equals("recvonly");
            String direction = localSends && remoteReceives ? (remoteSends ? "sendrecv" : "sendonly")
                    : remoteSends ? "recvonly" : "inactive";
            // Unlike a real answer, this one carries no a=fingerprint line and chooses no codec:
            // every rtpmap, fmtp and rtcp-mux line of the offered section is echoed back.
            sdp.append(section.lines.get(0)).append("\r\nc=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=setup:active\r\na=mid:").append(section.mid).append("\r\na=").append(direction).append("\r\n");
            for (String line : section.lines.subList(1, section.lines.size())) {
                sdp.append(line).append("\r\n");
            }
        }
        return sdp.toString();
    }
}
