/*
 * Stand-in for the host app's logger, which the integrating app provides at run time. It writes
 * to android.util.Log.
 */
package ctrip.foundation.util;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
