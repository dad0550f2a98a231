/*
 * Event of type SIMPLE_POSITION_EVENT that keeps one position value alongside the detector fields.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

import java.util.List;

/**
 * SweDevice event carrying a reported position, typed SIMPLE_POSITION_EVENT.
 */
public class SimplePositionEvent extends DetectorEvent {

    private int position;

    /**
     * Of the extra arguments only position is stored; captureLogList and timedOut are not kept.
     */
    public SimplePositionEvent(String date, String detectorId, long startTime, long endTime, int position, int code, List<Object> captureLogList, boolean timedOut) {
        super(date, EventType.SIMPLE_POSITION_EVENT, detectorId, startTime, endTime, code);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public SimplePositionEvent() {}

}
