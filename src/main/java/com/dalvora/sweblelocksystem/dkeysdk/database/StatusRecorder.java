package com.dalvora.sweblelocksystem.dkeysdk.database;

/**
 * Counts connection attempts and keeps the last GATT status of a dropped link.
 */
public class StatusRecorder {

    private static int scans = 0;
    private static int lastStatus = 0;

    public static void recordScan() {
        scans++;
    }

    public static void recordStatus(int status) {
        lastStatus = status;
    }
}
