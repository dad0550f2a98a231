/*
 * Base for lock events that adds a detector id, a start and end time and a result code to the date
 * and type held by Event; each subclass fixes the type by passing its own EventType.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

public abstract class DetectorEvent extends Event {
    protected String detectorId;
    protected long startTime;
    protected long endTime;
    protected int code;

    public DetectorEvent(String date, EventType type, String detectorId, long startTime, long endTime, int code) {
        super(date, type);
        this.endTime = endTime;
        this.startTime = startTime;
        this.detectorId = detectorId;
        this.code = code;
    }

    public String getDetectorId() {
        return detectorId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getCode() {
        return code;
    }

    /**
     * Leaves every field at its default: null strings and type, and zero times and code.
     */
    public DetectorEvent() {}

}
