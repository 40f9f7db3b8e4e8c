/*
 * Shows one day's zmanim for the location SiddurDb reports as selected, either today or tomorrow
 * as chosen by the newInstance argument. createContentView builds a padded vertical list inside a
 * scroll view. onInitialize clears that list and fills it with a row for each time. zmanim builds
 * an ordered label-to-time map from a ComplexZmanimCalendar, and dawn, tallis and tzais pick a
 * formula from integer-string preferences that intPref reads. Every date and time is computed and
 * formatted in the location's time zone rather than the device's.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kosherjava.zmanim.AstronomicalCalendar;
import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.zenrirex.app.RBFragment;
import com.zenrirex.app.state.FragmentState;
import com.zenrirex.location.RBLocation;
import com.zenrirex.siddurlib.db.SiddurDb;
import com.zenrirex.siddurlib.prefs.PrefKeys;
import com.zenrirex.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The day's zmanim for the selected location, following the formulas chosen in the preferences.
 */
public class ZmanimFragment extends RBFragment {
    private static final String ARG_TOMORROW = "tomorrow";
    /**
     * Milliseconds in one minute, used to turn minute offsets into the milliseconds getTimeOffset
     * expects.
     */
    private static final long MINUTE = 60 * 1000L;
    // Minutes after sunset for each tzais_formula index; 0 (8.5 degrees) and 7 (6 degrees) are not minutes.
    private static final int[] TZAIS_MINUTES = {0, 36, 42, 45, 50, 60, 95, 0, 72};

    /**
     * Row container set in createContentView; onInitialize and addRow require it to exist already.
     */
    private LinearLayout list;

