/*
 * Decides on a background thread whether push registration is needed. If the app's listener
 * agrees, it registers with GoogleCloudMessaging and stores the token with the app version in
 * default shared preferences. The listener class comes from manifest meta-data, and
 * GcmBroadcastReceiver reuses findListener and appVersion.
 */
package com.zenrirex.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrirex.app.RBActivity;
import com.zenrirex.modules.ActivityModule;
import com.zenrirex.util.Logger;

import java.io.IOException;

/**
 * Registers the app with the push service when its GcmListener agrees, once per app version.
 */
public class ActivityModuleGCM extends ActivityModule {
    private static final String PREF_KEY_TOKEN = "gcm_registration_id";
    private static final String PREF_KEY_VERSION = "gcm_app_version";

    public ActivityModuleGCM(RBActivity activity) {
        super(activity);
        final Context context = activity.getApplicationContext();
        final GcmListener listener = findListener(context);
        if (listener == null) return;
        // GoogleCloudMessaging.register blocks on the network, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                register(context, listener);
            }
        }).start();
    }

    private static void register(Context context, GcmListener listener) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String version = appVersion(context);
        boolean registered = prefs.contains(PREF_KEY_TOKEN);
        // Skipped only when a token is stored under the current version. Example: a token saved
        // for "1.0" with the app now at "1.1" has a different version, so the listener is asked
        // with updateRequest true.
        if (registered && version.equals(prefs.getString(PREF_KEY_VERSION, null))) return;
        if (!listener.shouldRegister(context, version, registered)) return;
        try {
            String token = GoogleCloudMessaging.getInstance(context).register(listener.getSenderId(context));
            prefs.edit().putString(PREF_KEY_TOKEN, token).putString(PREF_KEY_VERSION, version).apply();
            Logger.debug("GCM", "registered " + token);
        } catch (IOException e) {
            Logger.error("GCM", e);
        }
    }

    static GcmListener findListener(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String name = metaData != null ? metaData.getString(GcmListener.class.getName()) : null;
            // The named class needs a no-argument constructor; any failure is logged and gives
            // null, and push is then off.
            return name != null ? (GcmListener) Class.forName(name).getDeclaredConstructor().newInstance() : null;
        } catch (Exception e) {
            Logger.error("GCM", e);
            return null;
        }
    }

    static String appVersion(Context context) {
        try {
            // A null versionName gives the string "null"; an unknown package gives an empty
            // string.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
