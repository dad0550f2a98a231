package com.evvelix.mlbluetoothsdk.models.audittrail;

import java.util.ArrayList;
import java.util.List;

/** A batch of audit trail entries read from a lock, starting at firstIndex. */
public class AuditTrail {
    public int firstIndex;
    public List<IAuditTrailEntry> entries = new ArrayList<>();

    public AuditTrail copy() {
        AuditTrail copy = new AuditTrail();
        copy.firstIndex = firstIndex;
        copy.entries = new ArrayList<>(entries);
        return copy;
    }
}
