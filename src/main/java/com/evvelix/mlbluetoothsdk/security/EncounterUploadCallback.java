package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterEvent;

/**
 * Deletion goes by device id rather than by event. A device that appears in several events is
 * passed once per event.
 */
final class EncounterUploadCallback implements MLCommandCallback
{
    private EncounterCallback parent;

    private EncounterAuditTrail trail;

    EncounterUploadCallback(EncounterCallback parent, EncounterAuditTrail trail)
    {
        this.parent = parent;

        this.trail = trail;
    }

    @Override
    public final void result(Object obj, Exception ex)
    {
        if (ex == null) {
            for (EncounterEvent event : trail.events) {
                EncounterData.deleteForDeviceId(event.deviceIdentifier);
            }

            return;
        }

        // On failure the stored encounters are kept, and the error goes to the parent's callback.
        parent.callback.result(null, ex);
    }
}
