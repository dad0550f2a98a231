package com.dalvora.sweblelocksystem.dkeysdk.event;

/**
 * SweDevice event that carries the away mode the lock applied. Its type is always
 * AWAY_MODE_CHANGED_EVENT.
 */
public class AwayModeChangedEvent extends DetectorEvent {

    private int appliedMode;

    public AwayModeChangedEvent(String date, String detectorId, long startTime, long endTime, int appliedMode, int code) {
        super(date, EventType.AWAY_MODE_CHANGED_EVENT, detectorId, startTime, endTime, code);
        this.appliedMode = appliedMode;
    }

    public int getAppliedMode() {
        return appliedMode;
    }

    @Override
    public String toString() {
        return "AwayModeChangedEvent [appliedMode=" + appliedMode
                + ", date=" + date + ", detectorId=" + detectorId + "]";
    }

}
