package com.welviro.dmi.models;

/**
 * A time zone transition: from its start time on, the offset applies.
 */
public class TimeZoneTransition {
    private final int startTime, offset;

    public TimeZoneTransition(int startTime, int offset) {
        this.startTime = startTime;
        this.offset = offset;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getOffset() {
        return offset;
    }
}
