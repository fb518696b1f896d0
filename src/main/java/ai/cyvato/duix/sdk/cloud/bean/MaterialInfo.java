/*
 * Describes the material behind a session: app and scene ids, a background, the template video
 * list, where the human sits inside the video, and action data taken from markContent and
 * markPath. CreateSessionsRequest fills it. The two region lists and new168Region are
 * alternatives, chosen by the markContent action_mode.
 */
package ai.cyvato.duix.sdk.cloud.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MaterialInfo {
    public int userId;
    public String appId;
    public String appName;
    public String modelSceneId;
    public int sceneType;
    public String backgroundUrl;
    public List<String> templateVideoList = new ArrayList<>();
    public String corpId;
    public String proportion;
    public HumanConfig humanConfig = new HumanConfig();

    /**
     * Each entry is a two-int pair from markContent, and pairs of any other length are skipped.
     * Both lists stay empty when action_mode is SpecialAction.
     */
    public List<int[]> action_region = new ArrayList<>();
    public List<int[]> silence_region = new ArrayList<>();

    /**
     * Raw text downloaded from markPath; null when there is no markPath or the download returns
     * nothing.
     */
    public String action_params;

    /**
     * The whole parsed markContent object, set only when action_mode is SpecialAction and null
     * otherwise.
     */
    public JSONObject new168Region;

    public static class HumanConfig {
        public String proportion;
        public int video_width;
        public int video_height;
        public int human_width;
        public int human_height;
        public int human_x;
        public int human_y;

        @Override
        public String toString() {
            return "HumanConfig{" +
                    "proportion='" + proportion + '\'' +
                    ", video_width=" + video_width +
                    ", video_height=" + video_height +
                    ", human_width=" + human_width +
                    ", human_height=" + human_height +
                    ", human_x=" + human_x +
                    ", human_y=" + human_y +
                    '}';
        }
    }

    /**
     * The region lists print only their sizes, since int[] entries would print as object
     * references.
     */
    @Override
    public String toString() {
        return "MaterialInfo{" +
                "userId=" + userId +
                ", appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", modelSceneId='" + modelSceneId + '\'' +
                ", sceneType=" + sceneType +
                ", backgroundUrl='" + backgroundUrl + '\'' +
                ", templateVideoList=" + templateVideoList +
                ", corpId='" + corpId + '\'' +
                ", proportion='" + proportion + '\'' +
                ", humanConfig=" + humanConfig +
                ", silence_region=" + silence_region.size() +
                ", action_region=" + action_region.size() +
                '}';
    }
}
