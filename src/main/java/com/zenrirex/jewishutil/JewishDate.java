/*
 * Formats the Hebrew date for calendar in English or Hebrew with KosherJava's JewishCalendar and
 * HebrewDateFormatter, building a fresh JewishCalendar on each call so later changes to calendar
 * are picked up.
 */
package com.zenrirex.jewishutil;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import java.util.Calendar;

/**
 * A civil date (now unless calendar is changed) and its Hebrew date.
 */
public class JewishDate {
    public Calendar calendar = Calendar.getInstance();
    /**
     * Package-visible so that ParshaInfo reads it when choosing the Israel or diaspora reading.
     */
    boolean inIsrael;

    public void setInIsrael(boolean inIsrael) {
        this.inIsrael = inIsrael;
    }

    /**
     * For example "1 Cheshvan 5785".
     */
    public String getHebrewDateEnglish() {
        JewishCalendar jewishCalendar = new JewishCalendar(calendar);
        return jewishCalendar.getJewishDayOfMonth() + " " + new HebrewDateFormatter().formatMonth(jewishCalendar)
                + " " + jewishCalendar.getJewishYear();
    }

    public String getHebrewDateHebrew() {
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        formatter.setHebrewFormat(true);
        return formatter.format(new JewishCalendar(calendar));
    }
}
