/*
 * Contract for reading and clearing the device log and for wrapping uncaught-exception handling.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Promise;

public interface ExceptionManager {

    String readLogCat();
    void clearLogCat();
    Promise<String> readLogCatAsync();

    Thread.UncaughtExceptionHandler getExceptionHandler(Thread.UncaughtExceptionHandler innerHandler);

    void handleException(Throwable ex);
}
