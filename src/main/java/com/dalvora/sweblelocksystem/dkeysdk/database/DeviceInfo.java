package com.dalvora.sweblelocksystem.dkeysdk.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DEVICE INFO
 *
 * simple manager for storing RSSI and status update messages that we retrieve from the lock.
 * currently only stored in memory, and for a short time.
 */

public class DeviceInfo {

    public static ArrayList<String> rssiTimestamps = new ArrayList<String>();
    public static ArrayList<Integer> rssiValues = new ArrayList<Integer>();

    public static ArrayList<Integer> statusValues = new ArrayList<Integer>();
    public static ArrayList<Date> statusTimestamps = new ArrayList<Date>();
    public static ArrayList<String> statusKeys = new ArrayList<String>();

    // STATUS UPDATES
    // return the latest status updates we have received
    public static Map<String, Integer> getRecentStatuses() {
        Map<String, Integer> lastStatuses = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < statusValues.size(); i++) {
            Date statusTime = statusTimestamps.get(i);
            long statusAge = new Date().getTime() - statusTime.getTime();
            // use updates less than five minutes ago
            if (statusAge < 300000) {
                lastStatuses.put(statusKeys.get(i), statusValues.get(i));
            }
        }
        return lastStatuses;
    }

    public static Map<String, Integer> getRssiHistory() {
        Map<String, Integer> rssis = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < rssiValues.size(); i++) {
            rssis.put(rssiTimestamps.get(i), rssiValues.get(i));
        }
        return rssis;
    }

    public static void clearRssiHistory() {
        rssiValues.clear();
        rssiTimestamps.clear();
    }

    public static void addRssi(Integer rssivalue) {
        if (rssiValues.size() == 10) {
            rssiValues.remove(0);
            rssiTimestamps.remove(0);
        }
        rssiValues.add(rssivalue);
        rssiTimestamps.add(new Date().toString());
    }

    public static void addStatus(Long adressFrom, Integer statusValue) {
        if (statusValues.size() == 10) {
            statusValues.remove(0);
            statusKeys.remove(0);
            statusTimestamps.remove(0);
        }
        statusValues.add(statusValue);
        Date now = new Date();
        statusKeys.add(Long.toHexString(adressFrom)  + " - " + now.toString());
        statusTimestamps.add(now);
    }


    // The name the lock system uses: the rssi of each sighted lock goes to the history.
    public static void recordRssi(long deviceId, int rssi) {
        addRssi(rssi);
    }
}
