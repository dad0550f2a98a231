/*
 * Receives a ResultData whose name one of its entry's groups covers.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.broadcast;

public interface ResultCallback {
    public void onResult(ResultData results);
}
