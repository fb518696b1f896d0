/*
 * Checks where the session request fails and how the data it returns shapes the DUIXBean and the
 * MakeNewSession message. Each test edits the conversation object before connecting, which works
 * because the session API copies the stored conversation into its reply only when a request
 * arrives. The Player then fills the bean from that reply. It picks the MakeNewSession rule and
 * resource type from imgSize, applicationType, the model list and the mark data. errorOf and rule
 * each run one connection; errorOf returns the first error event and rule returns the
 * MakeNewSession message.
 */
package ai.cyvato.duix.sdk.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.cyvato.duix.sdk.cloud.bean.DUIXBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The session request's error codes, its optional sections and how they shape MakeNewSession. */
public class SessionRequestTest extends CloudCase {

    /**
     * connect must still return true, so each failure below is reported afterwards through onError
     * rather than by connect's result.
     */
    private String errorOf(String conversationId) throws InterruptedException {
        Recorder recorder = new Recorder();
        assertTrue(player(recorder).connect(conversationId));
        return recorder.await("onError");
    }

    @Test
    public void failuresAreSortedByStage() throws Exception {
        // An empty conversationId makes the session API answer 400; the Player reports stage -1000
        // with -1002.
        assertTrue(errorOf("").startsWith("onError -1000 -1002 "));
        // An unknown conversation makes the API reply with code 40004.
        assertTrue(errorOf("no-such-conversation").startsWith("onError -1000 -1004 "));
        // With a wrong secret the token fails verification and the API replies 40001, yet the
        // Player reports the same -1004 as for an unknown conversation.
        VirtualFactory.init(APP, "wrong-secret");
        assertTrue(errorOf(CONVERSATION).startsWith("onError -1000 -1004 "));
        // Restores the right credentials for the cases that follow.
        VirtualFactory.init(APP, SECRET);
        // The reply still arrives with code 0 but without conversationDto, which the Player
        // reports as -1003.
        conversation.remove("conversationDto");
        assertTrue(errorOf(CONVERSATION).startsWith("onError -1000 -1003 "));
        // Binding a ServerSocket and closing it at once leaves a port with nothing listening, so
        // the request cannot connect: -1001.
        try (ServerSocket closed = new ServerSocket(0)) {
            VirtualFactory.setHostname("localhost:" + closed.getLocalPort());
        }
        assertTrue(errorOf(CONVERSATION).startsWith("onError -1000 -1001 "));
    }

