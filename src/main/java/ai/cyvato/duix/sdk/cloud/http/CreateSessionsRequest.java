/*
 * Creates a session with a blocking HTTPS GET when run, parses the JSON reply into a DUIXBean and
 * reports the outcome through the callback. run() does the whole job on the calling thread,
 * including the markPath download, and waits up to 15 s each for connect and read. Failures are
 * sorted by stage into negative codes: -1002 for a non-200 status, -1003 for JSON errors, -1004
 * for a non-zero response code, -1005 when the built bean fails check(), and -1001 for any other
 * exception. The strict flag strips two keys from the conversation data before it is stored as
 * ext.
 */
package ai.cyvato.duix.sdk.cloud.http;

import ai.cyvato.duix.sdk.cloud.Constant;
import ai.cyvato.duix.sdk.cloud.VirtualFactory;
import ai.cyvato.duix.sdk.cloud.bean.DUIXBean;
import ai.cyvato.duix.sdk.cloud.bean.DUIXConfig;
import ai.cyvato.duix.sdk.cloud.bean.MaterialInfo;
import ai.cyvato.duix.sdk.cloud.bean.SessionConfig;
import ai.cyvato.duix.sdk.cloud.util.Logger;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateSessionsRequest implements Runnable {

    /**
     * When true, ttsExtendContent is removed from detailDto and asrLanguage is removed from the
     * conversation data before ext is built.
     */
    private final boolean strict;

    /**
     * Sent as a query parameter and, on success, copied into DUIXConfig.sig.
     */
    private final String sig;

    private final String conversationId;

    /**
     * Optional; it is appended as a region query parameter only when non-empty.
     */
    private final String region;

    /**
     * Called on whatever thread runs this request, so a caller that touches the UI must switch
     * threads itself.
     */
    private final CreateSessionsCallback callback;

    /**
     * Nothing is validated here; a null sig or conversationId is concatenated into the URL as the
     * text null.
     */
    public CreateSessionsRequest(boolean strict, String sig, String conversationId, String region, CreateSessionsCallback callback) {
        this.strict = strict;
        this.sig = sig;
        this.conversationId = conversationId;
        this.region = region;
        this.callback = callback;
    }

    @Override
    public void run() {
        InputStream is = null;
        try {
            String strURL;
            // The host picks the endpoint version: sdk-api.example gets createSessionV2 and any
            // other host gets createSessionV3, with the same query parameters.
            if ("sdk-api.example".equals(VirtualFactory.HOSTNAME)) {
                // sig and conversationId are appended without URL encoding, so they must already
                // be safe to place in a query string.
                strURL = "https://" + VirtualFactory.HOSTNAME + "/duix-openapi-v2/sdk/createSessionV2?sig=" + sig + "&conversationId=" + conversationId;
            } else {
                strURL = "https://" + VirtualFactory.HOSTNAME + "/duix-openapi-v2/sdk/createSessionV3?sig=" + sig + "&conversationId=" + conversationId;
            }
            if (!TextUtils.isEmpty(region)) {
                strURL += "&region=" + region;
            }
            // keep the signature out of the log
            Logger.d("CreateSessionsRequest url:" + strURL.replace("sig=" + sig, "sig=***"));
            URL url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15000 ms; a stalled connect or read throws a timeout exception
            // that ends in -1001.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.connect();
            // getResponseCode() waits for the response. Any status other than 200, including other
            // 2xx codes, goes to the -1002 branch.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // No charset is given, so the platform default applies, which is UTF-8 on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line, which
                // JSON parsing does not mind.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                String responseString = result.toString();
                try {
                    // the response carries credentials and tokens, so only its size is logged
                    Logger.d("CreateSessionsRequest responseString length:" + responseString.length());
                    JSONObject jsonObject = new JSONObject(responseString);
                    // code is compared as a string; optString also turns a numeric 0 in the JSON
                    // into "0", so that form matches as well.
                    String messageCode = jsonObject.optString("code");
                    String messageMsg = jsonObject.optString("message");
                    if ("0".equals(messageCode)) {
                        // All four data sections are required. A missing one throws JSONException
                        // and ends in -1003 before any object is built.
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONObject tokenVOObject = dataObject.getJSONObject("tokenVO");
                        JSONObject sessionRspObject = dataObject.getJSONObject("sessionRsp");
                        JSONObject conversationMaterialObject = dataObject.getJSONObject("conversationMaterial");
                        JSONObject conversationDtoObject = dataObject.getJSONObject("conversationDto");

                        DUIXConfig config = new DUIXConfig();
                        config.appId = tokenVOObject.getString("appId");

                        // From here on, each get* call makes its key mandatory, while opt* calls
                        // and has/isNull checks mark the optional ones.
                        JSONObject jsonMqtt = tokenVOObject.getJSONObject("mqttConfig");
                        config.mqttConfig.broker = jsonMqtt.getString("broker");
                        config.mqttConfig.userName = jsonMqtt.getString("userName");
                        config.mqttConfig.password = jsonMqtt.getString("password");

                        JSONObject rtcConfig = tokenVOObject.getJSONObject("rtcConfig");
                        config.rtcConfig.enableTrickleIce = rtcConfig.optInt("enableTrickleIce");
                        config.rtcConfig.sessionType = rtcConfig.optString("sessionType");

                        // ICE servers are nested under rtcConfig.peeConfig.iceServers, and each
                        // entry must carry urls.
                        JSONObject peeConfig = rtcConfig.getJSONObject("peeConfig");
                        JSONArray iceJSONArray = peeConfig.getJSONArray("iceServers");
                        for (int i = 0; i < iceJSONArray.length(); i++) {
                            DUIXConfig.RTCConfig.ICEServer iceServer = new DUIXConfig.RTCConfig.ICEServer();
                            JSONObject iceItem = iceJSONArray.getJSONObject(i);
                            iceServer.urls = iceItem.getString("urls");
                            // username and credential are optional per entry and stay null when
                            // absent.
                            if (iceItem.has("username")) {
                                iceServer.username = iceItem.getString("username");
                            }
                            if (iceItem.has("credential")) {
                                iceServer.credential = iceItem.getString("credential");
                            }
                            config.rtcConfig.iceServers.add(iceServer);
                        }

                        // asrService and wsService are required, but the asr object is optional;
                        // once asr is present, all seven of its keys are required.
                        config.asrService = tokenVOObject.getString("asrService");
                        if (tokenVOObject.has("asr")) {
                            JSONObject asrObject = tokenVOObject.getJSONObject("asr");
                            config.asr.language = asrObject.getString("language");
                            config.asr.languageIn = asrObject.getString("languageIn");
                            config.asr.region = asrObject.getString("region");
                            config.asr.asrName = asrObject.getString("asrName");
                            config.asr.url = asrObject.getString("url");
                            config.asr.endpoint = asrObject.getString("endpoint");
                            config.asr.endpointSentence = asrObject.getString("endpointSentence");
                        }
                        config.wsService = tokenVOObject.getString("wsService");
                        // The server does not return the signature; the one this request was built
                        // with is stored alongside the parsed config.
                        config.sig = sig;

                        SessionConfig sessionConfig = new SessionConfig();
                        sessionConfig.sessionId = sessionRspObject.getString("sessionId");
                        JSONObject jsonMqttTopic = sessionRspObject.getJSONObject("mqttTopic");
                        // getInt also accepts numeric strings, so "600" and 600 both parse.
                        sessionConfig.expirationTime = jsonMqttTopic.getInt("expirationTime");
                        sessionConfig.topicSub = jsonMqttTopic.getString("topicSub");
                        sessionConfig.topicPub = jsonMqttTopic.getString("topicPub");

                        MaterialInfo materialInfo = new MaterialInfo();
                        materialInfo.userId = conversationMaterialObject.getInt("userId");
                        materialInfo.appId = conversationMaterialObject.getString("appId");
                        materialInfo.appName = conversationMaterialObject.getString("appName");
                        materialInfo.modelSceneId = conversationMaterialObject.getString("modelSceneId");
                        // Only sceneType may be missing or non-numeric: any failure here leaves it
                        // at 0 instead of failing the whole session.
                        try {
                            materialInfo.sceneType = conversationMaterialObject.getInt("sceneType");
                        } catch (Exception e) {
                            materialInfo.sceneType = 0;
                        }
                        materialInfo.backgroundUrl = conversationMaterialObject.getString("backgroundUrl");
                        // templateVideoList is required and copied in order; an empty array gives
                        // an empty list.
                        JSONArray templateVideoList = conversationMaterialObject.getJSONArray("templateVideoList");
                        for (int i = 0; i < templateVideoList.length(); i++) {
                            materialInfo.templateVideoList.add(templateVideoList.getString(i));
                        }
                        materialInfo.corpId = conversationMaterialObject.getString("corpId");
                        // proportion is read twice, once at material level and once inside
                        // humanConfig, and both values are kept.
                        materialInfo.proportion = conversationMaterialObject.getString("proportion");
                        JSONObject humanConfigObject = conversationMaterialObject.getJSONObject("humanConfig");
                        materialInfo.humanConfig.proportion = humanConfigObject.getString("proportion");
                        materialInfo.humanConfig.video_width = humanConfigObject.getInt("video_width");
                        materialInfo.humanConfig.video_height = humanConfigObject.getInt("video_height");
                        materialInfo.humanConfig.human_width = humanConfigObject.getInt("human_width");
                        materialInfo.humanConfig.human_height = humanConfigObject.getInt("human_height");
                        materialInfo.humanConfig.human_x = humanConfigObject.getInt("human_x");
                        materialInfo.humanConfig.human_y = humanConfigObject.getInt("human_y");

                        // markContent is optional and is a JSON document stored as a string, so it
                        // is parsed separately. Any exception inside is only logged, and the
                        // session continues with whatever regions were added before the error.
                        if (!conversationMaterialObject.isNull("markContent")) {
                            String markContent = conversationMaterialObject.getString("markContent");
                            try {
                                JSONObject jsonMarkContent = new JSONObject(markContent);
                                String action_mode = "";
                                // A missing or null action_mode leaves the empty string, which
                                // selects the region branch below.
                                if (jsonMarkContent.has("action_mode") && !jsonMarkContent.isNull("action_mode")) {
                                    action_mode = jsonMarkContent.optString("action_mode", "");
                                }
                                // When action_mode is "SpecialAction", the whole object goes into
                                // new168Region and no regions are read. Any other mode, or none,
                                // parses silence_region and action_region instead.
                                if ("SpecialAction".equals(action_mode)) {
                                    materialInfo.new168Region = jsonMarkContent;
                                } else {
                                    if (!jsonMarkContent.isNull("silence_region")) {
                                        JSONArray silence_region = jsonMarkContent.getJSONArray("silence_region");
                                        for (int regionIndex = 0; regionIndex < silence_region.length(); regionIndex++) {
                                            JSONArray regionArray = silence_region.getJSONArray(regionIndex);
                                            // Only pairs are kept: [[0,120],[300,450,9]] yields
                                            // the single entry {0,120}. A non-array element makes
                                            // getJSONArray throw, which abandons the rest of
                                            // markContent through the catch below.
                                            if (regionArray != null && regionArray.length() == 2) {
                                                int[] region = {regionArray.getInt(0), regionArray.getInt(1)};
                                                materialInfo.silence_region.add(region);
                                            }
                                        }
                                    }

                                    // Same pair rule as silence_region; an exception thrown while
                                    // reading silence_region skips this block entirely.
                                    if (!jsonMarkContent.isNull("action_region")) {
                                        JSONArray action_region = jsonMarkContent.getJSONArray("action_region");
                                        for (int regionIndex = 0; regionIndex < action_region.length(); regionIndex++) {
                                            JSONArray regionArray = action_region.getJSONArray(regionIndex);
                                            if (regionArray != null && regionArray.length() == 2) {
                                                int[] region = {regionArray.getInt(0), regionArray.getInt(1)};
                                                materialInfo.action_region.add(region);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e("markContent error: " + e);
                            }
                        }

                        // download() returns its text directly, so the callback waits until it
                        // finishes. A null or empty result leaves action_params null.
                        if (!conversationMaterialObject.isNull("markPath")) {
                            String markPath = conversationMaterialObject.optString("markPath");
                            if (!TextUtils.isEmpty(markPath)) {
                                String download = new SyncDownloadFile(markPath).download();
                                if (!TextUtils.isEmpty(download)) {
                                    materialInfo.action_params = download;
                                }
                            }
                        }

                        DUIXBean duixBean = new DUIXBean();
                        duixBean.duixConfig = config;
                        duixBean.materialInfo = materialInfo;
                        duixBean.sessionConfig = sessionConfig;
                        // detailDto is optional; imgSize, modelName and applicationType keep their
                        // defaults (null or 0) when absent or null.
                        JSONObject detailDto = conversationDtoObject.optJSONObject("detailDto");
                        if (detailDto != null) {
                            // detailDto is the object nested inside conversationDtoObject, so
                            // removing ttsExtendContent here also drops it from ext.
                            if (strict && detailDto.has("ttsExtendContent")) {
                                detailDto.remove("ttsExtendContent");
                            }
                            if (!detailDto.isNull("imgSize")) {
                                duixBean.imgSize = detailDto.optString("imgSize");
                            }
                            if (!detailDto.isNull("modelName")) {
                                duixBean.modelName = detailDto.optString("modelName");
                            }
                            if (!detailDto.isNull("applicationType")) {
                                duixBean.applicationType = detailDto.optInt("applicationType");
                            }
                        }

                        // Each entry overwrites multimodal and modelCode, so the last entry wins.
                        // For example, entries with multimodal 1 then 0 leave 0, and
                        // supportMultiModel() returns false.
                        JSONArray modelDtoList = conversationDtoObject.optJSONArray("modelDtoList");
                        if (modelDtoList != null) {
                            for (int i = 0; i < modelDtoList.length(); i++) {
                                JSONObject modelDto = modelDtoList.getJSONObject(i);
                                duixBean.multimodal = modelDto.optInt("multimodal");
                                duixBean.modelCode = modelDto.optInt("modelCode");
                            }
                        }

                        // This removal has to come before the toString() below, because ext is a
                        // snapshot of the conversation data taken at that point.
                        if (strict && conversationDtoObject.has("asrLanguage")) {
                            conversationDtoObject.remove("asrLanguage");
                        }
                        // ext keeps all remaining conversation data, including modelDtoList and
                        // detailDto, as JSON text.
                        duixBean.ext = conversationDtoObject.toString();

                        // agoraDto is optional, and optString gives empty strings for missing
                        // keys. This request never sets agoraEnable, so isAgoraEnable() is false
                        // on the returned bean unless a caller sets that flag.
                        if (dataObject.has("agoraDto") && !dataObject.isNull("agoraDto")) {
                            JSONObject agoraDto = dataObject.optJSONObject("agoraDto");
                            if (agoraDto != null) {
                                duixBean.agoraConfig.remoteToken = agoraDto.optString("remoteToken");
                                duixBean.agoraConfig.localToken = agoraDto.optString("localToken");
                                duixBean.agoraConfig.remoteUid = agoraDto.optLong("remoteUid");
                                duixBean.agoraConfig.localUid = agoraDto.optLong("localUid");
                                duixBean.agoraConfig.channelId = agoraDto.optString("channelId");
                            }
                        }

                        // On failure, the -1005 message carries the bean's toString() for
                        // diagnosis.
                        if (duixBean.check()) {
                            callback.onSuccess(duixBean);
                        } else {
                            callback.onError(-1005, "CreateSessionsRequest duixBean:" + duixBean);
                        }

                    } else {
                        // The server's own code and message go into the text, while the numeric
                        // code passed is always -1004.
                        callback.onError(Constant.SUBTYPE_CODE_RESULT_ERROR, "CreateSessionsRequest code:" + messageCode + " msg: " + messageMsg);
                    }
                } catch (JSONException e) {
                    callback.onError(Constant.SUBTYPE_CODE_PARSE_ERROR, "CreateSessionsRequest: " + e);
                }
            } else {
                // getResponseMessage gives the HTTP reason phrase; the body of the error response
                // is not read, and disconnect closes the connection it came on.
                String responseMessage = conn.getResponseMessage();
                conn.disconnect();
                callback.onError(Constant.SUBTYPE_CODE_HTTP_ERROR, "CreateSessionsRequest httpCode: " + code + " msg: " + responseMessage);
            }
        } catch (Exception e) {
            // Catches malformed URLs, connection and timeout failures, and any non-JSON exception
            // from parsing or from the markPath download.
            callback.onError(Constant.SUBTYPE_CODE_NETWORK_ERROR, "CreateSessionsRequest: " + e);
        } finally {
            // is is set only on the 200 path. Closing it is enough for the reader that wraps it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An implementation receives either a bean that passed check() or a negative code with a text
     * message.
     */
    public interface CreateSessionsCallback {
        void onSuccess(DUIXBean duixBean);

        void onError(int code, String message);
    }
}
