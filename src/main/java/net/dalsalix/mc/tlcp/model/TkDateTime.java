package net.dalsalix.mc.tlcp.model;

import java.util.Date;

/** A TLCP time: milliseconds since 2000-01-01T00:00:00Z. */
public class TkDateTime {

    private static final long EPOCH_2000_MS = 946684800000L;

    private final long millisSince2000;

    public TkDateTime(long millisSince2000) {
        this.millisSince2000 = millisSince2000;
    }

    public static TkDateTime fromDate(Date date) {
        return new TkDateTime(date.getTime() - EPOCH_2000_MS);
    }

    public long getMillisSince2000() {
        return millisSince2000;
    }

    public Date toDate() {
        return new Date(millisSince2000 + EPOCH_2000_MS);
    }
}
