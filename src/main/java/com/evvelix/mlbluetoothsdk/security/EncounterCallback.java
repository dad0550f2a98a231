/*
 * Groups stored encounters by region and uploads one EncounterAuditTrail per region through
 * VETelemetryClient. Each upload carries an EncounterUploadCallback that deletes those encounters
 * on success. Encounters are read in order, each region is resolved and cached per device, and
 * events and source encounters are collected side by side in the region's trail. With a null
 * delegate nothing is built or sent, and the callback is not called.
 */
package com.evvelix.mlbluetoothsdk.security;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterEvent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

final class EncounterCallback implements MLCommandCallback
{
    private IMLLockScannerDelegate delegate;

    /**
     * Package-private so EncounterUploadCallback can report an upload failure through it.
     */
    final MLCommandCallback callback;

    EncounterCallback(IMLLockScannerDelegate delegate, MLCommandCallback callback)
    {
        this.delegate = delegate;

        this.callback = callback;
    }

    @Override
    public final void result(Object obj, Exception e)
    {
        List<Encounter> encounters = (List<Encounter>) obj;

        LinkedHashMap<MLRegion, EncounterAuditTrail> auditTrails = null;

        if (delegate != null) {
            auditTrails = new LinkedHashMap();
            // Caches each device's region for later encounters in this list. If device A's first
            // encounter has a parsable region and its second has none, the second reuses the
            // first's.
            HashMap<String, MLRegion> deviceRegions = new HashMap();
            for (Encounter encounter : encounters) {
                EncounterEvent encounterEvent = new EncounterEvent();
                MLRegion mlRegion = MLRegion.fromString(encounter.region);

                if (mlRegion == null) {
                    if (deviceRegions.containsKey(encounter.deviceId)) {
                        mlRegion = deviceRegions.get(encounter.deviceId);
                    } else {
                        // The delegate's product is asked only when the device has no cached
                        // region.
                        mlRegion = getRegion(delegate, encounter, mlRegion);

                        if (mlRegion == null) {
                            // An encounter of a device with no resolvable region is skipped and
                            // stays stored; the other encounters are still uploaded.
                            continue;
                        }

                        deviceRegions.put(encounter.deviceId, mlRegion);
                    }
                } else {
                    // An encounter's own region overwrites the device's cached one, so later
                    // regionless encounters follow the latest.
                    deviceRegions.put(encounter.deviceId, mlRegion);
                }

                if (!auditTrails.containsKey(mlRegion)) {
                    auditTrails.put(mlRegion, new EncounterAuditTrail());
                }

                encounterEvent.deviceIdentifier = encounter.deviceId;
                encounterEvent.longitude = encounter.longitude;
                encounterEvent.latitude = encounter.latitude;
                encounterEvent.batteryLevel = encounter.batteryLevel;
                encounterEvent.encounteredOn = encounter.encounteredOn;

                EncounterAuditTrail encounterAuditTrail = auditTrails.get(mlRegion);
                encounterAuditTrail.eventsArrayList.add(encounterEvent);
                // Keeping the source encounters beside the events lets the upload callback delete
                // exactly what was sent.
                encounterAuditTrail.encounters.add(encounter);
            }

            for (EncounterAuditTrail eventTrail : auditTrails.values()) {
                eventTrail.events = new EncounterEvent[eventTrail.eventsArrayList.size()];
                // The upload reads the events array, so it is filled from the list before sending.
                eventTrail.events = eventTrail.eventsArrayList.toArray(eventTrail.events);
            }
        }

        if (auditTrails != null) {
            for (int i = 0; i < auditTrails.size(); ++i) {
                // A LinkedHashMap iterates values and keys in the same insertion order, so index i
                // picks the trail and its own region.
                EncounterAuditTrail auditTrail = auditTrails.values().toArray(new EncounterAuditTrail[0])[i];

                // NorthAmerica is used only if reading the key throws.
                MLRegion region = MLRegion.NorthAmerica;

                try {
                    region = auditTrails.keySet().toArray(new MLRegion[0])[i];
                } catch (Exception ex) {
                    new StringBuilder().append("Region is null or error: ").append(ex.getMessage()).toString();
                }

                if (auditTrail.events.length > 0) {
                    VETelemetryClient veTelemetryClient = VETelemetryClient.getClient();
                    veTelemetryClient.sendEncounterEvents(region, auditTrail, new EncounterUploadCallback(this,
                            auditTrail));
                }
            }
        }
    }

    /**
     * Returns the region of the delegate's product for the encounter's device, or null when there
     * is no product; the passed region is not read.
     */
    private MLRegion getRegion(IMLLockScannerDelegate delegate, Encounter encounter, MLRegion mlRegion)
    {
        MLProduct product;
        product = delegate.productForDevice(encounter.deviceId);
        if (product == null) {
            mlRegion = null;
        } else {
            mlRegion = product.region;
        }

        return mlRegion;
    }
}
