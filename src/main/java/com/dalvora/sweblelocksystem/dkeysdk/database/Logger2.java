package com.dalvora.sweblelocksystem.dkeysdk.database;

import android.util.Log;

/**
 * LOGGING UTILS
 *
 * only errors are written to the log, debug and verbose messages are dropped
 */
public class Logger2 {

    public static void logDebug(String tag, String message) {
    }

    public static void logVerbose(String tag, String message) {
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(Exception e, String tag, String message) {
        Log.e(tag, message);
    }
}
