/*
 * Formats epoch milliseconds or a Calendar with a SimpleDateFormat pattern, in the default time
 * zone and locale.
 */
package com.fennolor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils {
    public DateUtils() {
        super();
    }

    public static String format(long time, String pattern) {
        return DateUtils.format(DateUtils.toCalendar(time), pattern);
    }

    public static String format(Calendar date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        return sdf.format(date.getTime());
    }

    public static Calendar toCalendar(long time) {
        Calendar cal = Calendar.getInstance();
        // Clearing first leaves no leftover fields from getInstance's current time before the
        // instant is set.
        cal.clear();
        cal.setTimeInMillis(time);
        return cal;
    }
}
