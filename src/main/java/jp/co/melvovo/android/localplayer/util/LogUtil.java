/*
 * Static pass-throughs to android.util.Log: log writes at info level, debug and d both write at
 * debug level, and error also logs the throwable's stack trace.
 */
package jp.co.melvovo.android.localplayer.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used throughout the app.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
