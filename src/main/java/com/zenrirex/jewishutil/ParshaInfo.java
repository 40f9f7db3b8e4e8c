package com.zenrirex.jewishutil;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import java.util.Calendar;

/**
 * The reading of the coming Shabbos (the date itself when it is Shabbos), in Israel or the diaspora
 * as the date says. A Shabbos that is a Yom Tov (or Chol Hamoed) is named by the day instead.
 */
public class ParshaInfo {
    private JewishCalendar shabbos;

    public void setDate(JewishDate date) {
        Calendar day = (Calendar) date.calendar.clone();
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            day.add(Calendar.DATE, 1);
        }
        shabbos = new JewishCalendar(day);
        shabbos.setInIsrael(date.inIsrael);
    }

    public String getParsha() {
        return format(false);
    }

    public String getParshaHebrew() {
        return format(true);
    }

    private String format(boolean hebrew) {
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        formatter.setHebrewFormat(hebrew);
        String parsha = formatter.formatParsha(shabbos);
        return parsha.isEmpty() ? formatter.formatYomTov(shabbos) : parsha;
    }
}
