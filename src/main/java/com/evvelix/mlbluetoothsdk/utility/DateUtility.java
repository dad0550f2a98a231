package com.evvelix.mlbluetoothsdk.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates as the web APIs send them: ISO 8601 in UTC. */
public class DateUtility {
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }

    public static Date dateFromString(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("no date", 0);
        }
        return format().parse(date);
    }
}
