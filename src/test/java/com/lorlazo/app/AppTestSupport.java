package com.lorlazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Starts the API server stand-in of stubs/ (once for the test run, unless one already answers at
 * the config's address) and launches MainActivity the way the launcher does.
 */
public class AppTestSupport {
    static final String SERVER = "http://localhost:8089/";
    private static Process server;

    static synchronized void startServer() throws Exception {
        if (server != null || answers()) return;
        server = new ProcessBuilder("python3", "stubs/api-server/server.py", "--port", "8089").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        new Thread(() -> {
            try {
                server.getInputStream().transferTo(System.out);
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static boolean answers() {
        try {
            events();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The events that the server recorded, in order. */
    static JSONArray events() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "api/events").openConnection();
        String body = new String(connection.getInputStream().readAllBytes(), "UTF-8");
        return new JSONObject(body).getJSONObject("data").getJSONArray("events");
    }

    /** The last recorded event of this type with this uuid, or null. */
    static JSONObject event(String type, String uuid) throws Exception {
        JSONArray events = events();
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject event = events.getJSONObject(i);
            if (type.equals(event.getString("type")) && uuid.equals(event.optString("uuid"))) return event;
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** MainActivity started from the launcher, once its data load has finished. */
    static ActivityController<MainActivity> launch() throws Exception {
        startServer();
        resetBeaconManager();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        waitFor(() -> controller.get().findFragmentByContainer(com.lorlazo.app1389.R.id.container_leftDrawer) != null);
        return controller;
    }

    /** The library's singleton outlives a test and holds that test's application. */
    static void resetBeaconManager() throws Exception {
        java.lang.reflect.Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
