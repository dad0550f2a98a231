package com.dalvora.sweblelocksystem.dkeysdk.event;

/**
 * SweDevice event carrying the key mode that was applied. Its type is always
 * KEY_MODE_CHANGED_EVENT.
 */
public class KeyModeChangedEvent extends DetectorEvent {

    private int appliedMode;

    public KeyModeChangedEvent(String date, String detectorId, long startTime, long endTime, int appliedMode, int code) {
        super(date, EventType.KEY_MODE_CHANGED_EVENT, detectorId, startTime, endTime, code);
        this.appliedMode = appliedMode;
    }

    public int getAppliedMode() {
        return appliedMode;
    }

    @Override
    public String toString() {
        return "KeyModeChangedEvent [appliedMode=" + appliedMode
                + ", date=" + date + ", detectorId=" + detectorId + "]";
    }

}
