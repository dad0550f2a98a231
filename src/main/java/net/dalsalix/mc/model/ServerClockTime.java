package net.dalsalix.mc.model;

import java.util.Date;

/**
 * A moment read from the ServerClock: the server's time when it is known (else null), and the
 * best time there is, which is that same Date when known and the device's time otherwise.
 */
public interface ServerClockTime {

    Date getBestTime();

    Date getServerTime();
}
