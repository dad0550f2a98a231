/*
 * Reads and clears the system log by running the logcat command as a child process, and wraps
 * uncaught-exception handlers. readLogCatAsync runs the blocking readLogCat through
 * Async.executeAsync. Failures to start or read the process are logged at debug level and yield
 * empty or partial text instead of exceptions.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import net.dalsalix.mc.utils.Log;

public class ExceptionManagerImpl implements ExceptionManager {

    private final static String LOG_TAG = ExceptionManagerImpl.class.getSimpleName();

    @Override
    public void clearLogCat() {
        try {
            // "-c" clears the log buffer. Closing stdin and then waitFor blocks until the command
            // ends, and an interrupt is re-asserted on the thread instead of being swallowed.
            Process proc = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            try {
                proc.getOutputStream().close();
                proc.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs even after an interrupt, destroying the process and closing its streams so
                // no file handles stay open.
                proc.destroy();
                proc.getInputStream().close();
                proc.getErrorStream().close();
            }
        } catch (IOException e) {
            Log.d("ExceptionManager", "Error on reading LogCat");
        }
    }

    @Override
    public Thread.UncaughtExceptionHandler getExceptionHandler(Thread.UncaughtExceptionHandler innerHandler) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The handleException hook runs first, then the exception is logged and forwarded.
                // Without an inner handler it is rethrown wrapped in a RuntimeException.
                handleException(ex);

                Log.e(LOG_TAG, "Unhandled exception, forwarding to inner exception handler. " + ex.getMessage(), ex);
                if (innerHandler != null) {
                    innerHandler.uncaughtException(thread, ex);
                } else {
                    throw new RuntimeException(ex);
                }
            }
        };
    }

    @Override
    public void handleException(Throwable ex) {

    }

    private static final Pattern LOGGER_PATTERN = Pattern
        .compile("^([0-9]{1,3}\\-[0-9]{1,3})\\s*([0-9]{1,2}:[0-9]{1,2}:[0-9]{1,2}\\.[0-9]{1,3})\\s*([A-Z])\\/(\\S*)\\(\\s*([0-9]*)\\s*\\).\\s(.*)$");

    @Override
    public String readLogCat() {

        Process lclProc = null;
        StringBuilder builder = new StringBuilder();
        String line;
        BufferedReader reader = null;

        try {
            // "-v time" adds timestamps, and "-d" dumps the buffer and exits, so the read loop
            // ends at end of stream instead of following the log.
            lclProc = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-d"});
            reader = new BufferedReader(new InputStreamReader(lclProc.getInputStream()));

            // The platform line separator follows every line, so non-empty output always ends with
            // one.
            String endOfLine = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(endOfLine);
            }
        } catch (IOException e) {
            Log.d("ExceptionManager", "Error on reading LogCat");
        } finally {
            // Closing the reader and destroying the process happen even when reading failed
            // midway.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    /* Not relevant in this context. */
                }
            }
            if (lclProc != null) {
                lclProc.destroy();
            }
        }

        return builder.toString();
    }

    @Override
    public Promise<String> readLogCatAsync() {
        // Moves the blocking process read off the calling thread and delivers the text through the
        // promise.
        return Async.executeAsync(new Func<String, Exception>() {
            @Override
            public String invoke() {
                return readLogCat();
            }
        });
    }
}
