/*
 * Room row for an encounter with a device: region, deviceId, time as text, battery level and
 * coordinates, with an id assigned on insert.
 */
package com.evvelix.mlbluetoothsdk.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Encounter {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String region;
    public String deviceId;
    public String encounteredOn;
    public int batteryLevel;
    public double longitude;
    public double latitude;
}
