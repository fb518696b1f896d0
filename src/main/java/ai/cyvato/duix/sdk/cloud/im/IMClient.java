/*
 * The IM link that carries the session's signaling: connect to the session's topics, send a
 * message to the server, release the link.
 */
package ai.cyvato.duix.sdk.cloud.im;

import ai.cyvato.duix.sdk.cloud.bean.SessionConfig;

public interface IMClient {

    void connect(SessionConfig sessionConfig);

    boolean isConnected();

    void sendMessage(String message);

    void release();
}
