package net.dalsalix.mc.utils;

import java.util.Date;

public class TkDateTimeUtils {

    /** RFC 3339 dates are ISO 8601 date-times. */
    public static Date parseRfcDate(String rfcDate) {
        return ISODateTimeFormatParser.toDate(rfcDate);
    }
}
