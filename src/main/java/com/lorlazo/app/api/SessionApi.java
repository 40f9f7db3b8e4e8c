/*
 * Each public method sends a form-encoded POST to one endpoint and wraps the work in a Request as
 * a Callable that returns an ApiResponse. The endpoint URL and the stored session are read when
 * the method is called; the body is built and sent only when the Callable runs. setSession stores
 * the session in default shared preferences, where post picks it up for later calls.
 */
package com.lorlazo.app.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorlazo.app.MyApplication;
import com.zenrirex.net.Request;
import com.zenrirex.util.IoUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Calls to the congregation's API server at the site's base URL + "api/". Each call sends the
 * session that the last data load gave; parameters with a null value are left out.
 */
public class SessionApi {
    private static final String PREF_KEY_SESSION = "PREF_KEY_SESSION";

    public static Request<ApiModels.ApiResponse> loadAppData(Context context) {
        return post(context, "appData");
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so a
     * post made right after already sees the new session.
     */
    public static void setSession(Context context, String session) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_SESSION, session).apply();
    }

    public static Request<ApiModels.ApiResponse> getSession(Context context) {
        return post(context, "getSession");
    }

    public static Request<ApiModels.ApiResponse> trackNotificationOpen(Context context, String uuid, String url) {
        return post(context, "trackNotificationOpen", "uuid", uuid, "url", url);
    }

    public static Request<ApiModels.ApiResponse> markPushReceived(Context context, String uuid, String token) {
        return post(context, "markPushReceived", "uuid", uuid, "token", token);
    }

    public static Request<ApiModels.ApiResponse> reportBeaconEvent(Context context, String uuid, String major, String minor,
                                                                 Double distance, Integer rssi, Integer txPower, boolean inside) {
        return post(context, "beaconEvent", "uuid", uuid, "major", major, "minor", minor,
                "distance", distance, "rssi", rssi, "txPower", txPower, "inside", inside);
    }

    public static Request<ApiModels.ApiResponse> loginWithFacebook(Context context, String token) {
        return post(context, "loginWithFacebook", "token", token);
    }

    /**
     * params is read in name/value pairs: even indexes are names and odd indexes are their values.
     */
    private static Request<ApiModels.ApiResponse> post(Context context, final String endpoint, final Object... params) {
        final String url = MyApplication.getAppConfig(context).site.baseUrl + "api/" + endpoint;
        // Read now, not inside call, so a session saved after this Request is built is not sent
        // with it.
        final String session = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_SESSION, null);
        return new Request<>(new Callable<ApiModels.ApiResponse>() {
            @Override
            public ApiModels.ApiResponse call() throws Exception {
                StringBuilder body = new StringBuilder();
                // With session "a b" and params uuid="u1", url=null, the body is
                // session=a+b&uuid=u1. URLEncoder turns the space into '+', the null url is
                // skipped, and '&' is added only once the body is non-empty, so no leading '&'
                // appears when there is no session.
                if (session != null) body.append("session=").append(URLEncoder.encode(session, "UTF-8"));
                for (int i = 0; i < params.length; i += 2) {
                    if (params[i + 1] == null) continue;
                    if (body.length() > 0) body.append('&');
                    // Values go through toString, so a distance of 1.5 becomes "1.5" and inside
                    // becomes "true" or "false". Names are appended unencoded.
                    body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1].toString(), "UTF-8"));
                }
                try {
                    JSONObject json = new JSONObject(send(url, body.toString()));
                    // An answer without an error key gives a null error, so hasError is false;
                    // data is null when it is absent or not an object.
                    return new ApiModels.ApiResponse(json.optString("error", null), json.optJSONObject("data"));
                } catch (IOException e) {
                    return new ApiModels.ApiResponse("Could not reach the server: " + e.getMessage(), null);
                }
            }
        });
    }

    private static String send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            // Connecting and reading are each limited to 15 seconds; a timeout throws an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Writing to the output stream with doOutput set makes this a POST.
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            IoUtil.copy(in, response, null);
            return response.toString("UTF-8");
        } finally {
            // Runs even when writing or reading fails, so the stream is closed and the connection
            // released on every path.
            IoUtil.closeQuietly(in);
            connection.disconnect();
        }
    }
}
