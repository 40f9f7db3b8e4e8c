package com.zenrirex.siddurlib.prefs;

/**
 * Keys of siddurlib's preferences in the default SharedPreferences (string values).
 */
public class PrefKeys {
    public static String key(String name) {
        return "siddurlib_" + name;
    }
}
