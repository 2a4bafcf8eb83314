/*
 * Static wrappers routing SDK logs to android.util.Log by level. Under Robolectric, ShadowLog
 * records them, and ConfigFetchTest counts those records.
 */
package com.apptimize;

import android.util.Log;

class SdkLog {
    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    static void report(String tag, String msg, Throwable t) {
        Log.wtf(tag, msg, t);
    }
}
