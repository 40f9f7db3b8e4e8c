/*
 * Checks that ZmanimFragment.zmanim picks each named time from the formula chosen in shared
 * preferences, by comparing its map against a ComplexZmanimCalendar that ZmanimFragment.calendar
 * builds for the same place and day. The zmanim helper writes preference pairs and then computes
 * times for New York, so settings written in one call stay in force for later calls in the same
 * test. Days are in November 2024 at local noon. The last test also saves locations through
 * TableWriter and SiddurDb and checks that the selected one reads back.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.zenrirex.data.TableWriter;
import com.zenrirex.location.RBLocation;
import com.zenrirex.siddurlib.db.SiddurDb;
import com.zenrirex.siddurlib.db.Tables;
import com.zenrirex.siddurlib.prefs.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ZmanimFormulaTest {
    /**
     * One minute in milliseconds, for offsets compared against Date.getTime().
     */
    private static final long MINUTE = 60000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final RBLocation ny = location(1, "New York", "America/New_York", 40.7, -74.0);

    private static RBLocation location(int id, String name, String zone, double lat, double lon) {
        RBLocation location = new RBLocation();
        location.id = id;
        location.name = name;
        location.timeZone = zone;
        location.latitude = lat;
        location.longitude = lon;
        return location;
    }

    /**
     * Builds the day in the location's own time zone at 12:00, so the date stays on the intended
     * day in that zone.
     */
    private static Calendar day(RBLocation location, int dayOfMonth) {
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone(location.timeZone));
        date.set(2024, Calendar.NOVEMBER, dayOfMonth, 12, 0);
        return date;
    }

    /**
     * Takes alternating key and value strings, so an odd count throws on prefPairs[i + 1]. Each
     * key goes through PrefKeys.key and is stored as a string, and commit writes synchronously
     * before the times are computed.
     */
    private Map<String, Date> zmanim(int dayOfMonth, String... prefPairs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < prefPairs.length; i += 2) editor.putString(PrefKeys.key(prefPairs[i]), prefPairs[i + 1]);
        editor.commit();
        return ZmanimFragment.zmanim(prefs, ny, day(ny, dayOfMonth));
    }

    /**
     * Sea-level sunset in milliseconds, the base that the candle-lighting, havdalah and 36-minute
     * nightfall checks add to or subtract from.
     */
    private long sunset(int dayOfMonth) {
        return ZmanimFragment.calendar(ny, day(ny, dayOfMonth)).getSeaLevelSunset().getTime();
    }

    @Test
    public void dawnAndTallisFollowTheirFormulas() {
        ComplexZmanimCalendar c = ZmanimFragment.calendar(ny, day(ny, 4));
        assertEquals(c.getAlosHashachar(), zmanim(4, "zmanim_formula", "1").get("Dawn"));
        assertEquals(c.getAlosHashachar(), zmanim(4, "tallis_formula", "1").get("Earliest Tallis"));
        assertEquals(c.getAlos72(), zmanim(4, "zmanim_formula", "2").get("Dawn"));
        // No pairs are passed, so this runs with zmanim_formula "2" and tallis_formula "1" still
        // set from the calls above.
        assertEquals(c.getSofZmanShmaMGA(), zmanim(4).get("Latest Shema (MGA)"));
        assertEquals(c.getMisheyakir11Point5Degrees(), zmanim(4, "tallis_formula", "2").get("Earliest Tallis"));
        Date tenDegrees = zmanim(4, "tallis_formula", "4").get("Earliest Tallis");
        // Index 4 is only checked to fall between the 10.2-degree misheyakir and sunrise, not
        // against an exact value.
        assertTrue(tenDegrees.after(c.getMisheyakir10Point2Degrees()) && tenDegrees.before(c.getSunrise()));
        Date custom = zmanim(4, "tallis_formula", "5", "tallis_mins", "45").get("Earliest Tallis");
        // Index 5 takes tallis_mins before sea-level sunrise: 45 gives 45 × 60000 = 2,700,000 ms
        // earlier.
        assertEquals(c.getSeaLevelSunrise().getTime() - 45 * MINUTE, custom.getTime());
    }

    @Test
    public void tzaisIndexPicksTheFormula() {
        ComplexZmanimCalendar c = ZmanimFragment.calendar(ny, day(ny, 4));
        assertEquals(c.getTzais(), zmanim(4).get("Nightfall"));
        // Index 1 is sea-level sunset plus 36 minutes.
        assertEquals(sunset(4) + 36 * MINUTE, zmanim(4, "tzais_formula", "1").get("Nightfall").getTime());
        assertEquals(c.getTzais60(), zmanim(4, "tzais_formula", "5").get("Nightfall"));
        Date sixDegrees = zmanim(4, "tzais_formula", "7").get("Nightfall");
        // Index 7 is only checked to fall between sunset and the default nightfall.
        assertTrue(sixDegrees.after(c.getSunset()) && sixDegrees.before(c.getTzais()));
        assertEquals(c.getTzais72(), zmanim(4, "tzais_formula", "8").get("Nightfall"));
    }

    @Test
    public void candleLightingOnFridayHavdalahOnSaturday() {
        // 7 November 2024 is a Thursday, so there is no candle-lighting entry; 1 November is a
        // Friday and 2 November a Saturday.
        assertNull(zmanim(7).get("Candle Lighting"));
        // With no offset set, candle lighting is 18 minutes before sunset.
        assertEquals(sunset(1) - 18 * MINUTE, zmanim(1).get("Candle Lighting").getTime());
        assertEquals(zmanim(2).get("Nightfall"), zmanim(2).get("Havdalah"));
        // The 40-minute offset stays saved for any later call in this test.
        assertEquals(sunset(1) - 40 * MINUTE, zmanim(1, "candlelighting_offset", "40").get("Candle Lighting").getTime());
        // Setting havdalah_offset replaces the nightfall-based havdalah with sunset plus 50
        // minutes.
        assertEquals(sunset(2) + 50 * MINUTE, zmanim(2, "havdalah_offset", "50").get("Havdalah").getTime());
    }

    @Test
    public void savedSelectedLocationGivesItsOwnTimes() {
        RBLocation jerusalem = location(2, "Jerusalem", "Asia/Jerusalem", 31.78, 35.22);
        TableWriter writer = new TableWriter(Tables.rb_location.definition());
        writer.save(context, ny);
        writer.save(context, jerusalem);
        // Id 2 is Jerusalem, the second location saved.
        SiddurDb.selectLocation(context, 2);
        RBLocation saved = SiddurDb.getSelectedLocation(context);
        assertEquals("Jerusalem", saved.name);
        // The same day in Jerusalem must give a different sunrise from New York, so the saved
        // location's own coordinates and zone are used.
        assertNotEquals(zmanim(4).get("Sunrise"), ZmanimFragment.zmanim(prefs, saved, day(saved, 4)).get("Sunrise"));
    }
}
