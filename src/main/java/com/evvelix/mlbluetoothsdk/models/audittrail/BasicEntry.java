package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

/** One raw audit trail entry as read from the lock: its index, type and data bytes. */
public class BasicEntry {
    public int auditIndex;
    public AuditTrailEntryType eventType;
    public int dataLength;
    public byte[] data;
}
