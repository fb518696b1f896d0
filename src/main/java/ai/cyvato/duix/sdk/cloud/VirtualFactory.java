/*
 * Holds the process-wide app credentials, region and hostname as static fields, which
 * Player.connect reads, and creates Player instances.
 */
package ai.cyvato.duix.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;

import org.webrtc.EglBase;

public class VirtualFactory {

    public static String HOSTNAME = "duix.example";
    public static String appId;
    public static String appSecret;
    public static String region = BuildConfig.DEFAULT_REGION;

    public static int init(String appId, String appSecret) {
        return init(appId, appSecret, BuildConfig.DEFAULT_REGION);
    }

    /**
     * Returns -1002 for an empty appId and -1003 for an empty secret, leaving earlier values
     * untouched; otherwise stores all three and returns 0. The region is not checked.
     */
    public static int init(String appId, String appSecret, String region) {
        if (TextUtils.isEmpty(appId)) return -1002;
        if (TextUtils.isEmpty(appSecret)) return -1003;
        VirtualFactory.appId = appId;
        VirtualFactory.appSecret = appSecret;
        VirtualFactory.region = region;
        return 0;
    }

    public static Player getPlayer(Context context, EglBase.Context eglBaseContext) {
        return new Player(context, eglBaseContext);
    }

    public static void setHostname(String hostname) {
        HOSTNAME = hostname;
    }

}
