package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

/**
 * Adds a not-found outcome to the callbacks used during activation.
 */
public interface ActivateDeviceListener extends ScanConnectListener {

    /**
     * Called after the selected scanned device was not found
     */
    void onNotFound();

}
