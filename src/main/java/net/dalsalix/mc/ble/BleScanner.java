package net.dalsalix.mc.ble;

import com.zallevo.mobile.utils.ObserverRegistration;

/** Scans for BLE devices until the returned registration is closed. */
public interface BleScanner {

    /** AllMatches: a result for every advertisement; FirstAndLastMatch: when found, then lost. */
    enum CallbackType {
        AllMatches,
        FirstAndLastMatch
    }

    interface ScanResultCallback {

        void onScanResult(GenericScanResult scanResult, CallbackType callbackType);

        void onDeviceLost(String address);
    }

    ObserverRegistration scan(ScanResultCallback scanResultCallback);
}
