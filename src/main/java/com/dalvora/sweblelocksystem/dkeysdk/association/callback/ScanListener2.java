/*
 * Scan callback that reports activated and not-yet-activated devices separately, each with its
 * signal strength, plus one call when the scan finishes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ScannedDevice2;

public interface ScanListener2 {
    void activatedDeviceFound(ActivatedDevice2 activatedDevice, int signalStrength);

    void deviceFound(ScannedDevice2 scannedDevice, int signalStrength);

    void onScanFinished();
}
