/*
 * Builds a ScrollDatePicker on a Robolectric activity and drives its month, day and year pickers,
 * found by the label text of each column. The tests check that setDate fills the pickers, that
 * changing the month pulls the day down to that month's length, and that a year outside the
 * picker's range throws. Each test calls build before setDate.
 */
package com.zenrirex.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScrollDatePickerTest {

    private final ScrollDatePicker datePicker =
            new ScrollDatePicker(Robolectric.buildActivity(Activity.class).setup().get(), null);

    /** The pickers by the text of the label above them. */
    private Map<String, ScrollNumberPicker> pickers() {
        // Each child of the date picker is a column whose child 0 is the label TextView and child
        // 1 its number picker; a repeated label would overwrite the earlier entry.
        Map<String, ScrollNumberPicker> map = new HashMap<>();
        for (int i = 0; i < datePicker.getChildCount(); i++) {
            ViewGroup column = (ViewGroup) datePicker.getChildAt(i);
            map.put(((TextView) column.getChildAt(0)).getText().toString(),
                    (ScrollNumberPicker) column.getChildAt(1));
        }
        return map;
    }

    @Test
    public void setDateSetsTheThreePickers() {
        datePicker.build();
        datePicker.setDate(new GregorianCalendar(2024, Calendar.MARCH, 15));
        Map<String, ScrollNumberPicker> pickers = pickers();
        // The month picker shows months from 1, so Calendar.MARCH (2) appears as 3.
        assertEquals(3, pickers.get("Month").getCurrentNumber());
        assertEquals(15, pickers.get("Day").getCurrentNumber());
        assertEquals(2024, pickers.get("Year").getCurrentNumber());
    }

    @Test
    public void dayIsClampedWhenTheMonthChanges() {
        datePicker.build();
        datePicker.setDate(new GregorianCalendar(2024, Calendar.JANUARY, 31));
        Map<String, ScrollNumberPicker> pickers = pickers();
        // Setting the picker directly stands in for a user scroll; 2 means February.
        pickers.get("Month").setCurrentNumber(2);
        assertEquals(Calendar.FEBRUARY, datePicker.getMonth());
        // 2024 is a leap year, so 31 January moved to February is clamped to 29.
        assertEquals(29, datePicker.getDay());
        assertEquals(29, pickers.get("Day").getCurrentNumber());
    }

    @Test(expected = IllegalArgumentException.class)
    public void yearOutsideTheRangeThrows() {
        datePicker.build();
        // The year 2101 lies outside the year picker's range, so setDate throws instead of
        // clamping.
        datePicker.setDate(new GregorianCalendar(2101, Calendar.JANUARY, 1));
    }
}
