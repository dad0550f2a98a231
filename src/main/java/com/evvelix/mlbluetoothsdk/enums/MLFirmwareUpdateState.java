package com.evvelix.mlbluetoothsdk.enums;

public enum MLFirmwareUpdateState {
    Downloading, Validating, Applying, Complete, Error
}
