package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Logger;

/**
 * The SDK's log: every message goes to its Logger, the AndroidLogger over android.util.Log.
 */
public class Log {

    private static final Logger logger = new AndroidLogger();

    public static int d(String tag, String message) {
        return logger.println(android.util.Log.DEBUG, tag, message, null);
    }

    public static int d(String tag, String message, Throwable t) {
        return logger.println(android.util.Log.DEBUG, tag, message, t);
    }

    public static int e(String tag, String message) {
        return logger.println(android.util.Log.ERROR, tag, message, null);
    }

    public static int e(String tag, String message, Throwable t) {
        return logger.println(android.util.Log.ERROR, tag, message, t);
    }

    public static int i(String tag, String message) {
        return logger.println(android.util.Log.INFO, tag, message, null);
    }

    public static int i(String tag, String message, Throwable t) {
        return logger.println(android.util.Log.INFO, tag, message, t);
    }

    public static int w(String tag, String message) {
        return logger.println(android.util.Log.WARN, tag, message, null);
    }

    public static int w(String tag, String message, Throwable t) {
        return logger.println(android.util.Log.WARN, tag, message, t);
    }
}
