/*
 * Stand-in for the cloud's HTTPS session API (part of StandInCloud). createSessionV2/V3 checks the
 * request's HS256 token against the secret of the app it names, looks up the conversation, opens a
 * new session (id, MQTT topics and broker login, handed to the renderer) and replies with the
 * session JSON; a missing conversationId is a 400, a bad token or an unknown conversation a
 * non-zero code. Files added with serve() (markPath documents, audio) come from the same server.
 * The certificate is made at start with the JDK's keytool.
 */
package standin.cloud;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionApi {

    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private final StandInCloud cloud;
    private final HttpsServer server;
    final SSLContext sslContext;
    /** conversationId -> its conversationMaterial, conversationDto, optional agoraDto and asr settings. */
    private final Map<String, JSONObject> conversations = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Path and query parameters of every session request, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    SessionApi(StandInCloud cloud) throws Exception {
        this.cloud = cloud;
        sslContext = makeSslContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    /**
     * Adds a conversation of the given app with a plain avatar, and returns its data for the
     * caller to change: conversationMaterial, conversationDto and the optional agoraDto and asr.
     */
    public JSONObject addConversation(String conversationId, String appId) throws JSONException {
        JSONObject humanConfig = new JSONObject().put("proportion", "9:16").put("video_width", 720).put("video_height", 1280)
                .put("human_width", 720).put("human_height", 1280).put("human_x", 0).put("human_y", 0);
        JSONObject material = new JSONObject().put("userId", 1).put("appId", appId).put("appName", "stand-in")
                .put("modelSceneId", "scene-" + conversationId).put("sceneType", 1).put("backgroundUrl", serve("background.png", new byte[0]))
                .put("templateVideoList", new JSONArray()).put("corpId", "corp-1").put("proportion", "9:16")
                .put("humanConfig", humanConfig);
        JSONObject dto = new JSONObject().put("conversationId", conversationId)
                .put("detailDto", new JSONObject().put("imgSize", "720").put("modelName", "stand-in").put("applicationType", 0))
                .put("modelDtoList", new JSONArray().put(new JSONObject().put("multimodal", 0).put("modelCode", 1)));
        JSONObject conversation = new JSONObject().put("conversationMaterial", material).put("conversationDto", dto);
        conversations.put(conversationId, conversation);
        return conversation;
    }

    /** Serves the bytes under /files/name and returns their URL. */
    public String serve(String name, byte[] body) {
        files.put(name, body);
        return "https://localhost:" + port() + "/files/" + name;
    }

    public String serve(String name, String body) {
        return serve(name, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            reply(exchange, 200, files.get(path.substring(7)));
            return;
        }
        if (!path.equals("/duix-openapi-v2/sdk/createSessionV2") && !path.equals("/duix-openapi-v2/sdk/createSessionV3")) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(path + " conversationId=" + query.get("conversationId") + " region=" + query.get("region"));
        String conversationId = query.get("conversationId");
        if (conversationId == null || conversationId.isEmpty()) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        String appId;
        try {
            appId = JWT.decode(query.get("sig")).getClaim("appId").asString();
            JWT.require(Algorithm.HMAC256(cloud.apps.getOrDefault(appId, UUID.randomUUID().toString())))
                    .withClaim("appId", appId).build().verify(query.get("sig"));
        } catch (Exception e) {
            replyJson(exchange, new JSONObject().put("code", "40001").put("message", "invalid sig: " + e.getMessage()));
            return;
        }
        JSONObject conversation = conversations.get(conversationId);
        if (conversation == null || !appId.equals(conversation.getJSONObject("conversationMaterial").optString("appId"))) {
            replyJson(exchange, new JSONObject().put("code", "40004").put("message", "conversation not found: " + conversationId));
            return;
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        String userName = "session-" + sessionId, password = UUID.randomUUID().toString();
        String topicSub = "duix/session/" + sessionId + "/down", topicPub = "duix/session/" + sessionId + "/up";
        cloud.brokerLogins.put(userName, password);
        cloud.renderer.openSession(sessionId, topicPub, topicSub);

        JSONObject rtcConfig = new JSONObject().put("enableTrickleIce", 1).put("sessionType", "rtc")
                .put("peeConfig", new JSONObject().put("iceServers", new JSONArray()
                        .put(new JSONObject().put("urls", "stun:localhost:3478"))
                        .put(new JSONObject().put("urls", "turn:localhost:3478").put("username", userName).put("credential", password))));
        JSONObject tokenVO = new JSONObject().put("appId", appId)
                .put("mqttConfig", new JSONObject().put("broker", cloud.brokerUrl()).put("userName", userName).put("password", password))
                .put("rtcConfig", rtcConfig).put("asrService", "stand-in").put("wsService", "");
        if (conversation.has("asr")) {
            tokenVO.put("asr", conversation.get("asr"));
        }
        JSONObject sessionRsp = new JSONObject().put("sessionId", sessionId)
                .put("mqttTopic", new JSONObject().put("expirationTime", 600).put("topicSub", topicSub).put("topicPub", topicPub));
        JSONObject data = new JSONObject(conversation.toString()).put("tokenVO", tokenVO).put("sessionRsp", sessionRsp);
        replyJson(exchange, new JSONObject().put("code", "0").put("message", "ok").put("data", data));
    }

    private static void replyJson(HttpExchange exchange, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        reply(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A self-signed certificate for localhost and sdk-api.example, made with keytool, trusted by its own context. */
    private static SSLContext makeSslContext() throws Exception {
        File store = File.createTempFile("stand-in-cloud", ".p12");
        store.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:sdk-api.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        } finally {
            store.delete();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    void close() {
        server.stop(0);
    }
}
