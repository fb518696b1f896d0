/*
 * Builds the JSON text of the signaling requests for one streaming session: creating the session
 * with its layered resource list, answering the WebRTC offer, sending ICE candidates, speaking
 * audio or text, asking a question, interrupting speech, changing an action label and destroying
 * the session. The five identity values are fixed in the constructor and reused by every builder,
 * so one instance belongs to one session. Each builder makes a fresh JSONObject, adds an envelope
 * (numeric or string id, method, and for most, sender, token, appId and conversationId), nests a
 * params object carrying sessionId, and returns its toString(). No call order is enforced here;
 * the caller decides when each message is sent.
 */
package ai.cyvato.duix.sdk.cloud;

import ai.cyvato.duix.sdk.cloud.bean.DUIXBean;
import ai.cyvato.duix.sdk.cloud.util.Logger;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class IMMessageFormat {
    /**
     * Package-private and never reassigned after construction. With org.json, putting a null value
     * removes the key, so a null here leaves that key out of every message.
     */
    String appId;
    String conversationId;
    String sessionId;
    String token;
    String clientId;
    /**
     * Stores the values as given, with no checks.
     */
    public IMMessageFormat(String appId, String conversationId, String sessionId, String token, String clientId){
        this.appId = appId;
        this.conversationId = conversationId;
        this.sessionId = sessionId;
        this.token = token;
        this.clientId = clientId;
    }

    /**
     * Returns the MakeNewSession request (id 1). duixBean, its materialInfo and humanConfig must
     * be non-null, and in the non-"168" path templateVideoList, action_region and silence_region
     * must be too. A NullPointerException is not a JSONException, so it escapes to the caller
     * instead of being caught below.
     */
    public String buildMakeNewSession(DUIXBean duixBean, String appName, String appNickname,int fofaConversationConfigId, long userId, int vadSilenceTime, int enableLLM){
        JSONObject start = new JSONObject();
        try {
            start.put("id", 1);
            start.put("method", "MakeNewSession");
            start.put("sender", clientId);
            start.put("token",token);
            start.put("appId", appId);
            start.put("conversationId", conversationId);
            start.put("sessionId", sessionId);
            start.put("nation", 0);
            JSONObject params = new JSONObject();
            params.put("sessionId", sessionId);
            // The rule is chosen first by imgSize, then by applicationType; only multimodal == 1
            // picks the video variant. For example, imgSize "168" with multimodal 0 gives
            // LocalDigitExWithLiveKitAgent, and a null imgSize with applicationType 10 and
            // multimodal 1 gives LocalZeroDigitWithVideoLiveKitAgent. Anything else falls to the
            // DTHuman rules.
            String rule;
            if("168".equals(duixBean.imgSize)){
                if(duixBean.multimodal==1){
                    rule = "LocalDigitExWithVideoLiveKitAgent";
                }else{
                    rule = "LocalDigitExWithLiveKitAgent";
                }
            }
            else if(duixBean.applicationType == 10){
                if(duixBean.multimodal==1){
                    rule = "LocalZeroDigitWithVideoLiveKitAgent";
                }else{
                    rule = "LocalZeroDigitWithLiveKitAgent";
                }
            }else{
                if(duixBean.multimodal==1){
                    rule = "DTHumanLivestreamWithVideoLiveKitAgent";
                }else{
                    rule = "DTHumanLivestreamWithLiveKitAgent";
                }
            }
            Logger.d("rule: "+rule);
            params.put("rule", rule);
            params.put("mixMode", "normal");
            // The same video width and height also size the optional background resource, so the
            // two stay in step.
            JSONObject videoSize = new JSONObject();
            videoSize.put("width",  duixBean.materialInfo.humanConfig.video_width);
            videoSize.put("height", duixBean.materialInfo.humanConfig.video_height);
            params.put("videoSize", videoSize);
            params.put("enableRec", false);
            JSONObject recMode = new JSONObject();
            recMode.put("type", "A1V2A2");
            params.put("recMode", recMode);
            params.put("recRule", "RecAiFaceInteract");
            // Resources go in a fixed order: the transport as "center", then the human as
            // "center", then an optional "back" image, then the ext agent as "center".
            JSONArray resList = new JSONArray();
            // center res
            JSONObject rtcRes = new JSONObject();
            JSONObject resOptionsRTC = new JSONObject();
            // The short-circuit && means agoraConfig is read only when the flag is set. If check()
            // returns false, the request quietly falls back to the plain rtc transport. userId is
            // filled from remoteUid and remoteId from localUid.
            if(duixBean.agoraEnable && duixBean.agoraConfig.check()) {
                resOptionsRTC.put("type", "agora");
                resOptionsRTC.put("token", duixBean.agoraConfig.remoteToken);
                resOptionsRTC.put("channelId", duixBean.agoraConfig.channelId);
                resOptionsRTC.put("userId", duixBean.agoraConfig.remoteUid);
                resOptionsRTC.put("remoteId", duixBean.agoraConfig.localUid);
            }
            else {
                // Transport settings on this branch are constants, not taken from duixBean; the
                // data channel is named msgDuix and trickle ICE is on, which matches the separate
                // AddSessionCandidate messages.
                resOptionsRTC.put("type", "rtc");
                resOptionsRTC.put("dataChannelName", "msgDuix");
                resOptionsRTC.put("enableTrickleIce", true);
                resOptionsRTC.put("timeToConnected", 60000);
                resOptionsRTC.put("timeToReconnected", 60000);
                resOptionsRTC.put("vpxMaxBitrate", 15000);
                resOptionsRTC.put("vpxMinBitrate", 10000);
            }
            rtcRes.put("resOptions", resOptionsRTC);
            rtcRes.put("type", "center");
            resList.put(rtcRes);
            // human res
            JSONObject humanRes = new JSONObject();
            // Must match the "168" test used for the rule above, or the rule and the human
            // resource type would disagree.
            if (!TextUtils.isEmpty(duixBean.imgSize) && "168".equals(duixBean.imgSize)){
                JSONObject resOptionsLocalDigit = new JSONObject();
                resOptionsLocalDigit.put("name", "localdigitex");
                resOptionsLocalDigit.put("type", "localdigitex");
                resOptionsLocalDigit.put("udCode", duixBean.materialInfo.modelSceneId);
                // matting is derived as 1 - sceneType: sceneType 0 gives 1 and sceneType 1 gives
                // 0. No range check is made, so sceneType 2 would send -1.
                resOptionsLocalDigit.put("matting", 1-duixBean.materialInfo.sceneType);
                // new168Region takes precedence over action_params. A region is sent as actionJson
                // with bodyPlayMode normal. Otherwise the action_params string is parsed and sent
                // with bodyPlayMode adaptive. Malformed text throws in the JSONObject constructor
                // before any put, so none of the three keys are added and only a log line remains.
                if(duixBean.materialInfo.new168Region!=null){
                    try {
                        resOptionsLocalDigit.put("actionJson", duixBean.materialInfo.new168Region);
                        resOptionsLocalDigit.put("duix_stream_action", 1);
                        resOptionsLocalDigit.put("bodyPlayMode", "normal");
                    }
                    catch (Exception e) {
                        Logger.e("Parse action params error: " + e);
                    }
                }
                else if (!TextUtils.isEmpty(duixBean.materialInfo.action_params)){
                    try {
                        JSONObject actionParams = new JSONObject(duixBean.materialInfo.action_params);
                        resOptionsLocalDigit.put("action_params", actionParams);
                        resOptionsLocalDigit.put("duix_stream_action", 1);
                        resOptionsLocalDigit.put("bodyPlayMode", "adaptive");
                    }
                    catch (Exception e) {
                        Logger.e("Parse action params error: " + e);
                    }
                }

                humanRes.put("resOptions", resOptionsLocalDigit);

                // Places the human layer inside the video frame using humanConfig coordinates.
                JSONObject drawOptions = new JSONObject();
                drawOptions.put("x", duixBean.materialInfo.humanConfig.human_x);
                drawOptions.put("y", duixBean.materialInfo.humanConfig.human_y);
                drawOptions.put("width", duixBean.materialInfo.humanConfig.human_width);
                drawOptions.put("height", duixBean.materialInfo.humanConfig.human_height);
                humanRes.put("drawOptions", drawOptions);
                humanRes.put("type", "center");
                resList.put(humanRes);
            }
            else{
                // For the non-"168" path, applicationType 10 yields a localzerodigit resource with
                // the same udCode, matting and action keys as above. Any other type yields a bare
                // dthuman resource that has only type and name before audioDriven is added.
                JSONObject resOptionsDHHuman = new JSONObject();
                if (duixBean.applicationType == 10){
                    resOptionsDHHuman.put("type", "localzerodigit");
                    resOptionsDHHuman.put("name", "localzerodigit");
                    resOptionsDHHuman.put("udCode", duixBean.materialInfo.modelSceneId);
                    resOptionsDHHuman.put("matting", 1-duixBean.materialInfo.sceneType);
                    if(duixBean.materialInfo.new168Region!=null){
                        try {
                            resOptionsDHHuman.put("actionJson", duixBean.materialInfo.new168Region);
                            resOptionsDHHuman.put("duix_stream_action", 1);
                            resOptionsDHHuman.put("bodyPlayMode", "normal");
                        }
                        catch (Exception e) {
                            Logger.e("Parse action params error: " + e);
                        }
                    }
                    else if (!TextUtils.isEmpty(duixBean.materialInfo.action_params)){
                        try {
                            JSONObject actionParams = new JSONObject(duixBean.materialInfo.action_params);
                            resOptionsDHHuman.put("action_params", actionParams);
                            resOptionsDHHuman.put("duix_stream_action", 1);
                            resOptionsDHHuman.put("bodyPlayMode", "adaptive");
                        }
                        catch (Exception e) {
                            Logger.e("Parse action params error: " + e);
                        }
                    }
                }
                else{
                    resOptionsDHHuman.put("type", "dthuman");
                    resOptionsDHHuman.put("name", "dthuman");
                }
                // The audioDriven block is attached in both sub-cases of this branch, so even a
                // localzerodigit resource carries templates.
                JSONObject audioDriven = new JSONObject();
                audioDriven.put("enableNotInferenceWhenSlienceAudio", duixBean.enableNotInferenceWhenSlienceAudio);
                audioDriven.put("mode", "livestream");
                audioDriven.put("quarter", 0);
                audioDriven.put("bodyPlayMode", "smoothstandard");
                JSONArray templates = new JSONArray();
                JSONObject template = new JSONObject();
                template.put("matting", 1-duixBean.materialInfo.sceneType);
                JSONArray sequenceJSONList = new JSONArray();
                // Sequence order follows the list order. An empty list sends an empty sequence
                // array rather than omitting the key.
                for (String sequence:duixBean.materialInfo.templateVideoList) {
                    sequenceJSONList.put(sequence);
                }
                template.put("sequence", sequenceJSONList);
                template.put("udCode", duixBean.materialInfo.modelSceneId);
                // This repeats the action choice for the template. In the action_params case,
                // however, the parsed object goes under actionJson, not action_params, and no
                // bodyPlayMode is set on the template.
                if(duixBean.materialInfo.new168Region!=null){
                    try {
                        template.put("actionJson", duixBean.materialInfo.new168Region);
                        template.put("duix_stream_action", 1);
                        template.put("bodyPlayMode", "normal");
                    }
                    catch (Exception e) {
                        Logger.e("Parse action params error: " + e);
                    }
                }
                else if (!TextUtils.isEmpty(duixBean.materialInfo.action_params)){
                    try {
                        JSONObject actionParams = new JSONObject(duixBean.materialInfo.action_params);
                        template.put("actionJson", actionParams);
                        template.put("duix_stream_action", 1);
                    }
                    catch (Exception e) {
                        Logger.e("Parse action params error: " + e);
                    }
                }

                // Each region is an int[] read at indexes 0 and 1, so an array shorter than two
                // throws ArrayIndexOutOfBoundsException, which is not caught here. An empty list
                // omits actionAreaList entirely. For example, [[0,50]] becomes
                // [{"start":0,"end":50}].
                if (duixBean.materialInfo.action_region.size() > 0){
                    JSONArray actionAreaList = new JSONArray();
                    for (int[] item : duixBean.materialInfo.action_region){
                        JSONObject areaItem = new JSONObject();
                        areaItem.put("start", item[0]);
                        areaItem.put("end", item[1]);
                        actionAreaList.put(areaItem);
                    }
                    template.put("actionAreaList", actionAreaList);
                }

                // Same conversion and edge cases as the action regions, under the key
                // silenceAreaList.
                if(duixBean.materialInfo.silence_region.size() > 0){
                    JSONArray silenceAreaList = new JSONArray();
                    for (int[] item : duixBean.materialInfo.silence_region){
                        JSONObject areaItem = new JSONObject();
                        areaItem.put("start", item[0]);
                        areaItem.put("end", item[1]);
                        silenceAreaList.put(areaItem);
                    }
                    template.put("silenceAreaList", silenceAreaList);
                }
                templates.put(template);
                audioDriven.put("templates", templates);

                // scripts is always sent, and always as an empty array.
                JSONArray scripts = new JSONArray();
                audioDriven.put("scripts", scripts);

                resOptionsDHHuman.put("audioDriven", audioDriven);

                humanRes.put("resOptions", resOptionsDHHuman);
                JSONObject drawOptions = new JSONObject();
                drawOptions.put("x", duixBean.materialInfo.humanConfig.human_x);
                drawOptions.put("y", duixBean.materialInfo.humanConfig.human_y);
                drawOptions.put("width", duixBean.materialInfo.humanConfig.human_width);
                drawOptions.put("height", duixBean.materialInfo.humanConfig.human_height);
                humanRes.put("drawOptions", drawOptions);
                humanRes.put("type", "center");
                resList.put(humanRes);
            }
            // back res
            if (!TextUtils.isEmpty(duixBean.materialInfo.backgroundUrl)){
                JSONObject bgRes = new JSONObject();
                JSONObject resOptionsBg = new JSONObject();
                resOptionsBg.put("type", "image");
                resOptionsBg.put("url", duixBean.materialInfo.backgroundUrl);
                bgRes.put("resOptions", resOptionsBg);

                JSONObject drawOptionsBg = new JSONObject();
                drawOptionsBg.put("width", duixBean.materialInfo.humanConfig.video_width);
                drawOptionsBg.put("height", duixBean.materialInfo.humanConfig.video_height);
                drawOptionsBg.put("x", 0);
                drawOptionsBg.put("y", 0);
                bgRes.put("drawOptions", drawOptionsBg);
                bgRes.put("type", "back");
                resList.put(bgRes);
            }
            //ext
            try{
                JSONObject agentExt = new JSONObject(duixBean.ext);
                JSONObject sessionInfo = new JSONObject();
                // Empty or null appName and appNickname are omitted rather than sent as empty
                // strings; fofaConversationConfigId, userId, sessionId and enableLLM are always
                // sent.
                if(!TextUtils.isEmpty(appName)) {
                    sessionInfo.put("appName", appName);
                }
                JSONObject extContext = new JSONObject();
                if(!TextUtils.isEmpty(appNickname)) {
                    extContext.put("appNickname", appNickname);
                }
                extContext.put("fofaConversationConfigId", fofaConversationConfigId);
                sessionInfo.put("extContext", extContext);
                sessionInfo.put("userId", userId);
                sessionInfo.put("sessionId", sessionId);
                // Zero or negative values leave vadSilenceTime out of the request entirely.
                if(vadSilenceTime>0){
                    sessionInfo.put("vadSilenceTime", vadSilenceTime);
                }
                sessionInfo.put("enableLLM",enableLLM);
                agentExt.put("sessionInfo",sessionInfo);
                JSONObject extOptions = new JSONObject();
                extOptions.put("ext",agentExt);
                extOptions.put("type", "livekitagent");
                extOptions.put("name", "livekitagent");
                // The detection flags follow the same precedence as the rule. "168" sets only
                // detectVoiceFeatures true; applicationType 10 sets detectVoiceFeatures true and
                // detectType 1; all others set only detectType 0.
                if ("168".equals(duixBean.imgSize)){
                    extOptions.put("detectVoiceFeatures", true);
                }else if (duixBean.applicationType == 10){
                    extOptions.put("detectVoiceFeatures", true);
                    extOptions.put("detectType", 1);
                }
                else{
                    extOptions.put("detectType", 0);
                }
                JSONObject agentRes = new JSONObject();
                agentRes.put("resOptions", extOptions);
                agentRes.put("type", "center");
                resList.put(agentRes);
            }
            catch (Exception e){
                Logger.e("agentExt error: "+e);
            }

            params.put("resList", resList);
            start.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return start.toString();
    }

    /**
     * Wraps the local SDP as an answer in an AnswerSession request (id 2); sessionId appears both
     * in the envelope and in params.
     */
    public String buildAnswerSession(String localSdp){
        JSONObject answerSession = new JSONObject();
        try {
            answerSession.put("token",token);
            answerSession.put("id" ,2);
            answerSession.put("sender",clientId);
            answerSession.put("method","AnswerSession");
            answerSession.put("appId",appId);
            answerSession.put("conversationId",conversationId);
            answerSession.put("sessionId", sessionId);
            JSONObject params = new JSONObject();
            JSONObject sdp = new JSONObject();
            sdp.put("type", "answer");
            sdp.put("sdp", localSdp);
            params.put("sdp", sdp);
            params.put("sessionId", sessionId);
            answerSession.put("params",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answerSession.toString();
    }

    /**
     * Sends one local ICE candidate (id 3) with its sdp, mid, line index, server URL and adapter
     * type name. Here sessionId is only inside params. A null adapterType throws
     * NullPointerException from name(), outside the JSONException catch.
     */
    public String buildIceCandidate(IceCandidate iceCandidate){
        JSONObject addSessionCandidate = new JSONObject();
        try {
            addSessionCandidate.put("token",token);
            addSessionCandidate.put("appId",appId);
            addSessionCandidate.put("conversationId", conversationId);
            addSessionCandidate.put("sender", clientId);
            addSessionCandidate.put("id" ,3);
            addSessionCandidate.put("method","AddSessionCandidate");
            JSONObject params = new JSONObject();
            JSONObject candidate = new JSONObject();
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidate.put("serverUrl", iceCandidate.serverUrl);
            candidate.put("adapterType", iceCandidate.adapterType.name());
            params.put("candidate",candidate);
            params.put("sessionId",sessionId);
            addSessionCandidate.put("params",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addSessionCandidate.toString();
    }

    /**
     * Asks the agent resource to play the audio at wavUrl. The id here is the string "13", not a
     * number as in most other requests. ext is sent as a plain string, not parsed, and interrupt
     * is passed through to the server.
     */
    public String buildWavPlay(String wavUrl, String ext, boolean interrupt){
        JSONObject answer = new JSONObject();
        try {
            answer.put("id" ,"13");
            answer.put("sender",clientId);
            answer.put("token",token);
            answer.put("appId",appId);
            answer.put("conversationId", conversationId);
            answer.put("method","ExecSessionResList");
            JSONObject params = new JSONObject();
            params.put("sessionId",sessionId);
            JSONArray executeList = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("name", "livekitagent");
            JSONObject options = new JSONObject();
            options.put("method", "speakAudio");
            JSONObject args = new JSONObject();
            args.put("audioUrl", wavUrl);
            args.put("ext", ext);
            args.put("interrupt", interrupt);
            options.put("args", args);
            obj.put("options", options);
            executeList.put(obj);
            params.put("executeList",executeList);
            answer.put("params",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer.toString();
    }

    /**
     * Same message shape as buildWavPlay, but with method speakText and the text in place of
     * audioUrl.
     */
    public String buildTextPlay(String text, String ext, boolean interrupt){
        JSONObject answer = new JSONObject();
        try {
            answer.put("id" ,"13");
            answer.put("sender",clientId);
            answer.put("token",token);
            answer.put("appId",appId);
            answer.put("conversationId", conversationId);
            answer.put("method","ExecSessionResList");
            JSONObject params = new JSONObject();
            params.put("sessionId",sessionId);
            JSONArray executeList = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("name", "livekitagent");
            JSONObject options = new JSONObject();
            options.put("method", "speakText");
            JSONObject args = new JSONObject();
            args.put("text", text);
            args.put("ext", ext);
            args.put("interrupt", interrupt);
            options.put("args", args);
            obj.put("options", options);
            executeList.put(obj);
            params.put("executeList",executeList);
            answer.put("params",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer.toString();
    }

    /**
     * Same shape again with method askText; only the method name distinguishes a question from
     * text to be spoken.
     */
    public String buildTextQA(String text, String ext, boolean interrupt){
        JSONObject answer = new JSONObject();
        try {
            answer.put("id" ,"13");
            answer.put("sender",clientId);
            answer.put("token",token);
            answer.put("appId",appId);
            answer.put("conversationId", conversationId);
            answer.put("method","ExecSessionResList");
            JSONObject params = new JSONObject();
            params.put("sessionId",sessionId);
            JSONArray executeList = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("name", "livekitagent");
            JSONObject options = new JSONObject();
            options.put("method", "askText");
            JSONObject args = new JSONObject();
            args.put("text", text);
            args.put("ext", ext);
            args.put("interrupt", interrupt);
            options.put("args", args);
            obj.put("options", options);
            executeList.put(obj);
            params.put("executeList",executeList);
            answer.put("params",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer.toString();
    }

    /**
     * Interrupts current speech with breakCurVoice. Unlike the other builders, the envelope
     * carries only a numeric id, the method and params, with no token, sender, appId or
     * conversationId, and args is an empty array rather than an object.
     */
    public String buildPlayStop(){
        JSONObject json = new JSONObject();
        try {
            json.put("id", 13);
            json.put("method", "ExecSessionResList");
            JSONObject params = new JSONObject();
            params.put("sessionId", sessionId);
            JSONArray executeList = new JSONArray();
            JSONObject execute = new JSONObject();
            execute.put("name", "livekitagent");
            JSONObject options = new JSONObject();
            options.put("method", "breakCurVoice");
            JSONArray args = new JSONArray();
            options.put("args", args);
            execute.put("options", options);
            executeList.put(execute);
            params.put("executeList", executeList);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Destroys the session with DestroySession (id 8), repeating sessionId at the top level and in
     * params, with cause always an empty string.
     */
    public String buildStop(){
        JSONObject stop = new JSONObject();
        try {
            stop.put("token",token);
            stop.put("appId",appId);
            stop.put("conversationId", conversationId);
            stop.put("sender", clientId);
            stop.put("id", 8);
            stop.put("method","DestroySession");
            stop.put("sessionId",sessionId);
            JSONObject params = new JSONObject();
            params.put("sessionId",sessionId);
            params.put("cause", "");
            stop.put("params",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stop.toString();
    }

    /**
     * Sends changeActionLabel to the resource named dthuman, using id 8 like DestroySession. The
     * label string is passed as is.
     */
    public String buildAction(String actionLabel){
        JSONObject action = new JSONObject();
        try {
            action.put("token",token);
            action.put("appId",appId);
            action.put("conversationId", conversationId);
            action.put("sender", clientId);
            action.put("id", 8);
            action.put("method","ExecSessionResList");
            action.put("sessionId",sessionId);
            JSONObject params = new JSONObject();
            params.put("sessionId",sessionId);
            JSONArray executeList = new JSONArray();
            JSONObject execute = new JSONObject();
            execute.put("name", "dthuman");
            JSONObject options = new JSONObject();
            options.put("method", "changeActionLabel");
            JSONObject args = new JSONObject();
            args.put("action_label", actionLabel);
            options.put("args", args);
            execute.put("options", options);
            executeList.put(execute);
            params.put("executeList",executeList);
            action.put("params",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return action.toString();
    }
}
