package net.dalsalix.mc.ble;

public interface BleScannerFactory {

    /** Null when the device has no BLE scanner. */
    BleScanner build();
}
