/*
 * Events of the IM link: connected (and subscribed), connect failed, link lost, and each
 * message that arrives on the session's subscribe topic.
 */
package ai.cyvato.duix.sdk.cloud.im;

public interface IMCallback {

    void onConnectComplete();

    void onConnectFail(String msg);

    void onConnectLost(String msg);

    void onMessage(String topic, String message);
}
