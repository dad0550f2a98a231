/*
 * Event of type KEY_CONNECTED_EVENT that also carries a device name.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

public class KeyConnectedEvent extends DetectorEvent {
    private String deviceName;

    public KeyConnectedEvent(String date, String detectorId, long startTime, long endTime, int code, String deviceName) {
        super(date, EventType.KEY_CONNECTED_EVENT, detectorId, startTime, endTime, code);
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Leaves all fields unset, including the type and the device name.
     */
    public KeyConnectedEvent() {}

}
