/*
 * Session id, expirationTime and the publish and subscribe topic names, all read by
 * CreateSessionsRequest from sessionRsp and its mqttTopic object.
 */
package ai.cyvato.duix.sdk.cloud.bean;

public class SessionConfig {
    public String sessionId;
    public int expirationTime;
    public String topicPub;
    public String topicSub;

    @Override
    public String toString() {
        return "SessionConfig{" +
                "sessionId='" + sessionId + '\'' +
                ", expirationTime=" + expirationTime +
                ", topicPub='" + topicPub + '\'' +
                ", topicSub='" + topicSub + '\'' +
                '}';
    }
}
