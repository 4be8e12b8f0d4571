/*
 * Stand-in for the host app's analytics, which the integrating app provides at run time. Each
 * event is written to android.util.Log under the tag "ActionLog", where the example and the tests
 * read it.
 */
package ctrip.base.logical.util;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class CtripActionLogUtil {
    public static final String TAG = "ActionLog";

    public static void logPage(String pageCode) {
        Log.i(TAG, "page " + pageCode);
    }

    public static void logCode(String code) {
        Log.i(TAG, "code " + code);
    }

    public static void logTrace(String code, Map<String, Object> params) {
        Log.i(TAG, "trace " + code + " " + new TreeMap<String, Object>(params));
    }
}
