package net.dalsalix.mc.model;

public enum BluetoothState {
    NO_BLE,
    BLUETOOTH_DISABLED,
    BLUETOOTH_ENABLED
}
