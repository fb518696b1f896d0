/*
 * The library's log: every message goes to android.util.Log under the one tag DUIX.
 */
package ai.cyvato.duix.sdk.cloud.util;

import android.util.Log;

public class Logger {

    public static final String TAG = "DUIX";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
