package com.evvelix.mlbluetoothsdk;

/**
 * Receives the outcome of an SDK call: a result, or the exception that stopped it.
 */
public interface MLCommandCallback<T> {
    void result(T result, Exception error);
}
