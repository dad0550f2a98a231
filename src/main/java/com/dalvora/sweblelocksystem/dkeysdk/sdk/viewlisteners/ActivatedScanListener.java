package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevice;

/**
 * Receives activated devices found by a search, and a call when that search ends.
 */
public interface ActivatedScanListener {

    /**
     * Called when an activated device is discovered.
     *
     * @param device The device that was found
     */
    void activatedDeviceFound(ActivatedDevice device);

    /**
     * Called after the search finished
     */
    void onFinished();
}
