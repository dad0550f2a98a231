package com.zallevo.mobile.concurrent;

/** Closing it removes the observer registered on a CancellationToken. */
public interface CancellationTokenRegistration {

    void close();
}
