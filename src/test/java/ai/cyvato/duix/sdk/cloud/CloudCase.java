/*
 * Base class for tests that run against a StandInCloud. One cloud per test class is started with
 * the app registered, and HTTPS is set to trust its SSL context. Before each test the library is
 * initialized and pointed at the cloud, logins are allowed again and the conversation is added.
 * After each test every player made through player() is released. Tests get players from player()
 * or connected(), wait on Recorder events, and look up what the cloud's renderer received with
 * received().
 */
package ai.cyvato.duix.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.cyvato.duix.sdk.cloud.bean.DUIXBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

import standin.cloud.StandInCloud;

/** Runs the tests against a stand-in cloud on loopback, with the app registered and one conversation. */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, not Conscrypt, serves HTTPS on the JVM: Conscrypt cannot build the JDK's EC groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class CloudCase {
    /**
     * APP and SECRET are registered once in startCloud and passed to init before every test, so
     * the two have to match.
     */
    static final String APP = "test-app";
    static final String SECRET = "test-secret";
    static final String CONVERSATION = "test-conversation";

    static StandInCloud cloud;
    /**
     * The conversation as returned by addConversation, added again before each test.
     */
    JSONObject conversation;
    /**
     * Filled by player(). releasePlayers releases each player, so a test that fails partway still
     * frees its players.
     */
    private final List<Player> players = new ArrayList<>();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new StandInCloud();
        cloud.addApp(APP, SECRET);
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.sslContext().getSocketFactory());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    @Before
    public void signIn() throws Exception {
        // A non-zero result from init fails the test before any player is made.
        assertEquals(0, VirtualFactory.init(APP, SECRET));
        VirtualFactory.setHostname(cloud.hostname());
        // refuseLogins is reset before every test, so a test that turns it on does not affect the
        // next one.
        cloud.refuseLogins = false;
        conversation = cloud.sessionApi.addConversation(CONVERSATION, APP);
    }

    @After
    public void releasePlayers() {
        players.forEach(Player::release);
    }

    Player player(Recorder recorder) {
        // Each player gets a new EGL context of its own.
        Player player = VirtualFactory.getPlayer(RuntimeEnvironment.getApplication(), EglBase.create().getEglBaseContext());
        player.addCallback(recorder);
        players.add(player);
        return player;
    }

    /**
     * Returns only after onShow, the event connect ends with. The events before it are skipped by
     * await but remain in Recorder.all.
     */
    Player connected(Recorder recorder) throws InterruptedException {
        Player player = player(recorder);
        assertTrue(player.connect(CONVERSATION));
        recorder.await("onShow");
        return player;
    }

    /**
     * The last message of the given method that the renderer received in the recorder's session,
     * waiting up to 5 s for one: the renderer handles what arrives on its own thread.
     */
    static JSONObject received(Recorder recorder, String method) throws InterruptedException {
        // Each pass scans every received message and keeps the last match, so if two messages
        // match, the later one is returned. Passes repeat every 20 ms until 5 s have passed.
        JSONObject found = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (found == null && System.currentTimeMillis() < deadline) {
            for (JSONObject message : cloud.renderer.received) {
                JSONObject params = message.optJSONObject("params");
                // A message counts only with the right method, a params object, and a
                // params.sessionId equal to the recorder's session. recorder.bean is set by
                // onSessionInfo, so this has to run after that event or it throws
                // NullPointerException.
                if (method.equals(message.optString("method")) && params != null
                        && recorder.bean.sessionConfig.sessionId.equals(params.optString("sessionId"))) {
                    found = message;
                }
            }
            if (found == null) Thread.sleep(20);
        }
        assertNotNull("renderer got no " + method, found);
        return found;
    }

    static class Recorder implements Player.Callback {
        /**
         * Consumed by await; Recorder.all keeps its own copy of every line.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /** Every event, also the ones that await has passed. */
        final List<String> all = new CopyOnWriteArrayList<>();
        /**
         * Audio frames are only counted, never queued, so they never appear among the awaited
         * events.
         */
        final AtomicInteger audioFrames = new AtomicInteger();
        /**
         * volatile because onSessionInfo sets it on a callback thread while received reads it on
         * the test thread.
         */
        volatile DUIXBean bean;

        /** Waits for the first event that starts with the given text, skipping the ones before it. */
        String await(String start) throws InterruptedException {
            while (true) {
                String event = events.poll(20, TimeUnit.SECONDS);
                // Throws when 20 s pass with no new event, naming the awaited prefix.
                if (event == null) throw new AssertionError("no " + start);
                // The whole line is returned, so the caller can read what follows the prefix, as
                // in "onSessionInfo " followed by the session id.
                if (event.startsWith(start)) return event;
            }
        }

        private void record(String event) {
            // all is written before events, so any event await returns is already in all.
            all.add(event);
            events.add(event);
        }

        @Override
        public void onSessionInfo(DUIXBean duixBean) {
            bean = duixBean;
            record("onSessionInfo " + duixBean.sessionConfig.sessionId);
        }

        @Override
        public void onMultipleModelSupport() {
            record("onMultipleModelSupport");
        }

        @Override
        public void onIMConnected() {
            record("onIMConnected");
        }

        @Override
        public void onCameraTrack(VideoTrack localVideoTrack) {
            record("onCameraTrack");
        }

        @Override
        public void onVideoTrack(VideoTrack remoteVideoTrack) {
            record("onVideoTrack");
        }

        @Override
        public void onReady() {
            record("onReady");
        }

        @Override
        public void onShow() {
            record("onShow");
        }

        @Override
        public void onTtsSpeakStart() {
            record("onTtsSpeakStart");
        }

        @Override
        public void onTtsSpeakText(String text) {
            record("onTtsSpeakText " + text);
        }

        @Override
        public void onTtsSpeakStop() {
            record("onTtsSpeakStop");
        }

        @Override
        public void onSpeakStart() {
            record("onSpeakStart");
        }

        @Override
        public void onSpeakText(String text) {
            record("onSpeakText " + text);
        }

        @Override
        public void onSpeakStop() {
            record("onSpeakStop");
        }

        @Override
        public void onAsrResult(String text, boolean isEnd) {
            record("onAsrResult " + text + " " + isEnd);
        }

        @Override
        public void onSessionMessage(String topic, String params) {
            record("onSessionMessage " + params);
        }

        @Override
        public void onAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            audioFrames.incrementAndGet();
        }

        @Override
        public void onError(int type, int code, String message) {
            record("onError " + type + " " + code + " " + message);
        }
    }
}
