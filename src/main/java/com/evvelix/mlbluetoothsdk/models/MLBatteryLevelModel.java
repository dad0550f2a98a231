package com.evvelix.mlbluetoothsdk.models;

/** A battery reading: its log index, when it was measured (lock time) and the level. */
public class MLBatteryLevelModel {
    public int index;
    public int timeMeasured;
    public int batteryLevel;
}
