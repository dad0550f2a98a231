package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;

/**
 * Callback used when scanning for activated devices. It is given as a parameter to DeviceList.scan().
 */
public interface ActivatedDeviceScanListener {
    /**
     * Called for each activated device the scan finds; onFinished is called when the scan ends.
     */
    void activatedDeviceFound(ActivatedDevice2 activatedDevice);

    void onFinished();
}
