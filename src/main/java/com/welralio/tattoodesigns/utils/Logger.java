/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text null
 * instead of failing.
 */
package com.welralio.tattoodesigns.utils;

import android.util.Log;

/**
 * The app's log: debug and info lines under a tag, and caught exceptions with their stack trace.
 */
public class Logger {

    private static final String TAG = "TattooDesigns";

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        // Every error goes under the fixed tag, and passing the throwable adds its stack trace to
        // the line.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
