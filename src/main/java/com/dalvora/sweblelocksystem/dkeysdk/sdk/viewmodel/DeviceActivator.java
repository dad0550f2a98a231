/*
 * Declares a single abort operation for implementers to provide.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public interface DeviceActivator {
    void abort();
}
