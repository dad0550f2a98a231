package com.zallevo.mobile.concurrent;

import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * The failure of an asynchronous operation as its result's get throws it. It carries the
 * exception first thrown (an AsyncException passed in gives up its own) and, when captured, the
 * async stack trace of the code that started the operation.
 */
public class AsyncException extends RuntimeException {

    private final Exception syncSrcException;
    private final AsyncStackTrace asyncStackTrace;

    public AsyncException(Exception exception, AsyncStackTrace asyncStackTrace) {
        super(exception instanceof AsyncException ? exception.getCause() : exception);
        this.syncSrcException = exception instanceof AsyncException
                ? ((AsyncException) exception).getSyncSrcException() : exception;
        this.asyncStackTrace = asyncStackTrace != null || !(exception instanceof AsyncException)
                ? asyncStackTrace : ((AsyncException) exception).asyncStackTrace;
    }

    public Exception getSyncSrcException() {
        return syncSrcException;
    }

    @Override
    public String getMessage() {
        return asyncStackTrace == null ? String.valueOf(syncSrcException)
                : syncSrcException + "\nAsync stack trace:\n" + asyncStackTrace;
    }
}