    public static ZmanimFragment newInstance(boolean tomorrow) {
        ZmanimFragment fragment = new ZmanimFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_TOMORROW, tomorrow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle(Context context) {
        return "Zmanim";
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.dpToPx(16, inflater.getContext());
        list.setPadding(padding, padding, padding, padding);
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    protected void onInitialize(Bundle args, FragmentState result) {
        super.onInitialize(args, result);
        // onInitialize can run again on the same view, so old rows are removed first to keep them
        // from piling up.
        list.removeAllViews();
        RBLocation location = SiddurDb.getSelectedLocation(getActivity());
        if (location == null) {
            addRow("No location selected", "");
            return;
        }
        TimeZone zone = timeZone(location);
        Calendar date = Calendar.getInstance(zone);
        // For tomorrow, the date moves one calendar day forward in the location's zone, rolling
        // over month and year ends.
        if (args.getBoolean(ARG_TOMORROW)) date.add(Calendar.DATE, 1);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        dayFormat.setTimeZone(zone);
        timeFormat.setTimeZone(zone);
        addRow(location.name, dayFormat.format(date.getTime()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (Map.Entry<String, Date> entry : zmanim(prefs, location, date).entrySet()) {
            // The calculator returns null for a time it can't compute, and such rows show "-".
            addRow(entry.getKey(), entry.getValue() == null ? "-" : timeFormat.format(entry.getValue()));
        }
    }

    private void addRow(String label, String time) {
        LinearLayout row = new LinearLayout(getActivity());
        TextView labelView = new TextView(getActivity());
        labelView.setText(label);
        // Zero width with weight 1 gives the label all leftover width, which pushes the time to
        // the right edge.
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView timeView = new TextView(getActivity());
        timeView.setText(time);
        row.addView(timeView);
        list.addView(row);
    }

    private static TimeZone timeZone(RBLocation location) {
        // A location without a stored zone uses the device's default zone.
        return location.timeZone != null ? TimeZone.getTimeZone(location.timeZone) : TimeZone.getDefault();
    }

    static ComplexZmanimCalendar calendar(RBLocation location, Calendar date) {
        // A missing elevation is treated as 0 metres.
        ComplexZmanimCalendar calendar = new ComplexZmanimCalendar(new GeoLocation(location.name,
                location.latitude, location.longitude, location.elevation != null ? location.elevation : 0,
                timeZone(location)));
        calendar.setCalendar(date);
        return calendar;
    }

    /**
     * The zmanim of the date (a calendar in the location's time zone), by label, in order.
     */
    static Map<String, Date> zmanim(SharedPreferences prefs, RBLocation location, Calendar date) {
        ComplexZmanimCalendar c = calendar(location, date);
        // A missing or unparsable preference gives 1, which is 16.1 degrees.
        int dawnFormula = intPref(prefs, "zmanim_formula", 1);
        Date dawn = dawn(c, dawnFormula);
        Date tzais = tzais(c, intPref(prefs, "tzais_formula", 0));
        int day = date.get(Calendar.DAY_OF_WEEK);
        Map<String, Date> times = new LinkedHashMap<>();
        times.put("Dawn", dawn);
        times.put("Earliest Tallis", tallis(c, intPref(prefs, "tallis_formula", 1), intPref(prefs, "tallis_mins", 0), dawn));
        times.put("Sunrise", c.getSunrise());
        // The MGA shema time follows the dawn choice: formula 2 uses the 72-minute day, and every
        // other value uses 16.1 degrees, matching dawn().
        times.put("Latest Shema (MGA)", dawnFormula == 2 ? c.getSofZmanShmaMGA() : c.getSofZmanShmaMGA16Point1Degrees());
        times.put("Latest Shema (GRA)", c.getSofZmanShmaGRA());
        times.put("Latest Shacharit", c.getSofZmanTfilaGRA());
        times.put("Midday", c.getChatzos());
        times.put("Earliest Mincha", c.getMinchaGedola());
        times.put("Plag HaMincha", c.getPlagHamincha());
        if (day == Calendar.FRIDAY) {
            // A positive stored offset on the location is the default, otherwise 18 minutes, and
            // the preference overrides both. For example, a null offset with the preference "40"
            // gives 40.
            int offset = location.candleLightingOffset != null && location.candleLightingOffset > 0
                    ? location.candleLightingOffset : 18;
            c.setCandleLightingOffset(intPref(prefs, "candlelighting_offset", offset));
            times.put("Candle Lighting", c.getCandleLighting());
        }
        times.put("Sunset", c.getSunset());
        times.put("Nightfall", tzais);
        if (day == Calendar.SATURDAY) {
            int offset = intPref(prefs, "havdalah_offset", 0);
            // A positive offset counts from sea-level sunset; for example, 50 gives 50 × 60,000 ms
            // after it. Zero, negative or missing offsets reuse nightfall.
            times.put("Havdalah", offset > 0 ? AstronomicalCalendar.getTimeOffset(c.getSeaLevelSunset(), offset * MINUTE) : tzais);
        }
        return times;
    }

    /**
     * zmanim_formula: 1 = 16.1 degrees, 2 = 72 minutes before sunrise.
     */
    static Date dawn(ComplexZmanimCalendar c, int formula) {
        // Any value other than 2, including unknown ones, falls back to 16.1 degrees.
        return formula == 2 ? c.getAlos72() : c.getAlosHashachar();
    }

    /**
     * tallis_formula: 1 = from dawn, 2/3/4 = misheyakir at 11.5/11/10 degrees, 5 = tallis_mins
     * minutes before sunrise.
     */
    static Date tallis(ComplexZmanimCalendar c, int formula, int minutes, Date dawn) {
        switch (formula) {
            case 2:
                return c.getMisheyakir11Point5Degrees();
            case 3:
                return c.getMisheyakir11Degrees();
            case 4:
                // GEOMETRIC_ZENITH + 10 is a 100-degree zenith, meaning the sun is 10 degrees
                // below the horizon before sunrise.
                return c.getSunriseOffsetByDegrees(AstronomicalCalendar.GEOMETRIC_ZENITH + 10);
            case 5:
                // For example, tallis_mins 30 gives sea-level sunrise minus 1,800,000 ms; zero or
                // negative minutes fall back to dawn.
                if (minutes > 0) return AstronomicalCalendar.getTimeOffset(c.getSeaLevelSunrise(), -minutes * MINUTE);
                return dawn;
            default:
                return dawn;
        }
    }

    /**
     * tzais_formula: 0 = 8.5 degrees, 1-6 and 8 = 36, 42, 45, 50, 60, 95 and 72 minutes after
     * sunset, 7 = 6 degrees.
     */
    static Date tzais(ComplexZmanimCalendar c, int index) {
        // Index 7 is checked first because its table entry is 0; it uses a 96-degree zenith, 6
        // degrees below the horizon.
        if (index == 7) return c.getSunsetOffsetByDegrees(AstronomicalCalendar.GEOMETRIC_ZENITH + 6);
        // Index 0, negative indexes and indexes of 9 or more use the 8.5-degree default.
        if (index < 1 || index >= TZAIS_MINUTES.length) return c.getTzais();
        // For example, index 8 looks up 72, giving sea-level sunset plus 4,320,000 ms.
        return AstronomicalCalendar.getTimeOffset(c.getSeaLevelSunset(), TZAIS_MINUTES[index] * MINUTE);
    }

    private static int intPref(SharedPreferences prefs, String name, int fallback) {
        try {
            // Values are stored as strings under the siddurlib_ prefix. A missing key reads as "",
            // which fails to parse and returns the fallback, as any non-numeric text does.
            return Integer.parseInt(prefs.getString(PrefKeys.key(name), "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
