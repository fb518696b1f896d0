/*
 * Stand-in for the cloud's avatar renderer (part of StandInCloud): no avatar is drawn and no media
 * flows. On each open session's topics it does the signalling and answers the requests:
 * MakeNewSession -> SessionSdp offer (audio + video) and SessionCandidate (a loopback UDP port);
 * AnswerSession and AddSessionCandidate -> SessionState Ready then Show once both are in;
 * speakText -> tts and speak states with the text, askText -> asr states then speak states with it,
 * speakAudio -> speak states once the audio URL could be fetched, breakCurVoice -> the stop states,
 * changeActionLabel -> SessionState actionChanged naming the label, DestroySession -> Destroy;
 * anything it cannot serve -> an "error" object.
 */
package standin.cloud;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class RendererPeer {

    private static class Session {
        final String id;
        final String topicSub;
        DatagramSocket socket;
        String answer;
        boolean candidate;
        boolean shown;

        Session(String id, String topicSub) {
            this.id = id;
            this.topicSub = topicSub;
        }
    }

    private final MqttAsyncClient client;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "renderer"));
    /** topicPub -> session. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Every message the renderer received, in arrival order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    RendererPeer(String brokerUrl, String userName, String password) throws Exception {
        client = new MqttAsyncClient(brokerUrl, "renderer-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userName);
        options.setPassword(password.toCharArray());
        client.connect(options).waitForCompletion(10000);
    }

    String clientId() {
        return client.getClientId();
    }

    void openSession(String sessionId, String topicPub, String topicSub) throws Exception {
        sessions.put(topicPub, new Session(sessionId, topicSub));
        client.subscribe(topicPub, 1, (topic, message) -> {
            String text = new String(message.getPayload(), StandardCharsets.UTF_8);
            submit(() -> handle(sessions.get(topic), text));
        }).waitForCompletion(10000);
    }

    /** Ends the session from the renderer's side, as a timeout or a kick would. */
    public void destroySession(String sessionId, String cause) {
        for (Session session : sessions.values()) {
            if (session.id.equals(sessionId)) {
                submit(() -> state(session, new JSONObject().put("state", "Destroy").put("cause", cause)));
            }
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private void submit(Task task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void handle(Session session, String text) throws Exception {
        JSONObject message = new JSONObject(text);
        received.add(message);
        JSONObject params = message.optJSONObject("params");
        String method = message.optString("method");
        if (session == null || params == null || !session.id.equals(params.optString("sessionId"))) {
            error(session, "40004", "unknown session for " + method);
            return;
        }
        switch (method) {
            case "MakeNewSession":
                offer(session);
                break;
            case "AnswerSession":
                JSONObject sdp = params.optJSONObject("sdp");
                if (sdp == null || !"answer".equals(sdp.optString("type")) || sections(sdp.optString("sdp")) != 2) {
                    error(session, "40010", "the answer does not match the offer's two media sections");
                    return;
                }
                session.answer = sdp.getString("sdp");
                show(session);
                break;
            case "AddSessionCandidate":
                JSONObject candidate = params.optJSONObject("candidate");
                if (candidate == null || !candidate.optString("candidate").contains(" typ ")) {
                    error(session, "40011", "bad candidate");
                    return;
                }
                session.candidate = true;
                show(session);
                break;
            case "ExecSessionResList":
                JSONArray executeList = params.optJSONArray("executeList");
                JSONObject options = executeList == null ? null : executeList.getJSONObject(0).optJSONObject("options");
                execute(session, options == null ? "" : options.optString("method"), options == null ? null : options.optJSONObject("args"));
                break;
            case "DestroySession":
                state(session, new JSONObject().put("state", "Destroy").put("cause", "destroyed by the client"));
                sessions.values().remove(session);
                if (session.socket != null) session.socket.close();
                break;
            default:
                error(session, "40005", "unsupported method " + method);
        }
    }

    private void execute(Session session, String method, JSONObject args) throws Exception {
        switch (method) {
            case "speakText":
                String text = args.optString("text");
                state(session, new JSONObject().put("state", "ttsSpeakStart"));
                state(session, new JSONObject().put("state", "ttsSpeakText").put("text", text));
                state(session, new JSONObject().put("state", "ttsSpeakStop"));
                speak(session, text);
                break;
            case "askText":
                text = args.optString("text");
                state(session, new JSONObject().put("state", "asrData").put("text", text.substring(0, (text.length() + 1) / 2)));
                state(session, new JSONObject().put("state", "asrStop").put("text", text));
                speak(session, text);
                break;
            case "speakAudio":
                String audioUrl = args.optString("audioUrl");
                if (!fetchable(audioUrl)) {
                    error(session, "40400", "audio not found: " + audioUrl);
                    return;
                }
                speak(session, audioUrl);
                break;
            case "breakCurVoice":
                state(session, new JSONObject().put("state", "ttsSpeakStop"));
                state(session, new JSONObject().put("state", "speakStop"));
                break;
            case "changeActionLabel":
                state(session, new JSONObject().put("state", "actionChanged").put("action_label", args.optString("action_label")));
                break;
            default:
                error(session, "40005", "unsupported resource method " + method);
        }
    }

    private void offer(Session session) throws Exception {
        String ufrag = UUID.randomUUID().toString().substring(0, 4);
        String pwd = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n");
        String[][] media = {{"audio", "111 opus/48000/2"}, {"video", "96 VP8/90000"}};
        for (int i = 0; i < media.length; i++) {
            sdp.append("m=").append(media[i][0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(media[i][1], 0, media[i][1].indexOf(' '))
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=setup:actpass\r\na=mid:").append(i).append("\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:")
                    .append(media[i][1]).append("\r\n");
        }
        publish(session, new JSONObject().put("event", "SessionSdp")
                .put("params", new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", sdp.toString()))));
        try {
            session.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            error(session, "50000", "no port for the media: " + e);
            return;
        }
        for (int i = 0; i < media.length; i++) {
            String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + session.socket.getLocalPort() + " typ host generation 0";
            publish(session, new JSONObject().put("event", "SessionCandidate").put("params", new JSONObject()
                    .put("candidate", new JSONObject().put("candidate", candidate).put("sdpMid", String.valueOf(i)).put("sdpMLineIndex", i))));
        }
    }

    private void show(Session session) throws Exception {
        if (session.answer == null || !session.candidate || session.shown) return;
        session.shown = true;
        state(session, new JSONObject().put("state", "Ready"));
        state(session, new JSONObject().put("state", "Show"));
    }

    private void speak(Session session, String text) throws Exception {
        state(session, new JSONObject().put("state", "speakStart"));
        state(session, new JSONObject().put("state", "speakText").put("text", text));
        state(session, new JSONObject().put("state", "speakStop"));
    }

    private static int sections(String sdp) {
        return sdp.split("\r?\nm=", -1).length - 1;
    }

    private static boolean fetchable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return connection.getResponseCode() == 200 && in.readAllBytes().length > 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void state(Session session, JSONObject params) throws Exception {
        publish(session, new JSONObject().put("event", "SessionState").put("params", params.put("sessionId", session.id)));
    }

    private void error(Session session, String code, String message) throws Exception {
        if (session == null) return;
        publish(session, new JSONObject().put("error", new JSONObject().put("code", code).put("sessionId", session.id).put("message", message)));
    }

    private void publish(Session session, JSONObject message) throws Exception {
        client.publish(session.topicSub, message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    void close() {
        worker.shutdownNow();
        try {
            client.disconnect().waitForCompletion(2000);
            client.close(true);
        } catch (Exception ignored) {
        }
    }
}
