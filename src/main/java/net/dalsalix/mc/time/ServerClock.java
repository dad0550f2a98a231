package net.dalsalix.mc.time;

import android.os.SystemClock;

import java.util.Date;

import net.dalsalix.mc.model.ServerClockTime;

/**
 * Keeps the server's time once the server has told it: the offset to the device's monotonic
 * clock, so later changes of the device's own time do not move it.
 */
public class ServerClock {

    private Long serverMinusElapsedMs;

    public synchronized void setServerTime(Date serverTime) {
        serverMinusElapsedMs = serverTime.getTime() - SystemClock.elapsedRealtime();
    }

    public synchronized ServerClockTime getTime() {
        final Date serverTime = serverMinusElapsedMs != null
                ? new Date(SystemClock.elapsedRealtime() + serverMinusElapsedMs) : null;
        final Date bestTime = serverTime != null ? serverTime : new Date();
        return new ServerClockTime() {
            @Override
            public Date getBestTime() {
                return bestTime;
            }

            @Override
            public Date getServerTime() {
                return serverTime;
            }
        };
    }
}
