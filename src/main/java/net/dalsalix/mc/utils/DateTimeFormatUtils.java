/*
 * Formats values for display and file names. A millisecond duration becomes localized text that
 * shows its two largest nonzero units, and a Date becomes an RFC 3339 date-only string built with
 * android.text.format.Time.
 */
package net.dalsalix.mc.utils;

import android.content.res.Resources;
import android.text.format.Time;

import java.util.Date;

import net.dalsalix.mc.common.R;

public class DateTimeFormatUtils {

    public static String formatTimespanLong(Resources resources, long timespanMilliseconds) {
        // Dividing by -1000 for negative input makes s the absolute number of whole seconds, so
        // past and future spans read the same.
        long s = timespanMilliseconds / (timespanMilliseconds < 0 ? -1L * 1000L : 1000L);

        if (s == 0)
            return resources.getString(R.string.tk_timespan_no);

        // For example, 3,725,000 ms gives s = 3725, so seconds = 5 and s = 62. Then minutes = 2, s
        // = 1, hours = 1 and days = 0, which yields the hours and minutes strings for 1 and 2.
        int seconds = (int)((s >= 60) ? (s % 60) : s);
        s = s / 60;
        int minutes = (int)((s >= 60) ? (s % 60) : s);
        s = s / 60;
        int hours = (int)((s >= 24) ? (s % 24) : s);
        int days = (int)(s / 24);
        // Only the two largest units are shown. For example, 90,000,000 ms is 1 day, 1 hour and 0
        // minutes, which prints days and hours and drops the minutes.
        if (days != 0)
            return  resources.getQuantityString(R.plurals.tk_timespan_days, days, days) + ", " +
                    resources.getQuantityString(R.plurals.tk_timespan_hours, hours, hours);
        if (hours != 0)
            return resources.getQuantityString(R.plurals.tk_timespan_hours, hours, hours) + ", " +
                    resources.getQuantityString(R.plurals.tk_timespan_minutes, minutes, minutes);
        if (minutes != 0)
            return resources.getQuantityString(R.plurals.tk_timespan_minutes, minutes, minutes) + ", " +
                    resources.getQuantityString(R.plurals.tk_timespan_seconds, seconds, seconds);
        return resources.getQuantityString(R.plurals.tk_timespan_seconds, seconds, seconds);
    }

    public static String toFileNameCompatibleDate(Date date) {
        Time t = new Time();
        t.set(date.getTime());
        // With allDay set to true, format3339 yields only the date part in the default time zone,
        // in year-month-day form.
        return t.format3339(true).toString();
    }
}
