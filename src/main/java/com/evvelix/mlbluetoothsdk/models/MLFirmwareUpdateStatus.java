package com.evvelix.mlbluetoothsdk.models;

import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;

/** Progress of a firmware update, handed to the product delegate at each step. */
public class MLFirmwareUpdateStatus {
    public MLFirmwareUpdateState state;
    public int percentComplete;
    public Exception error;
}
