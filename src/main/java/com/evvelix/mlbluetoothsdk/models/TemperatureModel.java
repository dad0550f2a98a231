package com.evvelix.mlbluetoothsdk.models;

/** A temperature reading: its log index, when it was measured (lock time) and the temperature. */
public class TemperatureModel {
    public int index;
    public int timeMeasured;
    public int temperature;
}
