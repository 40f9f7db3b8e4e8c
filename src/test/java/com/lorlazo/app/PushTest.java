/*
 * Robolectric tests of push messages and the links they open. push() builds a message bundle,
 * delivers it through GoogleCloudMessaging.deliver, idles the main looper and then fetches the
 * resulting notification by its tag and id. The tests cover registration on a later start,
 * notification content and its opening intent, the markPushReceived and trackNotificationOpen
 * server events, and deep links that arrive as new intents.
 */
package com.lorlazo.app;

import static com.lorlazo.app.AppTestSupport.event;
import static com.lorlazo.app.AppTestSupport.launch;
import static com.lorlazo.app.AppTestSupport.startServer;
import static com.lorlazo.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification push(String id, String url, String uuid) {
        Bundle extras = new Bundle();
        // A title is supplied only when a URL is; without one, the notification falls back to the
        // title "Congregation Sample".
        extras.putString("title", url != null ? "Kiddush" : null);
        extras.putString("text", "Kiddush after davening");
        extras.putString("url", url);
        extras.putString("uuid", uuid);
        if (id != null) extras.putString("id", id);
        GoogleCloudMessaging.deliver(app, extras);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notifications are looked up with the url as tag; a numeric id such as "7" is parsed and
        // used as the id, while any other id, or none, is looked up as 99.
        return shadowOf(manager).getNotification(url, id != null && id.matches("\\d+") ? Integer.parseInt(id) : 99);
    }

    @Test
    public void theNextStartRegistersWithThePushService() throws Exception {
        // The first launch is torn down and the beacon manager reset before a second start, and
        // that second start is checked for a stored registration id.
        launch().pause().stop().destroy();
        AppTestSupport.resetBeaconManager();
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.launcherIntent()).setup();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        waitFor(() -> prefs.contains("gcm_registration_id"));
        assertEquals(GoogleCloudMessaging.getRegistrationId(), prefs.getString("gcm_registration_id", null));
        // The stored id must start with the sender id followed by a colon.
        assertTrue(GoogleCloudMessaging.getRegistrationId().startsWith("YOUR_GCM_SENDER_ID:"));
    }

    @Test
    public void aPushedMessageShowsANotificationAndIsReported() throws Exception {
        startServer();
        Notification notification = push("7", "http://localhost:8089/kiddush", "push-1");

        assertEquals("push_notifications", notification.getChannelId());
        assertEquals("Kiddush", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kiddush after davening", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Kiddush after davening", notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("http://localhost:8089/kiddush", opens.getDataString());
        assertEquals("push-1", opens.getStringExtra("uuid"));
        // Receipt is reported to the server as a markPushReceived event keyed by the push's uuid.
        waitFor(() -> event("markPushReceived", "push-1") != null);
    }

    @Test
    public void idsThatAreNotNumbersAndMessagesWithoutUrlOrExtras() {
        // Worked: "abc" and a missing id both map to id 99 with a null tag, so the second replaces
        // the first; "12" with its own URL adds one more, giving 2 notifications in all.
        assertEquals("Congregation Sample", push("abc", null, null).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(push(null, null, null).contentIntent).getSavedIntent().getData());
        push("12", "http://localhost:8089/a", null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).size());

        // A RECEIVE broadcast with no extras is handled without adding a notification, so the
        // count stays at 2.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void eachNotificationOpensWithItsOwnUuid() {
        // Pushes two and three share id 2; afterwards the second's intent reads uuid-3, so a later
        // push with the same id replaces the extras of the earlier intent, while id 1 keeps
        // uuid-1.
        Notification first = push("1", null, "uuid-1");
        Notification second = push("2", null, "uuid-2");
        Notification third = push("2", null, "uuid-3");
        assertEquals("uuid-1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("uuid"));
        assertEquals("uuid-3", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("uuid"));
        assertEquals("uuid-3", shadowOf(third.contentIntent).getSavedIntent().getStringExtra("uuid"));
    }

    @Test
    public void aLinkOpensThePageOverHomeAndTheOpeningIsReported() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // A lorlazo link opens as an http page with the same host and path over the home fragment.
        // Back returns home, and the open is reported with the original lorlazo URL under the uuid
        // extra.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lorlazo://localhost:8089/youth")).putExtra("uuid", "open-1"));
        assertEquals("http://localhost:8089/youth", activity.getMainFragment().getArguments().getString("ARG_KEY_URL"));
        activity.onBackPressed();
        assertTrue(activity.getMainFragment() instanceof MainFragment);
        waitFor(() -> event("trackNotificationOpen", "open-1") != null);
        assertEquals("lorlazo://localhost:8089/youth", event("trackNotificationOpen", "open-1").getString("url"));

        // A plain https link is not opened in the app; it is handed on as an external view intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/")));
        assertEquals("https://www.example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
