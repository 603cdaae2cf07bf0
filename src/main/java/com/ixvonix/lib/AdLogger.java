/*
 * Static helpers that pass the caller's tag and message to Log.i, Log.d and Log.e, for info, debug
 * and error.
 */
package com.ixvonix.lib;

import android.util.Log;

/**
 * Ad library logging through android.util.Log.
 */
public final class AdLogger {

    private AdLogger() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
