/*
 * The README's example: one whole conversation against the stand-in cloud (stubs/cloud), doing the
 * app's part only and printing every callback. Robolectric plays the Android app that hosts it.
 * Run it with: mvn -q test -Dtest=Example -Dsay="hello"
 */

import ai.cyvato.duix.sdk.cloud.Player;
import ai.cyvato.duix.sdk.cloud.VirtualFactory;
import ai.cyvato.duix.sdk.cloud.bean.DUIXBean;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

import standin.cloud.StandInCloud;

/**
 * The RobolectricTestRunner supplies the Android application that
 * RuntimeEnvironment.getApplication() hands to each player below.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, not Conscrypt, serves HTTPS on the JVM: Conscrypt cannot build the JDK's EC groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Example {

    /**
     * Every callback becomes one text line here, and the test thread drains them in await in the
     * order they were added, so the printout follows the callback order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Counts every onAudioSamples call. Only the first call is also queued as an event, so the log
     * shows the audio format once and countIn can measure the frame rate.
     */
    private final AtomicInteger audioFrames = new AtomicInteger();
    /**
     * Raised by a sink on the local camera track that conversation adds, not by any callback.
     */
    private final AtomicInteger cameraFrames = new AtomicInteger();

    @Test
    public void conversation() throws Exception {
        // The text for the speak calls comes from the say property (-Dsay=...); it is "hello" when
        // the property is not set.
        String say = System.getProperty("say", "hello");
        // try-with-resources closes the cloud even when an await throws AssertionError halfway
        // through.
        try (StandInCloud cloud = new StandInCloud()) {
            // Settings that point the library at the stand-in cloud on this machine.
            HttpsURLConnection.setDefaultSSLSocketFactory(cloud.sslContext().getSocketFactory());
            // The app id and secret registered here have to match the ones passed to
            // VirtualFactory.init below. The conversation is tied to that app id, and its name is
            // what connect takes.
            cloud.addApp("example-app", "example-secret");
            cloud.sessionApi.addConversation("example-conversation", "example-app");
            VirtualFactory.setHostname(cloud.hostname());
            // One EGL base is shared by both players and is released only at the very end, after
            // both players.
            EglBase eglBase = EglBase.create();

            // A harmless mistake first: an empty appId is refused, so connect has no credentials.
            System.out.println("init with an empty appId -> " + VirtualFactory.init("", "example-secret"));
            // This player is created after the refused init, so its connect runs with no
            // credentials. It is released before the real init so it does not remain next to the
            // second player.
            Player unready = VirtualFactory.getPlayer(RuntimeEnvironment.getApplication(), eglBase.getEglBaseContext());
            System.out.println("connect without credentials -> " + unready.connect("example-conversation"));
            unready.release();

            // init's result is printed rather than checked; CloudCase expects 0 from a successful
            // init.
            System.out.println("init -> " + VirtualFactory.init("example-app", "example-secret"));
            Player player = VirtualFactory.getPlayer(RuntimeEnvironment.getApplication(), eglBase.getEglBaseContext());
            player.setUserId(42);
            player.setAppName("example");
            player.setAppNickname("Example");
            // The callback is added before connect so that none of the events connect fires, from
            // onSessionInfo to onShow, are missed.
            player.addCallback(new PrintingCallback());
            System.out.println("connect -> " + player.connect("example-conversation"));
            // await prints each event up to onShow and throws if 20 s pass with no new event.
            await("onShow");
            System.out.println("imConnected=" + player.imConnected() + " rtcConnected=" + player.rtcConnected());

            // Each speak request is followed by a wait for onSpeakStop, so the next request starts
            // only after the previous speech has ended and all its events have been printed.
            player.speakWithTxt(say, true);
            await("onSpeakStop");
            player.speakWithQuestion(say, true);
            await("onSpeakStop");
            // Four bytes are registered with the cloud under the name example.wav, and whatever
            // serve returns is passed to speakWithWav.
            player.speakWithWav(cloud.sessionApi.serve("example.wav", new byte[]{'R', 'I', 'F', 'F'}), true);
            await("onSpeakStop");
            player.stopAudio();
            await("onSpeakStop");
            player.sendAction("wave");
            await("onSessionMessage");

            player.setMicrophoneMute(true);
            // The counts only print the effect of muting and unmuting; nothing is asserted. For
            // example, a count of 0 while muted and more than 0 after unmuting shows the mute
            // working.
            System.out.println("microphone muted: audio frames in 100 ms = " + countIn(audioFrames));
            player.setMicrophoneMute(false);
            System.out.println("microphone unmuted: audio frames in 100 ms = " + countIn(audioFrames));
            // The sink stays on the track through closeCamera and openCamera, so the two counts
            // compare frames with capture stopped and with capture started.
            player.getLocalVideoTrack().addSink(frame -> cameraFrames.incrementAndGet());
            player.closeCamera();
            System.out.println("camera closed: frames in 100 ms = " + countIn(cameraFrames));
            player.openCamera();
            System.out.println("camera open: frames in 100 ms = " + countIn(cameraFrames));

            // reconnect is also followed by a wait for onShow, the same event that ends connect.
            player.reconnect();
            await("onShow");
            // After release, the two connection flags are read again on the released player and
            // printed.
            player.release();
            System.out.println("released: imConnected=" + player.imConnected() + " rtcConnected=" + player.rtcConnected());
            eglBase.release();
        }
    }

    /**
     * Counts how often the counter rises in a 100 ms window. The 30 ms sleep first lets a mute or
     * camera change that was just made take hold. For example, 120 before and 125 after gives 5.
     */
    private static int countIn(AtomicInteger counter) throws InterruptedException {
        Thread.sleep(30);
        int before = counter.get();
        Thread.sleep(100);
        return counter.get() - before;
    }

    /** Prints the events up to and including the first one that starts with the given name. */
    private void await(String name) throws InterruptedException {
        while (true) {
            // poll returns null when 20 s pass with no event, and that becomes an AssertionError
            // naming the awaited event, so a missing callback fails the run instead of hanging it.
            String event = events.poll(20, TimeUnit.SECONDS);
            if (event == null) throw new AssertionError("no " + name + " within 20 s");
            System.out.println(event);
            // Matching by prefix lets "onSessionMessage" match a line that carries params. Events
            // before the match are printed and then dropped.
            if (event.startsWith(name)) return;
        }
    }

    /**
     * Turns each Player.Callback call into queue entries or counter increments, so the callbacks
     * and the test thread share only the queue and the two counters.
     */
    private class PrintingCallback implements Player.Callback {
        @Override
        public void onSessionInfo(DUIXBean duixBean) {
            events.add("onSessionInfo sessionId=" + duixBean.sessionConfig.sessionId + " model=" + duixBean.modelName);
        }

        @Override
        public void onMultipleModelSupport() {
            events.add("onMultipleModelSupport");
        }

        @Override
        public void onIMConnected() {
            events.add("onIMConnected");
        }

        @Override
        public void onCameraTrack(VideoTrack localVideoTrack) {
            events.add("onCameraTrack " + localVideoTrack.id());
        }

        @Override
        public void onVideoTrack(VideoTrack remoteVideoTrack) {
            events.add("onVideoTrack " + remoteVideoTrack.id());
        }

        @Override
        public void onReady() {
            events.add("onReady");
        }

        @Override
        public void onShow() {
            events.add("onShow");
        }

        @Override
        public void onTtsSpeakStart() {
            events.add("onTtsSpeakStart");
        }

        @Override
        public void onTtsSpeakText(String text) {
            events.add("onTtsSpeakText " + text);
        }

        @Override
        public void onTtsSpeakStop() {
            events.add("onTtsSpeakStop");
        }

        @Override
        public void onSpeakStart() {
            events.add("onSpeakStart");
        }

        @Override
        public void onSpeakText(String text) {
            events.add("onSpeakText " + text);
        }

        @Override
        public void onSpeakStop() {
            events.add("onSpeakStop");
        }

        @Override
        public void onAsrResult(String text, boolean isEnd) {
            events.add("onAsrResult " + text + " isEnd=" + isEnd);
        }

        @Override
        public void onSessionMessage(String topic, String params) {
            // Only params is printed; the topic is left out.
            events.add("onSessionMessage " + params);
        }

        @Override
        public void onAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            // getAndIncrement returns the old count, so only the first frame (count 0) is logged
            // with its format, channels, rate and byte length. Every later frame only raises the
            // count.
            if (audioFrames.getAndIncrement() == 0) {
                events.add("onAudioSamples format=" + audioFormat + " channels=" + channelCount + " rate=" + sampleRate + " bytes=" + data.length);
            }
        }

        @Override
        public void onError(int type, int code, String message) {
            events.add("onError " + type + " " + code + " " + message);
        }
    }
}
