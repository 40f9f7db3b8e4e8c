/*
 * Loads the app config from the app_config.json asset on first request and keeps it on the
 * application object, so every later getAppConfig call, from any context, returns the same
 * AppConfig. AppConfig.read parses the JSON into the site, settings and theme holders and the menu
 * entry array. A missing asset or a missing required key ends in an IllegalStateException rather
 * than a partly filled config.
 */
package com.lorlazo.app;

import android.app.Application;
import android.content.Context;

import com.zenrirex.util.IoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application. It holds the app config, read once from the app_config.json asset.
 */
public class MyApplication extends Application {
    /**
     * Null until the first getAppConfig call, and owned by the single Application instance.
     */
    private AppConfig appConfig;

    public static MyApplication get(Context context) {
        return (MyApplication) context.getApplicationContext();
    }

    /**
     * Works from any context because get goes through getApplicationContext; the asset is parsed
     * only while appConfig is still null.
     */
    public static AppConfig getAppConfig(Context context) {
        MyApplication application = get(context);
        if (application.appConfig == null) application.appConfig = AppConfig.read(application);
        return application.appConfig;
    }

    public static class AppConfig {
        public final Site site = new Site();
        public final Settings settings = new Settings();
        public final Theme theme = new Theme();
        public MenuEntry[] menuEntries;

        static AppConfig read(Context context) {
            InputStream in = null;
            try {
                in = context.getAssets().open("app_config.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IoUtil.copy(in, out, null);
                // The whole asset is buffered first, then decoded as UTF-8.
                JSONObject json = new JSONObject(out.toString("UTF-8"));

                AppConfig config = new AppConfig();
                // Keys read with get... are required and throw JSONException when absent. Keys
                // read with opt... fall back instead: a missing inIsrael gives false, a missing
                // headerStyle gives "default", and the other theme strings give an empty string.
                config.site.baseUrl = json.getJSONObject("site").getString("baseUrl");
                config.settings.inIsrael = json.getJSONObject("settings").optBoolean("inIsrael");
                JSONObject theme = json.getJSONObject("theme");
                config.theme.headerStyle = theme.optString("headerStyle", "default");
                config.theme.headerImage = theme.optString("headerImage");
                config.theme.logoImage = theme.optString("logoImage");
                config.theme.primaryColor = theme.optString("primaryColor");
                config.theme.footerColor = theme.optString("footerColor");
                config.theme.datesColor = theme.optString("datesColor");
                // menuEntries must be present, and an empty array gives a zero-length menu; each
                // entry needs title and link, while icon becomes an empty string when missing.
                JSONArray entries = json.getJSONArray("menuEntries");
                config.menuEntries = new MenuEntry[entries.length()];
                for (int i = 0; i < entries.length(); i++) {
                    MenuEntry entry = config.menuEntries[i] = new MenuEntry();
                    entry.title = entries.getJSONObject(i).getString("title");
                    entry.link = entries.getJSONObject(i).getString("link");
                    entry.icon = entries.getJSONObject(i).optString("icon");
                }
                return config;
            } catch (IOException | JSONException e) {
                // I/O and JSON failures both become one unchecked exception, so callers of
                // getAppConfig need not handle either.
                throw new IllegalStateException("The app_config.json asset is missing or broken", e);
            } finally {
                IoUtil.closeQuietly(in);
            }
        }
    }

    public static class Site {
        public String baseUrl;
    }

    public static class Settings {
        public boolean inIsrael;
    }

    public static class Theme {
        public String headerStyle, headerImage, logoImage, primaryColor, footerColor, datesColor;

        public Integer getPrimaryColor() {
            return ColorResolver.parseColor(primaryColor);
        }

        public Integer getFooterColor() {
            return ColorResolver.parseColor(footerColor);
        }

        public Integer getDatesColor() {
            return ColorResolver.parseColor(datesColor);
        }
    }
}
