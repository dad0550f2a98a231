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

    // The names the SDK's callers use: debug-level ones are dropped like logDebug, warnings and
    // errors are written like logError, exceptions like logException.
    public static void debug(String tag, String message) { logDebug(tag, message); }
    public static void log(String tag, String message) { logDebug(tag, message); }
    public static void info(String tag, String message) { logDebug(tag, message); }
    public static void d(String tag, String message) { logDebug(tag, message); }
    public static void i(String tag, String message) { logDebug(tag, message); }
    public static void a(String tag, String message) { logDebug(tag, message); }
    public static void b(String tag, String message) { logDebug(tag, message); }
    public static void error(String tag, String message) { logError(tag, message); }
    public static void warning(String tag, String message) { logError(tag, message); }
    public static void warn(String tag, String message) { logError(tag, message); }
    public static void w(String tag, String message) { logError(tag, message); }
    public static void exception(Exception e, String tag, String message) { logException(e, tag, message); }
    public static void error(Exception e, String tag, String message) { logException(e, tag, message); }
    public static void log(Exception e, String tag, String message) { logException(e, tag, message); }
    public static void a(Exception e, String tag, String message) { logException(e, tag, message); }
}
