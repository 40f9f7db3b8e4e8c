package com.zenrirex.util;

import android.content.Context;

/**
 * App-wide setup, done once at start: the log tag, and whether debug output is logged.
 */
public class AppSetup {
    public static void init(Context context, String appName, int flags, boolean debug) {
        Logger.tag = appName;
        Logger.enabled = debug;
    }
}
