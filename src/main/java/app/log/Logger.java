/*
 * Thin static wrappers over android.util.Log with one fixed tag. log writes at the same level as
 * debug, and there is no error level.
 */
package app.log;

import android.util.Log;

/** The app's static logger: every log line goes to logcat under one tag. */
public final class Logger {
    private static final String TAG = "troe";

    private Logger() {
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
