/*
 * Stand-in for the SDK's cloud, started in-process on loopback ports by the example and the tests.
 * The real session API, MQTT broker and avatar renderer cannot be had here, so this plays all three:
 * - an HTTPS session API (SessionApi) with a certificate made at start, which the client trusts
 *   through HttpsURLConnection's default socket factory, set from sslContext();
 * - an MQTT broker (Moquette) that admits only the user names and passwords the session API gave out;
 * - a renderer peer (RendererPeer) on each session's topics.
 * No avatar is rendered and no media flows: the renderer answers the signalling and speech requests.
 */
package standin.cloud;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class StandInCloud implements AutoCloseable {

    /** appId -> appSecret of the apps this cloud knows. */
    final Map<String, String> apps = new ConcurrentHashMap<>();
    /** MQTT user name -> password, given out per session; the renderer has its own. */
    final Map<String, String> brokerLogins = new ConcurrentHashMap<>();
    /** When set, the broker refuses every login. */
    public volatile boolean refuseLogins;

    private final Server broker = new Server();
    private final int brokerPort;
    public final SessionApi sessionApi;
    public final RendererPeer renderer;

    public StandInCloud() throws Exception {
        brokerPort = freePort();
        Properties properties = new Properties();
        properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(brokerPort));
        properties.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        properties.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        broker.startServer(new MemoryConfig(properties), Collections.emptyList(), null,
                (clientId, userName, password) -> !refuseLogins && userName != null && password != null
                        && new String(password).equals(brokerLogins.get(userName)),
                new PermitAllAuthorizatorPolicy());
        String rendererUser = "renderer", rendererPassword = UUID.randomUUID().toString();
        brokerLogins.put(rendererUser, rendererPassword);
        sessionApi = new SessionApi(this);
        renderer = new RendererPeer(brokerUrl(), rendererUser, rendererPassword);
    }

    /** Registers an app; its secret signs the session requests' JWT. */
    public void addApp(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    /** The host:port that VirtualFactory.setHostname takes. */
    public String hostname() {
        return "localhost:" + sessionApi.port();
    }

    /** Trust for the session API's certificate, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext sslContext() {
        return sessionApi.sslContext;
    }

    String brokerUrl() {
        return "tcp://127.0.0.1:" + brokerPort;
    }

    /** Drops every client but the renderer, as a broker restart would. */
    public void dropClients() {
        broker.listConnectedClients().stream()
                .filter(client -> !client.getClientID().equals(renderer.clientId()))
                .forEach(client -> broker.disconnectClient(client.getClientID()));
    }

    @Override
    public void close() {
        renderer.close();
        sessionApi.close();
        broker.stopServer();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
