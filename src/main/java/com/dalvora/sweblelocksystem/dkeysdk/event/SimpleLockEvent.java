/*
 * Event of type SIMPLE_LOCK_EVENT that adds one lock state integer to the detector fields.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

/**
 * SweDevice event carrying the lock state the lock reported.
 */
public class SimpleLockEvent extends DetectorEvent {
    private int lockState;

    public SimpleLockEvent(String date, String detectorId, long startTime, long endTime, int lockState, int code) {
        super(date, EventType.SIMPLE_LOCK_EVENT, detectorId, startTime, endTime, code);
        this.lockState = lockState;
    }

    public int getLockState() {
        return lockState;
    }

    /**
     * Leaves lockState at zero and the type unset.
     */
    public SimpleLockEvent() {}

}
