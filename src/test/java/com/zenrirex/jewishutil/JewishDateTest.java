/*
 * Checks that JewishDate formats a Gregorian day as a Hebrew date in English and Hebrew, and that
 * ParshaInfo names the weekly reading for the day held by that JewishDate.
 */
package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class JewishDateTest {
    @Test
    public void hebrewDateAndComingParsha() {
        JewishDate date = new JewishDate();
        // GregorianCalendar months are zero-based, so 10 is November: this is 2 November 2024.
        date.calendar = new GregorianCalendar(2024, 10, 2);
        assertEquals("1 Cheshvan 5785", date.getHebrewDateEnglish());
        assertEquals("א׳ חשון תשפ״ה", date.getHebrewDateHebrew());
        ParshaInfo parsha = new ParshaInfo();
        // Month 9 is October, so this is 29 October 2024; the calendar field is replaced before
        // setDate so the lookup uses the new day.
        date.calendar = new GregorianCalendar(2024, 9, 29);
        parsha.setDate(date);
        assertEquals("Noach", parsha.getParsha());
        assertEquals("נח", parsha.getParshaHebrew());
        // Month 3 is April, so this is 27 April 2024.
        date.calendar = new GregorianCalendar(2024, 3, 27);
        parsha.setDate(date);
        assertEquals("Chol Hamoed Pesach", parsha.getParsha());
    }
}
