package net.dalsalix.mc.manager;

import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;

/** Where the lock scanner and communicator get the platform's BLE scanner and devices. */
public interface BleLockManagerHelper {

    /** Null when the device cannot scan. */
    BleScanner createScanner(String serviceUuid);

    /** Null when there is no Bluetooth adapter. */
    GenericAsyncBluetoothDevice getGenericAsyncBluetoothDeviceByAddress(String address);
}
