package com.evvelix.mlbluetoothsdk.Interfaces;

import com.evvelix.mlbluetoothsdk.MLProduct;

/** The app's side of the scanner: scan and Bluetooth events, and which product to connect for a device id. */
public interface IMLLockScannerDelegate {
    void onScanFailed(int errorCode);

    void didDiscoverDevice(String deviceId);

    void bluetoothFailedWithDisconnectCode(String deviceId, int code);

    void bluetoothReady();

    void bluetoothDown();

    MLProduct productForDevice(String deviceId);

    boolean shouldConnect(String deviceId, int rssi);
}