    @Test
    public void sdkApiHostUsesTheV2Endpoint() throws Exception {
        // ProxySelector is JVM-wide, so the old one is restored in finally.
        ProxySelector before = ProxySelector.getDefault();
        // cloud.hostname() has the form host:port. The proxy forwards to that port on localhost,
        // so sdk-api.example never has to resolve, and the API's certificate names sdk-api.example
        // as well.
        try (ServerSocket proxy = tunnelTo(cloud.hostname().split(":")[1])) {
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only requests for sdk-api.example go through the tunnel; every other host
                    // connects directly.
                    return Collections.singletonList("sdk-api.example".equals(uri.getHost())
                            ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            // With this hostname the Player uses the createSessionV2 path.
            VirtualFactory.setHostname("sdk-api.example");
            Recorder recorder = new Recorder();
            player(recorder).connect(CONVERSATION);
            recorder.await("onSessionInfo");
            String request = cloud.sessionApi.requests.get(cloud.sessionApi.requests.size() - 1);
            // The request is passed as the message so a failure shows the path actually used.
            assertTrue(request, request.startsWith("/duix-openapi-v2/sdk/createSessionV2 "));
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    @Test
    public void optionalSectionsFillTheBeanAndTheSession() throws Exception {
        JSONObject material = conversation.getJSONObject("conversationMaterial");
        // silence_region has two entries but the bean keeps only [0,120], so the entry with a
        // third number, 300,450,9, is dropped; action_region [5,9] becomes actionAreaList with
        // start 5.
        material.put("markContent", "{\"silence_region\":[[0,120],[300,450,9]],\"action_region\":[[5,9]]}");
        // The markPath document becomes the bean's action_params and the template's actionJson.
        material.put("markPath", cloud.sessionApi.serve("mark.json", "{\"wave\":[10,20]}"));
        JSONObject dto = conversation.getJSONObject("conversationDto");
        // Without detailDto, imgSize stays null in the bean.
        dto.remove("detailDto");
        // The bean ends with the second entry's values, multimodal 0 and modelCode 5, and
        // onMultipleModelSupport is not reported.
        dto.put("modelDtoList", new JSONArray("[{\"multimodal\":1,\"modelCode\":4},{\"multimodal\":0,\"modelCode\":5}]"));
        // agoraDto and asr are optional sections; the session API copies asr into tokenVO, which
        // is where the bean's languageIn comes from.
        conversation.put("agoraDto", new JSONObject().put("channelId", "room").put("remoteUid", 9));
        conversation.put("asr", new JSONObject().put("language", "en").put("languageIn", "en-US").put("region", "eu")
                .put("asrName", "asr").put("url", "wss://asr").put("endpoint", "1").put("endpointSentence", "2"));
        Recorder recorder = new Recorder();
        player(recorder).connect(CONVERSATION);
        recorder.await("onShow");
        DUIXBean bean = recorder.bean;
        assertEquals(1, bean.materialInfo.silence_region.size());
        assertArrayEquals(new int[]{0, 120}, bean.materialInfo.silence_region.get(0));
        assertEquals("{\"wave\":[10,20]}", bean.materialInfo.action_params);
        assertNull(bean.imgSize);
        assertEquals(0, bean.multimodal);
        assertEquals(5, bean.modelCode);
        assertEquals("room", bean.agoraConfig.channelId);
        assertEquals(9, bean.agoraConfig.remoteUid);
        assertEquals("en-US", bean.duixConfig.asr.languageIn);
        // iceServers come from the reply's rtcConfig.peeConfig, where index 0 is the STUN server
        // with no username and index 1 is the TURN server.
        assertEquals("turn:localhost:3478", bean.duixConfig.rtcConfig.iceServers.get(1).urls);
        assertNull(bean.duixConfig.rtcConfig.iceServers.get(0).username);
        assertFalse(recorder.all.contains("onMultipleModelSupport"));

        JSONObject make = received(recorder, "MakeNewSession");
        // With no imgSize the rule is DTHumanLivestreamWithLiveKitAgent and the avatar resource
        // has type dthuman.
        assertEquals("DTHumanLivestreamWithLiveKitAgent", make.getJSONObject("params").getString("rule"));
        JSONObject template = PlayerTest.resource(make, "dthuman").getJSONObject("audioDriven").getJSONArray("templates").getJSONObject(0);
        // 10 is the first value of wave in the markPath document.
        assertEquals(10, template.getJSONObject("actionJson").getJSONArray("wave").getInt(0));
        assertEquals(1, template.getJSONArray("silenceAreaList").length());
        assertEquals(5, template.getJSONArray("actionAreaList").getJSONObject(0).getInt("start"));
    }

    @Test
    public void imgSizeApplicationTypeAndMultimodalPickTheRule() throws Exception {
        JSONObject detail = conversation.getJSONObject("conversationDto").getJSONObject("detailDto");
        // imgSize 168 together with a multimodal model selects LocalDigitExWithVideoLiveKitAgent,
        // with bodyPlayMode adaptive and the markPath document as action_params.
        detail.put("imgSize", "168");
        conversation.getJSONObject("conversationDto").put("modelDtoList", new JSONArray("[{\"multimodal\":1,\"modelCode\":4}]"));
        conversation.getJSONObject("conversationMaterial").put("markPath", cloud.sessionApi.serve("mark.json", "{\"nod\":1}"));
        JSONObject digit = PlayerTest.resource(rule("LocalDigitExWithVideoLiveKitAgent", true), "localdigitex");
        assertEquals("adaptive", digit.getString("bodyPlayMode"));
        assertEquals(1, digit.getJSONObject("action_params").getInt("nod"));

        // imgSize 720 with applicationType 10 and an empty model list selects
        // LocalZeroDigitWithLiveKitAgent. There the markContent with action_mode SpecialAction
        // supplies actionJson (nod 2) in place of the markPath document served above (nod 1).
        detail.put("imgSize", "720").put("applicationType", 10);
        conversation.getJSONObject("conversationMaterial").put("markContent", "{\"action_mode\":\"SpecialAction\",\"nod\":2}");
        conversation.getJSONObject("conversationDto").put("modelDtoList", new JSONArray());
        JSONObject zero = PlayerTest.resource(rule("LocalZeroDigitWithLiveKitAgent", false), "localzerodigit");
        assertEquals("normal", zero.getString("bodyPlayMode"));
        assertEquals(2, zero.getJSONObject("actionJson").getInt("nod"));
    }

    /**
     * Connects once, checks that onMultipleModelSupport appears exactly when multimodal is
     * expected, checks the rule name, and returns the MakeNewSession message.
     */
    private JSONObject rule(String rule, boolean multimodal) throws Exception {
        Recorder recorder = new Recorder();
        player(recorder).connect(CONVERSATION);
        recorder.await("onShow");
        assertEquals(multimodal, recorder.all.contains("onMultipleModelSupport"));
        JSONObject make = received(recorder, "MakeNewSession");
        assertEquals(rule, make.getJSONObject("params").getString("rule"));
        return make;
    }

    /** An HTTP CONNECT proxy that tunnels every connection to the session API's port on loopback. */
    private static ServerSocket tunnelTo(String port) throws IOException {
        ServerSocket proxy = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            try {
                // Loops until accept throws, which happens once the caller closes the proxy
                // socket; the catch below then ends the thread.
                while (true) {
                    Socket client = proxy.accept();
                    InputStream in = client.getInputStream();
                    // Skips the CONNECT request up to its blank line. newlines counts consecutive
                    // line feeds, ignores carriage returns and resets on any other byte, so two in
                    // a row end the headers.
                    for (int c, newlines = 0; newlines < 2 && (c = in.read()) != -1; ) {
                        newlines = c == '\n' ? newlines + 1 : c == '\r' ? newlines : 0;
                    }
                    // The target named in the CONNECT line is ignored; every tunnel goes to port.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    Socket server = new Socket();
                    server.connect(new InetSocketAddress("localhost", Integer.parseInt(port)));
                    // Each direction gets its own copying thread, so this loop returns straight to
                    // accept and several tunnels can be open at once.
                    pipe(in, server.getOutputStream());
                    pipe(server.getInputStream(), client.getOutputStream());
                }
            } catch (IOException closed) {
            }
        });
        // A daemon thread, so a tunnel left open does not keep the JVM running after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
        return proxy;
    }

    /**
     * Copies until the end of the stream, then closes the destination to pass that end on; any
     * IOException just ends the thread.
     */
    private static void pipe(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
                to.close();
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
