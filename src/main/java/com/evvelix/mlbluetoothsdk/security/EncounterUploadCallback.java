package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;

/**
 * On success, deletes the stored encounters that the trail was built from; encounters stored
 * since then stay for the next upload.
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
            for (Encounter encounter : trail.encounters) {
                EncounterData.deleteEncounter(encounter);
            }

            return;
        }

        // On failure the stored encounters are kept, and the error goes to the parent's callback.
        parent.callback.result(null, ex);
    }
}
