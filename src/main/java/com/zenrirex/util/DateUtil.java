/*
 * Holds a shared long English date format for the US locale.
 */
package com.zenrirex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
    /** For example "Wednesday, December 16, 2026". */
    public static final DateFormat englishDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);
}
