package com.evvelix.mlbluetoothsdk.enums;

public enum MLBroadcastState {
    awake, asleep, firmwareUpdate
}
