/*
 * Runs Player through whole sessions against the local cloud that CloudCase prepares. Each test
 * ties a Player to a Recorder, connects, and then checks three things: the callbacks the Recorder
 * collected, the request lines the session API logged, and the messages the Player sent to the
 * renderer, looked up by method name through received. The renderer sends Ready and Show only once
 * it holds both the Player's SDP answer and one of its candidates, so reaching onShow means
 * signalling has finished. VirtualFactory's credentials and region are static and outlive a single
 * test, so a test that changes the region puts zh back.
 */
package ai.cyvato.duix.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlayerTest extends CloudCase {

    @Test
    public void initRefusesEmptyCredentialsAndConnectNeedsThem() {
        // Clears the static credentials so that, once both init calls below are refused, connect
        // has none to use and returns false.
        VirtualFactory.appId = null;
        VirtualFactory.appSecret = null;
        assertEquals(-1002, VirtualFactory.init("", SECRET));
        assertEquals(-1003, VirtualFactory.init(APP, ""));
        assertFalse(player(new Recorder()).connect(CONVERSATION));
        // The three-argument form also stores the region; 0 means the credentials were accepted.
        assertEquals(0, VirtualFactory.init(APP, SECRET, "en"));
        assertEquals("en", VirtualFactory.region);
        // Put back because region is static and connectRunsTheSessionFlowToShow expects region=zh
        // in the logged request.
        VirtualFactory.region = "zh";
    }

    @Test
    public void connectRunsTheSessionFlowToShow() throws Exception {
        Recorder recorder = new Recorder();
        Player player = player(recorder);
        assertTrue(player.connect(CONVERSATION));
        // The callbacks in the order the flow produces them; onReady and onShow follow from the
        // renderer's Ready and Show states, which need both the SDP answer and a candidate.
        for (String event : new String[]{"onSessionInfo", "onIMConnected", "onCameraTrack", "onVideoTrack", "onReady", "onShow"}) {
            recorder.await(event);
        }
        assertTrue(player.imConnected());
        assertTrue(player.rtcConnected());
        // The session API logs each request as its path, conversationId and region; with the
        // test's own hostname the path is createSessionV3, while sdk-api.example uses V2 (see
        // SessionRequestTest).
        String request = cloud.sessionApi.requests.get(cloud.sessionApi.requests.size() - 1);
        assertEquals("/duix-openapi-v2/sdk/createSessionV3 conversationId=" + CONVERSATION + " region=zh", request);
        // Reaching onShow already shows the renderer accepted this answer, because it rejects any
        // answer not of type answer or without exactly two media sections.
        assertEquals("answer", received(recorder, "AnswerSession").getJSONObject("params").getJSONObject("sdp").getString("type"));
        assertEquals("LOOPBACK", received(recorder, "AddSessionCandidate").getJSONObject("params")
                .getJSONObject("candidate").getString("adapterType"));
    }

    @Test
    public void speakingIsAnsweredWithTheGivenText() throws Exception {
        Recorder recorder = new Recorder();
        Player player = connected(recorder);
        // For speakText the renderer publishes ttsSpeakStart, ttsSpeakText and ttsSpeakStop, then
        // speakStart, speakText and speakStop, each with the same text, which arrive as
        // onTtsSpeakText and onSpeakText.
        player.speakWithTxt("good morning", false);
        recorder.await("onTtsSpeakText good morning");
        recorder.await("onSpeakText good morning");
        // askText first yields a partial asrData holding the first half of the text ((11 + 1) / 2
        // = 6 characters, "how ar"), then asrStop with all of it; the awaited event carries the
        // full text.
        player.speakWithQuestion("how are you", true);
        recorder.await("onAsrResult how are you true");
        recorder.await("onSpeakText how are you");
        // serve returns an https URL on the session API; the renderer speaks it only if fetching
        // it gives status 200 and a non-empty body, here the four bytes RIFF.
        String wav = cloud.sessionApi.serve("test.wav", "RIFF");
        player.speakWithWav(wav, true);
        recorder.await("onSpeakText " + wav);
        // The URL travels in the first executeList entry as options.args.audioUrl.
        assertEquals(wav, received(recorder, "ExecSessionResList").getJSONObject("params").getJSONArray("executeList")
                .getJSONObject(0).getJSONObject("options").getJSONObject("args").getString("audioUrl"));
    }

    @Test
    public void stopAudioAndSendActionReachTheRenderer() throws Exception {
        Recorder recorder = new Recorder();
        Player player = connected(recorder);
        player.stopAudio();
        // No speech was requested in this test, so this onTtsSpeakText stop can only come from the
        // renderer's stop states, which it sends as ttsSpeakStop and then speakStop.
        recorder.await("onTtsSpeakStop");
        player.sendAction("wave");
        // The event text is the name, a space and the JSON params; the renderer echoes the label
        // back as action_label in an actionChanged state.
        JSONObject params = new JSONObject(recorder.await("onSessionMessage").substring("onSessionMessage ".length()));
        assertEquals("wave", params.getString("action_label"));
    }

    @Test
    public void sessionSettingsGoIntoMakeNewSession() throws Exception {
        Recorder recorder = new Recorder();
        Player player = player(recorder);
        // Every setting is made before connect so that it becomes part of the MakeNewSession the
        // connection sends.
        player.setUserId(7);
        player.setAppName("shop");
        player.setAppNickname("Ann");
        player.setFofaConversationConfigId(3);
        player.setVadSilenceTime(800);
        player.setEnableLLM(false);
        player.connect(CONVERSATION);
        recorder.await("onShow");
        JSONObject agent = resource(received(recorder, "MakeNewSession"), "livekitagent");
        JSONObject sessionInfo = agent.getJSONObject("ext").getJSONObject("sessionInfo");
        assertEquals(7, sessionInfo.getLong("userId"));
        assertEquals("shop", sessionInfo.getString("appName"));
        assertEquals("Ann", sessionInfo.getJSONObject("extContext").getString("appNickname"));
        assertEquals(3, sessionInfo.getJSONObject("extContext").getInt("fofaConversationConfigId"));
        assertEquals(800, sessionInfo.getInt("vadSilenceTime"));
        // enableLLM false is carried as the number 0, not as a boolean.
        assertEquals(0, sessionInfo.getInt("enableLLM"));
        assertEquals(CONVERSATION, agent.getJSONObject("ext").getString("conversationId"));
    }

    @Test
    public void serverEventsAndLinkFailuresBecomeErrors() throws Exception {
        Recorder recorder = new Recorder();
        Player player = connected(recorder);
        // missing.wav was never served, so the session API answers 404, the renderer's fetch fails
        // and it publishes error 40400, which onError reports after -1011.
        player.speakWithWav("https://" + cloud.hostname() + "/files/missing.wav", true);
        assertTrue(recorder.await("onError").startsWith("onError -1011 40400 "));
        // A Destroy from the renderer's side with cause idle timeout comes back as -1030, then
        // -1000, then the cause.
        cloud.renderer.destroySession(recorder.bean.sessionConfig.sessionId, "idle timeout");
        assertEquals("onError -1030 -1000 idle timeout", recorder.await("onError"));
        // Losing the broker connection is reported as -1040.
        cloud.dropClients();
        assertTrue(recorder.await("onError").startsWith("onError -1040 "));

        // With refuseLogins set, a new Player fails at the -1010 stage instead.
        cloud.refuseLogins = true;
        Recorder refused = new Recorder();
        player(refused).connect(CONVERSATION);
        assertTrue(refused.await("onError").startsWith("onError -1010 "));
    }

    @Test
    public void microphoneAndCameraFollowTheControls() throws Exception {
        Recorder recorder = new Recorder();
        Player player = connected(recorder);
        AtomicInteger cameraFrames = new AtomicInteger();
        // Counts the frames that reach a sink on the local camera track.
        player.getLocalVideoTrack().addSink(frame -> cameraFrames.incrementAndGet());
        player.setMicrophoneMute(true);
        player.closeCamera();
        // Both counts must be zero while the microphone is muted and the camera closed; each
        // framesIn call takes about 200 ms.
        assertEquals(0, framesIn(recorder.audioFrames) + framesIn(cameraFrames));
        player.setMicrophoneMute(false);
        player.openCamera();
        assertTrue(framesIn(recorder.audioFrames) > 0);
        assertTrue(framesIn(cameraFrames) > 0);
    }

    @Test
    public void reconnectOpensANewSessionAndReleaseEndsIt() throws Exception {
        Recorder recorder = new Recorder();
        Player player = connected(recorder);
        String first = recorder.bean.sessionConfig.sessionId;
        player.reconnect();
        recorder.await("onSessionInfo");
        recorder.await("onShow");
        // The session API makes a new random session id for each request, so a different id shows
        // that reconnect asked for a new session.
        assertNotEquals(first, recorder.bean.sessionConfig.sessionId);
        player.release();
        assertFalse(player.imConnected());
        assertFalse(player.rtcConnected());
        // release sends DestroySession with an empty cause.
        assertEquals("", received(recorder, "DestroySession").getJSONObject("params").getString("cause"));
        // the renderer's Destroy answer comes after release and is dropped
        assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
    }

    /**
     * Waits 50 ms so that frames already under way when a control changed are not counted, then
     * returns how many arrive in the next 150 ms; zero means the source has stopped.
     */
    private static int framesIn(AtomicInteger counter) throws InterruptedException {
        Thread.sleep(50);
        int before = counter.get();
        Thread.sleep(150);
        return counter.get() - before;
    }

    /**
     * Returns the resOptions of the first resList entry whose type matches; if none matches it
     * throws AssertionError, so the test fails at that point. SessionRequestTest uses it too.
     */
    static JSONObject resource(JSONObject makeNewSession, String type) throws Exception {
        JSONArray resList = makeNewSession.getJSONObject("params").getJSONArray("resList");
        for (int i = 0; i < resList.length(); i++) {
            JSONObject options = resList.getJSONObject(i).getJSONObject("resOptions");
            if (type.equals(options.optString("type"))) return options;
        }
        throw new AssertionError("no " + type + " resource");
    }
}
