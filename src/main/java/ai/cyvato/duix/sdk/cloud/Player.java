/*
 * Runs one cloud avatar conversation: connect signs a short-lived JWT with the app credentials
 * from VirtualFactory and queues a session request, whose success stores a DUIXBean and opens an
 * MQTT IM client. When the IM link is up, a fresh RtcEngine is built and a make-session message is
 * sent. processMessage then drives WebRTC signaling: a remote offer becomes a local answer and ICE
 * candidates are exchanged, both sent back over IM, while state events fan out to every registered
 * Callback. imClient, imMessageFormat, mDUIXBean and mRTCEngine are shared by all stages, and
 * release sets mClosed so late events are dropped.
 */
package ai.cyvato.duix.sdk.cloud;

import ai.cyvato.duix.sdk.cloud.bean.DUIXBean;
import ai.cyvato.duix.sdk.cloud.http.CreateSessionsRequest;
import ai.cyvato.duix.sdk.cloud.im.IMCallback;
import ai.cyvato.duix.sdk.cloud.im.IMClient;
import ai.cyvato.duix.sdk.cloud.im.MQTTClient;
import ai.cyvato.duix.sdk.cloud.rtc.RtcEngine;
import ai.cyvato.duix.sdk.cloud.util.DeviceUtils;
import ai.cyvato.duix.sdk.cloud.util.Logger;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class Player {

    /**
     * Looper of a dedicated thread named DUIX, started in the constructor and quit in release.
     */
    private final Handler mHandler;
    private final Context mContext;
    private final EglBase.Context eglBaseContext;
    private DUIXBean mDUIXBean;
    private IMClient imClient;
    private volatile RtcEngine mRTCEngine;
    private IMMessageFormat imMessageFormat;
    private boolean isBackFacing;
    private boolean isMicrophoneMute;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private String webSocketAddr = "";
    private ByteBuffer videoNV21Buffer;
    private byte[] videoNV21;

    private String mConversationId;
    /**
     * Session requests queue here and run one at a time off the caller's thread; after release
     * shuts it down, a further execute is rejected, so connect must not follow release.
     */
    private final ExecutorService commonExecutor = Executors.newSingleThreadExecutor();
    /**
     * Listeners are notified in registration order; adding one twice makes it receive each event
     * twice.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Set once by release and checked by reconnect, processMessage and onConnectComplete so events
     * arriving after teardown do nothing.
     */
    private volatile boolean mClosed = false;
    private long userId;
    private String appName;
    private String appNickname;
    private int fofaConversationConfigId;
    private int vadSilenceTime = 0;
    private int enableLLM = 1; // 0禁用 1使用

    /**
     * Every Player starts its own HandlerThread at construction, which lives until release quits
     * its looper.
     */
    public Player(Context context, EglBase.Context eglBaseContext) {
        this.mContext = context;
        this.eglBaseContext = eglBaseContext;

        HandlerThread thread = new HandlerThread("DUIX");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Returns false only when appId or appSecret is empty; true means the session request was
     * queued, not that anything is connected, since progress and failures arrive later through
     * Callback.
     */
    public boolean connect(String conversationId) {
        mConversationId = conversationId;

        Calendar nowTime = Calendar.getInstance();
        // 60 * 60 * 24 * 7 = 604800 seconds, so the token expires seven days after it is issued.
        nowTime.add(Calendar.SECOND, 60 * 60 * 24 * 7);
        Logger.d("appId: " + VirtualFactory.appId);

        // The credential check runs before the signer is built, so a missing secret returns false
        // instead of reaching Algorithm.HMAC256.
        if (TextUtils.isEmpty(VirtualFactory.appId) || TextUtils.isEmpty(VirtualFactory.appSecret)) {
            return false;
        }

        Date expiresDate = nowTime.getTime();
        Algorithm algorithmHS = Algorithm.HMAC256(VirtualFactory.appSecret);
        // HS256 token keyed with appSecret and carrying appId as a claim; it is sent with the
        // session request in checkSig.
        String token = JWT.create()
                .withIssuedAt(new Date())
                .withExpiresAt(expiresDate)
                //设置 claim
                .withClaim("appId", VirtualFactory.appId)
                //签名
                .sign(algorithmHS);
        Logger.d("token created");

        checkSig(token, conversationId);
        return true;
    }

    /**
     * mClosed is set first so callbacks racing with teardown bail out; the stop message is sent
     * before the IM client is released because sendMessage needs that client.
     */
    public void release() {
        mClosed = true;
        frameListeners.clear();
        sendStop();
        releaseMqtt();
        releaseRtc();
        if (commonExecutor != null) {
            commonExecutor.shutdown();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quitSafely();
        }
    }

    public boolean imConnected() {
        return imClient != null && imClient.isConnected();
    }

    public boolean rtcConnected() {
        return mRTCEngine != null && mRTCEngine.isConnected();
    }

    /**
     * The flag is stored as well as applied, so an engine created later by makeSession opens the
     * chosen camera.
     */
    public void backFacing(boolean isBackFacing) {
        this.isBackFacing = isBackFacing;
        if (mRTCEngine != null) {
            mRTCEngine.backFacing(isBackFacing);
        }
    }

    /**
     * 关闭相机采集
     */
    public void closeCamera() {
        if (mRTCEngine != null) {
            mRTCEngine.closeCamera();
        }
    }

    /**
     * 打开相机采集
     */
    public void openCamera() {
        if (mRTCEngine != null) {
            mRTCEngine.openCamera();
        }
    }

    public VideoTrack getLocalVideoTrack() {
        if (mRTCEngine != null) {
            return mRTCEngine.getLocalVideoTrack();
        }
        return null;
    }

    /**
     * Runs only after the session request succeeds, because it reads mDUIXBean. Any earlier IM
     * client is released first. The message formatter and the client share one client id.
     */
    private void connect() {
        releaseMqtt();
        // Math.random() is in [0, 1), so the nonce spans 0 up to Long.MAX_VALUE and gives each
        // connection a distinct client id on the same device.
        long interruptNonce = (long) (Math.random() * Long.MAX_VALUE);
        String clientId = mContext.getPackageName() + "_" + DeviceUtils.getUUID(mContext) + "_nonce" + interruptNonce;
        imMessageFormat = new IMMessageFormat(mDUIXBean.duixConfig.appId, mConversationId, mDUIXBean.sessionConfig.sessionId, mDUIXBean.duixConfig.sig, clientId);
        imClient = new MQTTClient(mContext, mDUIXBean.duixConfig, clientId, new MyImCallback());
        imClient.connect(mDUIXBean.sessionConfig);
    }

    /**
     * Routes IM link events; onConnectComplete is the step that starts RTC and the session.
     */
    private class MyImCallback implements IMCallback {
        @Override
        public void onConnectComplete() {
            Logger.d("IMCallback onConnectComplete");
            // If release ran while the link was being set up, the new connection is dropped at
            // once.
            if (mClosed) {
                releaseMqtt();
                return;
            }
            for (Callback callback : callbacks) {
                callback.onIMConnected();
            }
            makeSession();
        }

        @Override
        public void onConnectFail(String msg) {
            Logger.e("IMCallback onConnectFail: " + msg);
            for (Callback callback : callbacks) {
                callback.onError(-1010, -1000, "IM connection failed: " + msg);
            }
        }

        @Override
        public void onConnectLost(String msg) {
            Logger.e("IMCallback onConnectLost: " + msg);
            for (Callback callback : callbacks) {
                callback.onError(-1040, -1000, "IM connection failed: " + msg);
            }
        }

        @Override
        public void onMessage(String topic, String message) {
            processMessage(topic, message);
        }
    }

    /**
     * Repeats the whole flow, with a new token, a new session request and a new IM client, using
     * the last conversation id; a released Player ignores it.
     */
    public void reconnect() {
        if (mClosed) {
            return;
        }
        connect(mConversationId);
    }

    /**
     * The speak and stop methods are silent no-ops until the private connect has built
     * imMessageFormat and imClient; mDUIXBean.ext and the interrupt flag go into the message
     * unchanged.
     */
    public void speakWithWav(String wavUrl, boolean interrupt) {
        if (imClient == null || imMessageFormat == null) return;
        String answerJson = imMessageFormat.buildWavPlay(wavUrl, mDUIXBean.ext, interrupt);
        Logger.d("send speakWithWav: " + answerJson);
        sendMessage(answerJson);
    }

    public void speakWithTxt(String text, boolean interrupt) {
        if (imClient == null || imMessageFormat == null) return;
        String answerJson = imMessageFormat.buildTextPlay(text, mDUIXBean.ext, interrupt);
        Logger.d("send speakWithTxt: " + answerJson);
        sendMessage(answerJson);
    }

    public void speakWithQuestion(String text, boolean interrupt) {
        if (imClient == null || imMessageFormat == null) return;
        String answerJson = imMessageFormat.buildTextQA(text, mDUIXBean.ext, interrupt);
        Logger.d("send speakWithQuestion: " + answerJson);
        sendMessage(answerJson);
    }

    public void stopAudio() {
        if (imClient == null || imMessageFormat == null) return;
        String answerJson = imMessageFormat.buildPlayStop();
        Logger.d("send playStop: " + answerJson);
        sendMessage(answerJson);
    }

    /**
     * 设置音频源
     *
     * @param audioSource 见MediaRecorder.AudioSource定义
     */
    public void setAudioSource(int audioSource) {
        // Read only when createRtcEngine builds an engine, so a change made while an engine exists
        // takes effect on the next session.
        this.audioSource = audioSource;
    }

    /**
     * 麦克风开关
     *
     * @param mute 是否静音
     */
    public void setMicrophoneMute(boolean mute) {
        // Stored and applied to the live engine, so a later engine starts with the same mute
        // state.
        this.isMicrophoneMute = mute;
        if (mRTCEngine != null) {
            mRTCEngine.setMicrophoneMute(mute);
        }
    }

    /**
     * 扬声器开关
     *
     * @param mute 是否静音
     */
    public void setSpeakerMute(boolean mute) {
        // Applied only to the current engine and not stored, so an engine created afterwards
        // starts without it.
        if (mRTCEngine != null) {
            mRTCEngine.setSpeakerMute(mute);
        }
    }

    /**
     * 发送动作指令
     *
     * @param actionLabel ActionLabel
     */
    public void sendAction(String actionLabel) {
        // Only the formatter is checked here; sendMessage drops the message if there is no IM
        // client.
        if (imMessageFormat != null) {
            String actionMsg = imMessageFormat.buildAction(actionLabel);
            Logger.d("send actionMsg: " + actionMsg);
            sendMessage(actionMsg);
        }
    }

    /**
     * 设置userId
     *
     * @param userId 用户ID
     */
    public void setUserId(long userId) {
        // userId and the setters below are read only in makeSession, so they must be set before
        // the IM connection completes to reach the server.
        this.userId = userId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppNickname(String appNickname) {
        this.appNickname = appNickname;
    }

    public void setFofaConversationConfigId(int fofaConversationConfigId) {
        this.fofaConversationConfigId = fofaConversationConfigId;
    }

    public void setVadSilenceTime(int vadSilenceTime) {
        this.vadSilenceTime = vadSilenceTime;
    }

    public void setEnableLLM(boolean enableLLM) {
        // The server side receives 1 for true and 0 for false.
        this.enableLLM = enableLLM ? 1 : 0;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void sendStop() {
        if (imMessageFormat != null) {
            String stopMsg = imMessageFormat.buildStop();
            Logger.d("send stopMsg: " + stopMsg);
            sendMessage(stopMsg);
        }
    }

    /**
     * The released client stays referenced, so imConnected then reports that client's own
     * isConnected.
     */
    private void releaseMqtt() {
        if (imClient != null) {
            imClient.release();
        }
    }

    /**
     * Nulling the field makes rtcConnected false and turns RTC calls on this Player into no-ops.
     */
    private void releaseRtc() {
        if (mRTCEngine != null) {
            mRTCEngine.release();
            mRTCEngine = null;
        }
    }

    /**
     * The engine is built before the make-session message goes out, so it already exists when the
     * server's SessionSdp offer comes back. Empty app names fall back to "default".
     */
    private void makeSession() {
        createRtcEngine(isBackFacing);
        if (imClient == null || imMessageFormat == null) return;
        if (TextUtils.isEmpty(appName)) {
            appName = "default";
        }
        if (TextUtils.isEmpty(appNickname)) {
            appNickname = "default";
        }
        String makeSession = imMessageFormat.buildMakeNewSession(mDUIXBean, appName, appNickname, fofaConversationConfigId, userId, vadSilenceTime, enableLLM);
        Logger.d("MakeNewSession: " + makeSession);
        sendMessage(makeSession);
    }

    /**
     * With no IM client the message is silently dropped.
     */
    private void sendMessage(String msg) {
        if (imClient != null) {
            imClient.sendMessage(msg);
        }
    }

    /**
     * Any previous engine is released first; isMicrophoneMute and audioSource are read as they are
     * at this moment. Each RTC callback below either forwards to listeners or sends signaling over
     * IM.
     */
    private void createRtcEngine(boolean isBackFacing) {
        releaseRtc();
        mRTCEngine = new RtcEngine(mContext, eglBaseContext, mDUIXBean, isBackFacing, isMicrophoneMute, audioSource, new RtcEngine.RTCCallback() {

            @Override
            public void onAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
                for (Callback callback : callbacks) {
                    callback.onAudioSamples(audioFormat, channelCount, sampleRate, data);
                }
            }

            @Override
            public void onSetFailure(String message) {
                for (Callback callback : callbacks) {
                    callback.onError(-1020, -1000, message);
                }
            }

            @Override
            public void onCreateFailure(String message) {
                for (Callback callback : callbacks) {
                    callback.onError(-1020, -1001, message);
                }
            }

            // The local answer is sent to the server first and then applied as the local
            // description; both steps skip silently if their target is null.
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if (imMessageFormat != null) {
                    String sdpMsg = imMessageFormat.buildAnswerSession(sessionDescription.description);
                    sendMessage(sdpMsg);
                }
                if (mRTCEngine != null) {
                    mRTCEngine.setLocalDescription(sessionDescription);
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                // Only the FAILED state reaches listeners, as type -1050; every other ICE state is
                // just logged.
                if (newState == PeerConnection.IceConnectionState.FAILED) {
                    Logger.e("onIceConnectionChange: " + newState);
                    for (Callback callback : callbacks) {
                        callback.onError(-1050, -1000, "RTC connection error");
                    }
                } else {
                    Logger.d("onIceConnectionChange: " + newState);
                }
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                if (imMessageFormat != null) {
                    String iceMsg = imMessageFormat.buildIceCandidate(iceCandidate);
                    sendMessage(iceMsg);
                }
            }

            @Override
            public void onVideoTrack(VideoTrack remoteVideoTrack) {
                for (Callback callback : callbacks) {
                    callback.onVideoTrack(remoteVideoTrack);
                }
            }

            @Override
            public void onCameraTrack(VideoTrack localVideoTrack) {
                for (Callback callback : callbacks) {
                    callback.onCameraTrack(localVideoTrack);
                }
            }
        });
        Logger.d("Use WebRTC: ");
    }

    public interface Callback {

        void onShow();

        void onReady();

        /**
         * type names the failing stage: -1000 session request, with the request's own code; -1010
         * IM connect failed; -1011 server error message; -1020 RTC description; -1030 session
         * destroyed, with the cause as message; -1040 IM link lost; -1050 ICE failed.
         */
        void onError(int type, int code, String message);

        void onVideoTrack(VideoTrack remoteVideoTrack);

        void onCameraTrack(VideoTrack localVideoTrack);

        /**
         * Default methods are optional hooks; listeners override only the events they need.
         */
        default void onMultipleModelSupport() {

        }

        default void onAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {

        }

        default void onTtsSpeakStart() {

        }

        default void onTtsSpeakText(String text) {

        }

        default void onTtsSpeakStop() {

        }

        default void onSpeakStart() {

        }

        default void onSpeakText(String text) {

        }

        default void onSpeakStop() {

        }

        default void onSessionInfo(DUIXBean duixBean) {

        }

        default void onAsrResult(String text, boolean isEnd) {

        }

        default void onIMConnected() {

        }

        default void onSessionMessage(String topic, String params) {

        }
    }

    /**
     * Messages after release are ignored. An "error" object is reported and ends handling.
     * Otherwise the event name selects one branch, and names outside the four cases do nothing.
     * Any JSON exception, such as a missing required field read with getJSONObject, is logged and
     * the message is dropped.
     */
    private void processMessage(String topic, String message) {
        Logger.e(">>>>>> processMessage: " + message);
        if (mClosed) return;
        try {
            JSONObject bodyJson = new JSONObject(message);
            // If "error" exists but is not an object, handling falls through to the event switch.
            if (bodyJson.has("error")) {
                JSONObject errorJson = bodyJson.optJSONObject("error");
                if (errorJson != null) {
                    String code = errorJson.optString("code");
                    String sessionId = errorJson.optString("sessionId");
                    String errMessage = errorJson.optString("message");
                    Logger.w("code: " + code + ", sessionId: " + sessionId + ", errMessage: " + errMessage);
                    // Stays 0 when the code is missing or not an integer; "403" becomes 403, while
                    // "E12" leaves 0.
                    int codeInt = 0;
                    try {
                        codeInt = Integer.parseInt(code);
                    } catch (Exception ignored) {

                    }
                    for (Callback callback : callbacks) {
                        callback.onError(-1011, codeInt, "renderer error sessionId: " + sessionId + " errMessage: " + errMessage);
                    }
                    return;
                }
            }
            String event;
            // The event name is read from "method" when webSocketAddr is non-empty and from
            // "event" otherwise, defaulting to "" so the switch matches nothing.
            if (!TextUtils.isEmpty(webSocketAddr)) {
                event = bodyJson.optString("method", "");
            } else {
                event = bodyJson.optString("event", "");
            }
            Logger.d(">>>>>> processMessage: " + bodyJson);
            switch (event) {

                case "HeartBeat":
                    Logger.d("收到服务端心跳");
                    break;

                // The server sends an offer; createAnswer leads to onCreateSuccess, which returns
                // the answer over IM. Without an engine the offer is dropped.
                case "SessionSdp":
                    JSONObject enterRoomData = bodyJson.getJSONObject("params");
                    JSONObject sdpData = enterRoomData.getJSONObject("sdp");
                    String sdp = sdpData.getString("sdp");
                    if (mRTCEngine != null) {
                        mRTCEngine.createAnswer(new SessionDescription(SessionDescription.Type.OFFER, sdp));
                    }
                    break;

                // A missing candidate object is only logged, but a candidate missing any of its
                // three fields throws and is dropped by the outer catch.
                case "SessionCandidate":
                    JSONObject candidateData = bodyJson.getJSONObject("params");
                    JSONObject candidateObject = candidateData.optJSONObject("candidate");
                    if (candidateObject != null) {
                        String candidate = candidateObject.getString("candidate");
                        String sdpMid = candidateObject.getString("sdpMid");
                        int sdpMLineIndex = candidateObject.getInt("sdpMLineIndex");
                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                        if (mRTCEngine != null) {
                            mRTCEngine.addIceCandidate(iceCandidate);
                            Logger.d("addIceCandidate: " + iceCandidate);
                        }
                    } else {
                        Logger.w("addIceCandidate: data is empty");
                    }
                    break;

                case "SessionState":
                    JSONObject params = bodyJson.optJSONObject("params");
                    if (params != null) {
                        String state = params.optString("state");
                        switch (state) {
                            case "Ready":
                                for (Callback callback : callbacks) {
                                    callback.onReady();
                                }
                                break;
                            case "Show":
                                for (Callback callback : callbacks) {
                                    callback.onShow();
                                }
                                break;

                            case "Destroy":
                                String cause = params.optString("cause");
                                for (Callback callback : callbacks) {
                                    callback.onError(-1030, -1000, cause);
                                }
                                break;

                            case "ttsSpeakStart":
                                for (Callback callback : callbacks) {
                                    callback.onTtsSpeakStart();
                                }
                                break;

                            case "ttsSpeakText":
                                String text = params.optString("text");
                                for (Callback callback : callbacks) {
                                    callback.onTtsSpeakText(text);
                                }
                                break;

                            case "ttsSpeakStop":
                                for (Callback callback : callbacks) {
                                    callback.onTtsSpeakStop();
                                }
                                break;

                            case "speakStart":
                                for (Callback callback : callbacks) {
                                    callback.onSpeakStart();
                                }
                                break;

                            case "speakText":
                                text = params.optString("text");
                                for (Callback callback : callbacks) {
                                    callback.onSpeakText(text);
                                }
                                break;

                            case "speakStop":
                                for (Callback callback : callbacks) {
                                    callback.onSpeakStop();
                                }
                                break;

                            // Both states report text; isEnd is true only for asrStop, so asrData
                            // "hel" gives ("hel", false) and asrStop "hello" gives ("hello",
                            // true).
                            case "asrData":
                            case "asrStop":
                                text = params.optString("text");
                                for (Callback callback : callbacks) {
                                    callback.onAsrResult(text, "asrStop".equals(state));
                                }
                                break;
                            // Any other state is passed on raw, as the topic plus the params
                            // object serialized to a string.
                            default:
                                Logger.d("onSessionMessage");
                                for (Callback callback : callbacks) {
                                    callback.onSessionMessage(topic, params.toString());
                                }
                                break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.e("LiveCore message json error: " + e.getMessage());
        }
    }

    /**
     * Queues the session request on commonExecutor; its first argument is true only when
     * webSocketAddr is non-empty.
     */
    private void checkSig(String token, String conversationId) {
        commonExecutor.execute(new CreateSessionsRequest(!TextUtils.isEmpty(webSocketAddr), token, conversationId, VirtualFactory.region, new CreateSessionsRequest.CreateSessionsCallback() {
            @Override
            public void onSuccess(DUIXBean duixBean) {
                mDUIXBean = duixBean;
                Logger.d("CreateSessionsRequest sessionId: " + mDUIXBean.sessionConfig.sessionId);
                for (Callback callback : callbacks) {
                    callback.onSessionInfo(mDUIXBean);
                }
                if (mDUIXBean.multimodal > 0) {
                    for (Callback callback : callbacks) {
                        callback.onMultipleModelSupport();
                    }
                }
                connect();
            }

            @Override
            public void onError(int code, String message) {
                for (Callback callback : callbacks) {
                    callback.onError(-1000, code, message);
                }
            }
        }));
    }

    /**
     * Listeners are only held here; release clears the list.
     */
    private List<EglRenderer.FrameListener> frameListeners = new ArrayList<>();

    public void removeFrameListener(EglRenderer.FrameListener frameListener) {
        frameListeners.remove(frameListener);
    }

    public void addFrameListener(EglRenderer.FrameListener frameListener) {
        frameListeners.add(frameListener);
    }
}
