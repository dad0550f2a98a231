package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevice;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ScannedDevice;

/**
 * Scan results in view-model form. DkeyService converts internal results before calling these
 * methods and passes rssi through unchanged.
 */
public interface ScanListener {

    /**
     * Called when an activated device is discovered
     *
     * @param device Device which was found
     * @param rssi   BLE signal strength
     */
    void activatedDeviceFound(ActivatedDevice device, int rssi);

    /**
     * Called when a device is discovered
     *
     * @param device device which was found
     * @param rssi   BLE signal strength
     */
    void deviceFound(ScannedDevice device, int rssi);

    /**
     * Called when scanning fails; errorCode is forwarded unchanged from the internal scan
     * listener.
     */
    void onScanFailed(int errorCode);

    /**
     * Called when scanning has finished
     */
    void onScanFinished();
}
