/*
 * Room row for one audit-trail event of a device, with its event code, region and raw event bytes.
 */
package com.evvelix.mlbluetoothsdk.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * The key combines device, log counter and firmware counter, so each such triple identifies one
 * row.
 */
@Entity(primaryKeys = {"deviceId", "deviceLogCounter", "firmwareCounter"})
public class AuditEntry {
    @NonNull
    public String deviceId;
    @NonNull
    public int deviceLogCounter;
    @NonNull
    public int firmwareCounter;
    public byte eventId;
    public String region;

    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public byte[] eventData;
}
