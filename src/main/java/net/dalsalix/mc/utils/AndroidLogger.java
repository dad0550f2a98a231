/*
 * Adapts the library's four-argument logging call onto Android's Log class. Calls without a
 * throwable pass straight to Log.println. Calls with one are routed to the per-level Log method,
 * because Log.println takes no throwable.
 */
package net.dalsalix.mc.utils;

import android.util.Log;

import com.zallevo.mobile.utils.Logger;

/**
 * Logger implementation that forwards logging calls to the Android logger.
 */
public class AndroidLogger implements Logger
{
    @Override
    public int println(final int priority, final String tag, final String message, final Throwable t)
    {
        // Only Log.println accepts an arbitrary priority, but it has no throwable parameter, so it
        // is used only when there is nothing to attach.
        if (t == null)
            return Log.println(priority, tag, message);

        switch (priority)
        {
            case Log.VERBOSE:
                return Log.v(tag, message, t);
            case Log.DEBUG:
                return Log.d(tag, message, t);
            case Log.INFO:
                return Log.i(tag, message, t);
            case Log.WARN:
                return Log.w(tag, message, t);
            case Log.ERROR:
                return Log.e(tag, message, t);
            case Log.ASSERT:
                return Log.wtf(tag, message, t);
            // Any priority outside the six Android levels is logged with the throwable at error
            // level, so the stack trace is not lost.
            default:
                return Log.e(tag, message, t);
        }
    }
}
