/*
 * Converts timestamps to and from whole minutes.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.TkDateTime;

public class DateTimeCodecUtils {


    public static TkDateTime fromProtocolBinaryMin(long c) {
        // Adds 29999 ms so that re-encoding yields the same minute: 2 becomes 149999, and (149999
        // + 30000) / 60000 is 2.
        return new TkDateTime(c * 60 * 1000 + (30 * 1000) - 1);
    }

    public static long toProtocolBinaryMin(TkDateTime dateTime) {
        return (dateTime.getMillisSince2000() + (30 * 1000)) / (60 * 1000);
    }

}
