package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

/** An audit trail entry that parses itself from a BasicEntry and gives back its raw bytes. */
public interface IAuditTrailEntry {
    byte[] getBytes();

    byte getEventId();

    AuditTrailEntryType getType();

    void parse(BasicEntry entry);

    void setEventIndex(int index);

    void setFirmwareCounter(int counter);
}
