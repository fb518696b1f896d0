/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 * No constraint is read by the stand-in.
 */
package org.webrtc;

public class MediaConstraints {
}
