package net.dalsalix.mc.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;

import java.time.Duration;
import java.util.Date;

import net.dalsalix.mc.model.ServerClockTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ServerClockTest {

    /** Without server time the device time is best; once set, server time runs on and is the best time. */
    @Test
    public void serverTimeRunsOnFromWhenItWasSet() {
        ServerClock clock = new ServerClock();
        assertNull(clock.getTime().getServerTime());
        clock.setServerTime(new Date(1_000_000));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        ServerClockTime time = clock.getTime();
        assertEquals(1_005_000, time.getServerTime().getTime());
        assertSame(time.getServerTime(), time.getBestTime());
    }
}
