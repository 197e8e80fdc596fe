/*
 * Each overload without a tag delegates to the tagged one with the default tag. Every message
 * passes through String.valueOf, so a null message is logged as the text "null".
 */
package br.org.mivofen.smartcleanup.utils.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, with a default tag when none is given.
 */
public final class WrapperLog {

    private static final String TAG = "SmartCleanUp";

    private WrapperLog() {
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Unlike the other error overloads, this one always uses the default tag and passes the
     * throwable along so its stack trace is logged.
     */
    public static void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
