/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 * EGL is a device's; this stand-in context only carries identity.
 */
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }
}
