/*
 * Holds everything one created session needs: server connection settings, the material, the
 * session topics and an ext string, plus optional agoraConfig values. CreateSessionsRequest fills
 * it and hands it to its callback only after check() passes. message() names whichever required
 * parts are null, or empty for ext.
 */
package ai.cyvato.duix.sdk.cloud.bean;

import android.text.TextUtils;

public class DUIXBean {

    public String imgSize;
    public int multimodal;
    public int modelCode;
    public String modelName;
    public boolean enableNotInferenceWhenSlienceAudio = true;

    public int applicationType;

    public DUIXConfig duixConfig;
    public MaterialInfo materialInfo;
    public SessionConfig sessionConfig;

    public boolean agoraEnable;
    public AgoraConfig agoraConfig = new AgoraConfig();

    public String ext;

    /**
     * The three sub-objects must be set and ext must be non-empty. agoraConfig is not part of this
     * test, because it is optional.
     */
    public boolean check() {

        return duixConfig != null &&
                materialInfo != null &&
                sessionConfig != null &&
                !TextUtils.isEmpty(ext);
    }

    public boolean supportMultiModel(){
        return multimodal > 0;
    }

    public void setEnableNotInferenceWhenSilenceAudio(boolean enable){
        this.enableNotInferenceWhenSlienceAudio = enable;
    }

    /**
     * agoraConfig starts non-null from its initializer. The result is true only when the flag is
     * set and agoraConfig.check() passes.
     */
    public boolean isAgoraEnable() {
        return agoraEnable && agoraConfig.check();
    }

    public static class AgoraConfig {
        public String remoteToken;
        public String localToken;
        public long remoteUid;
        public long localUid;
        public String channelId;

        /**
         * remoteUid and localUid are not tested, so zero uids still pass.
         */
        public boolean check() {
            return !TextUtils.isEmpty(remoteToken)
                    && !TextUtils.isEmpty(localToken)
                    && !TextUtils.isEmpty(channelId);
        }
    }

    /**
     * Builds a space-prefixed list of the null parts, with ext also named when empty. For example,
     * when only sessionConfig is missing it returns " sessionConfig == null"; when nothing is
     * missing it returns an empty string.
     */
    public String message() {
        String msg = "";
        if (duixConfig == null) {
            msg += " duixConfig == null";
        }
        if (materialInfo == null) {
            msg += " materialInfo == null";
        }
        if (sessionConfig == null) {
            msg += " sessionConfig == null";
        }
        if (TextUtils.isEmpty(ext)) {
            msg += " ext is empty";
        }
        return msg;
    }

    @Override
    public String toString() {
        return "DUIXBean{" +
                ", imgSize='" + imgSize + '\'' +
                ", multimodal=" + multimodal +
                ", modelCode=" + modelCode +
                ", duixConfig=" + duixConfig +
                ", materialInfo=" + materialInfo +
                ", sessionConfig=" + sessionConfig +
                ", ext='" + ext + '\'' +
                '}';
    }
}
