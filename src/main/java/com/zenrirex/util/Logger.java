package com.zenrirex.util;

import android.util.Log;

/**
 * Log output of the app, on when AppSetup.init was told debug.
 */
public class Logger {
    static String tag = "App";
    static boolean enabled = true;

    public static void log(String message) {
        if (enabled) Log.i(tag, message);
    }

    public static void debug(String source, String message) {
        if (enabled) Log.d(tag, source + ": " + message);
    }

    public static void error(String source, Throwable e) {
        Log.e(tag, source, e);
    }
}
