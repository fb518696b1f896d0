/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
