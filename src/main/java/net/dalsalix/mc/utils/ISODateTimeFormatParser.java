package net.dalsalix.mc.utils;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Parses ISO 8601 date-times as the server sends them, e.g. "2024-05-01T10:00:00.123Z" or
 * "2024-05-01T12:00:00+02:00". A time without an offset is taken as UTC.
 */
public class ISODateTimeFormatParser {

    public static Date toDate(String isoDateTime) {
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(isoDateTime);
        ZoneOffset offset = parsed.isSupported(java.time.temporal.ChronoField.OFFSET_SECONDS)
                ? ZoneOffset.from(parsed) : ZoneOffset.UTC;
        return Date.from(LocalDateTime.from(parsed).toInstant(offset));
    }
}
