/*
 * Robolectric tests of MainActivity's start-up and its data. A launch loads the server data, fills
 * the home screen, navigation grid and side menu, caches the raw JSON in default shared
 * preferences under PREF_KEY_DATA_CACHE and writes the zmanim preferences. When the load fails
 * because the base URL points at port 1, a cached copy is used if one exists; otherwise an error
 * dialog finishes the activity. cacheEarlierData seeds that cache and is also used by BeaconTest.
 * A recreated activity keeps its loaded data without loading again.
 */
package com.lorlazo.app;

import static com.lorlazo.app.AppTestSupport.launch;
import static com.lorlazo.app.AppTestSupport.startServer;
import static com.lorlazo.app.AppTestSupport.text;
import static com.lorlazo.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorlazo.app1389.R;
import com.zenrirex.siddurlib.prefs.PrefKeys;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheHomeScreenWithTheLoadedData() throws Exception {
        MainActivity activity = launch().get();

        assertEquals("Maple Hill Congregation", activity.getSupportActionBar().getTitle());
        assertEquals("Sponsored by the Cohen family", text(activity.getWindow().getDecorView(), R.id.tvSponsor));
        assertFalse(text(activity.getWindow().getDecorView(), R.id.tvParsha).isEmpty());
        assertFalse(text(activity.getWindow().getDecorView(), R.id.tvHebrewDateHeb).isEmpty());

        RecyclerView grid = activity.findViewById(R.id.navGrid);
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // The grid holds seven items: position 5 takes one span and the last position, 6, takes
        // three.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals(1, spans.getSpanSize(5));
        assertEquals(3, spans.getSpanSize(6));
        // Position 2 is the Donate tile, which carries a $ overlay next to its label.
        View donate = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Donate", text(donate, R.id.tvItem));
        assertEquals("$", text(donate, R.id.tvItemOverlay));
    }

    @Test
    public void lightImageHeaderUsesTheLightTheme() throws Exception {
        startServer();
        // The shared app config is changed before launch, so the activity starts with the light
        // image header, giving a light background colour and a visible header image.
        MyApplication.getAppConfig(RuntimeEnvironment.getApplication()).theme.headerStyle = "light_imageHeader";
        MainActivity activity = launch().get();

        assertEquals(activity.getResources().getColor(R.color.light_bg),
                ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.layRoot).getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.ivHeader).isShown());
    }

    @Test
    public void dataLoadCachesTheDataAndWritesTheZmanimPreferences() throws Exception {
        MainActivity activity = launch().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The cached JSON's session equals the in-memory data's session, showing that the cache
        // holds the loaded copy.
        assertEquals(activity.cacheData.session, new JSONObject(prefs.getString("PREF_KEY_DATA_CACHE", null)).getString("session"));
        // The zmanim library reads these values as strings under PrefKeys keys; even the
        // boolean-like is_ashkenazis is stored as "0".
        assertEquals("8", prefs.getString(PrefKeys.key("tzais_formula"), null));
        assertEquals("2", prefs.getString(PrefKeys.key("zmanim_formula"), null));
        assertEquals("2", prefs.getString(PrefKeys.key("tallis_formula"), null));
        assertEquals("18", prefs.getString(PrefKeys.key("candlelighting_offset"), null));
        assertEquals("42", prefs.getString(PrefKeys.key("havdalah_offset"), null));
        assertEquals("0", prefs.getString(PrefKeys.key("is_ashkenazis"), null));
        assertTrue(prefs.getBoolean("initial_loc_set", false));
    }

    /** The server's data file, with the sponsor changed and no candle lighting offset, as a copy cached by an earlier start. */
    static void cacheEarlierData(boolean withBeacon) throws Exception {
        // The path is relative, so it resolves against the working directory the tests run from.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api-server/data.json")), "UTF-8"));
        data.getJSONObject("shulInfo").put("sponsor", "an earlier sponsor");
        data.getJSONObject("settings").remove("candleLightingOffset");
        // With withBeacon false, the beaconUuid setting is dropped; BeaconTest uses this to check
        // that the manager stays unbound.
        if (!withBeacon) data.getJSONObject("settings").remove("beaconUuid");
        // commit writes synchronously, so the cache is stored before the following launch reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_KEY_DATA_CACHE", data.toString()).commit();
        // Pointing the base URL at port 1 makes the next load fail, so the launch runs on the
        // cached copy just written.
        MyApplication.getAppConfig(RuntimeEnvironment.getApplication()).site.baseUrl = "http://localhost:1/";
    }

    @Test
    public void failedLoadUsesTheCachedCopy() throws Exception {
        cacheEarlierData(true);
        MainActivity activity = launch().get();

        assertEquals("an earlier sponsor", activity.cacheData.shulInfo.sponsor);
        assertEquals("Sponsored by an earlier sponsor", text(activity.getWindow().getDecorView(), R.id.tvSponsor));
    }

    @Test
    public void failedLoadWithoutCacheShowsTheErrorAndCloses() throws Exception {
        MyApplication.getAppConfig(RuntimeEnvironment.getApplication()).site.baseUrl = "http://localhost:1/";
        // The activity is built directly from the launcher intent, and the test waits for the
        // failure to show as an alert dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppTestSupport.launcherIntent()).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString().startsWith("Could not reach the server"));
        // Confirming the error finishes the activity, and cacheData is never set.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(activity.cacheData);
    }

    @Test
    public void sideMenuListsTheEntriesThenTheMorePagesAndOpensTheTappedLink() throws Exception {
        MainActivity activity = launch().get();
        ListView list = activity.findViewById(R.id.listView1);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        // The last adapter row is left out. Rows with more left than right padding are nested and
        // get two leading spaces, so the expected string shows Weekly Shiur and Ask the Rabbi
        // under Rabbi.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            View row = adapter.getView(i, null, list);
            rows.append(row.getPaddingLeft() > row.getPaddingRight() ? "  " : "").append(text(row, R.id.tvTitle)).append('\n');
        }
        assertEquals("Zmanim\nCalendar\nDonate\nContact Us\nMy Account\nShare\nMORE PAGES\nOur History\nRabbi\n"
                + "  Weekly Shiur\n  Ask the Rabbi\nYouth\nKiddush Sponsorship\n", rows.toString());
        View donate = adapter.getView(2, null, list);
        assertEquals(View.VISIBLE, donate.findViewById(R.id.tvIconOverlay).getVisibility());
        assertEquals("$", text(donate, R.id.tvIconOverlay));

        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // The "website" link opens the side drawer rather than a page.
        activity.handleLink("website");
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Counting from 0 in the list above, position 9 is Weekly Shiur; tapping it closes the
        // drawer and opens its URL in a web screen.
        list.performItemClick(null, 9, 9);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        WebFragment page = (WebFragment) activity.getMainFragment();
        assertEquals("http://localhost:8089/rabbi/shiur", page.getArguments().getString("ARG_KEY_URL"));
    }

    /** Lets the drawer's slide run to its end. */
    private static void settle(DrawerLayout drawer) {
        // Advancing the looper clock by a second runs the slide's pending steps; computeScroll
        // then applies the drawer's scroll, and a final idle runs whatever that posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recreationKeepsTheLoadedData() throws Exception {
        ActivityController<MainActivity> controller = launch();
        String session = controller.get().cacheData.session;
        // With the cache removed and the base URL broken, the recreated activity can have the data
        // only if it kept it across recreation; the absence of an error dialog shows it never took
        // the failed-load path.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().remove("PREF_KEY_DATA_CACHE").commit();
        MyApplication.getAppConfig(controller.get()).site.baseUrl = "http://localhost:1/";

        controller.recreate();
        // The left-drawer container fragment appearing marks the recreated activity as set up.
        waitFor(() -> controller.get().findFragmentByContainer(R.id.container_leftDrawer) != null);

        assertEquals(session, controller.get().cacheData.session);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
