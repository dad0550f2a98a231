/*
 * Mutable holder for the latest status values, the latest RSSI values, each keyed by a string, and
 * a time-since-last-seen figure. Its only output is toString. The maps are kept by reference, as
 * passed.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import java.util.Map;

/**
 * BLE STATUS REPORT
 */
public class BleStatusReport {

    private Map<String, Integer> latestStatuses;
    private Map<String, Integer> latestRssis;
    /**
     * Zero until setTimeSinceLastSeen is called; the unit is whatever the caller passes in.
     */
    private long timeSinceLastSeen;

    public BleStatusReport() {

    }

    public void setLatestRssis(Map<String, Integer> latestRssis) {
        this.latestRssis = latestRssis;
    }

    public void setLatestStatuses(Map<String, Integer> latestStatuses) {
        this.latestStatuses = latestStatuses;
    }

    public void setTimeSinceLastSeen(long timeSinceLastSeen) {
        this.timeSinceLastSeen = timeSinceLastSeen;
    }

    @Override
    public String toString(){
        return "BleStatusReport{" +
                "latestStatuses=" + latestStatuses +
                ", latestRssis=" + latestRssis +
                ", timeSinceLastSeen=" + timeSinceLastSeen +
                '}';
    }
}
