/*
 * The IM link on MQTT (Eclipse Paho): logs in to the session's broker with the session's user
 * name and password, subscribes the session's topicSub and hands each message on, and publishes
 * what is sent to topicPub. Connect success, connect failure and a lost link go to the callback.
 */
package ai.cyvato.duix.sdk.cloud.im;

import ai.cyvato.duix.sdk.cloud.bean.DUIXConfig;
import ai.cyvato.duix.sdk.cloud.bean.SessionConfig;
import ai.cyvato.duix.sdk.cloud.util.Logger;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Makes a new MqttAsyncClient on each connect call. connect reports completion only after
 * subscribe succeeds, and Paho calls the callbacks below on its own threads.
 */
public class MQTTClient implements IMClient {

    /**
     * Both the subscription and each publish use QoS 1, which is at-least-once delivery, so the
     * same message can arrive twice.
     */
    private static final int QOS = 1;

    private final Context mContext;
    private final DUIXConfig duixConfig;
    private final String clientId;
    private final IMCallback callback;
    private MqttAsyncClient client;
    /**
     * Kept from connect so that subscribe and sendMessage can use its topicSub and topicPub. It is
     * null until connect is first called.
     */
    private SessionConfig sessionConfig;

    public MQTTClient(Context context, DUIXConfig duixConfig, String clientId, IMCallback callback) {
        this.mContext = context;
        this.duixConfig = duixConfig;
        this.clientId = clientId;
        this.callback = callback;
    }

    @Override
    public void connect(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
        try {
            // The broker URI comes from the shared DUIXConfig, not from the session.
            // MemoryPersistence holds in-flight QoS 1 state in memory only.
            client = new MqttAsyncClient(duixConfig.mqttConfig.broker, clientId, new MemoryPersistence());
            // The callback is set before connecting so that a message or a lost link right after
            // the connect is not missed.
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    // cause can be null; String.valueOf then gives "null" instead of throwing.
                    callback.onConnectLost(String.valueOf(cause));
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    callback.onMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(duixConfig.mqttConfig.userName);
            // With a null password the option stays unset, so the broker receives a user name
            // only.
            if (duixConfig.mqttConfig.password != null) {
                options.setPassword(duixConfig.mqttConfig.password.toCharArray());
            }
            // With a clean session and no automatic reconnect, a lost link stays down until
            // connect is called again. The broker keeps no subscription for this client, which is
            // why each successful connect subscribes again.
            options.setCleanSession(true);
            options.setAutomaticReconnect(false);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    subscribe();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    callback.onConnectFail(String.valueOf(exception));
                }
            });
        } catch (Exception e) {
            // Errors thrown at once, such as an invalid broker URI, go to the same onConnectFail
            // as asynchronous failures.
            callback.onConnectFail(String.valueOf(e));
        }
    }

    /**
     * The link counts as complete once the session's topic is subscribed, so no reply to a
     * message sent from onConnectComplete can be missed.
     */
    private void subscribe() {
        try {
            client.subscribe(sessionConfig.topicSub, QOS, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    callback.onConnectComplete();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    callback.onConnectFail(String.valueOf(exception));
                }
            });
        } catch (Exception e) {
            callback.onConnectFail(String.valueOf(e));
        }
    }

    @Override
    public boolean isConnected() {
        // client is null before the first connect, so the result is false then.
        return client != null && client.isConnected();
    }

    @Override
    public void sendMessage(String message) {
        // Messages sent before the link is up, or after it drops, are logged and discarded, not
        // queued.
        if (!isConnected()) {
            Logger.w("MQTTClient not connected, message dropped");
            return;
        }
        try {
            // retained is false, so the broker keeps no copy for clients that subscribe later.
            client.publish(sessionConfig.topicPub, message.getBytes(StandardCharsets.UTF_8), QOS, false);
        } catch (Exception e) {
            Logger.e("MQTTClient publish error: " + e);
        }
    }

    /**
     * Disconnects after what was already sent is delivered (up to a second), then frees the
     * client.
     */
    @Override
    public void release() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                // waitForCompletion(2000) caps how long release blocks on the disconnect at 2 s.
                client.disconnect(1000).waitForCompletion(2000);
            }
        } catch (Exception e) {
            Logger.w("MQTTClient disconnect error: " + e);
        }
        try {
            // close(true) forces the close even when the disconnect above failed or was skipped.
            client.close(true);
        } catch (Exception e) {
            Logger.w("MQTTClient close error: " + e);
        }
    }
}
