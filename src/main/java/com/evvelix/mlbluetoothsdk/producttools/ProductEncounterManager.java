/*
 * Records that a product was encountered, with its battery level and the phone's location, and
 * reports the outcome to the caller. logEncounter nests three asynchronous steps: a battery read,
 * a location request, then an upload of a one-event encounter trail through VETelemetryClient. A
 * failed upload falls back to saving the encounter in the local database when coordinates are
 * known, so the caller's callback gets "success", "savedToDb" or an error.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.location.Location;

import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterEvent;
import com.evvelix.mlbluetoothsdk.utility.DateUtility;

import java.util.Date;

public class ProductEncounterManager {

    /**
     * Battery level from the latest read, kept in a field so the nested callbacks can use it.
     */
    int batteryLevel;
    ProductManager productManager;
    ProductEncounterManager(ProductManager productManager) {
        this.productManager = productManager;
    }

    /**
     * Each path through the nested callbacks ends in one call to callback: "success", "savedToDb",
     * the location error, or a missing-location error.
     */
    public void logEncounter(Date date, final MLCommandCallback<String> callback) {
        productManager.product.readBatteryLevel(new MLCommandCallback() {
            @Override
            public void result(Object data, Exception error) {

                final MLBatteryLevelModel batteryLevelModel;
                if (data == null) {
                    // Missing battery data is not treated as an error; the level defaults to 100
                    // and the flow continues.
                    batteryLevel = 100;
                } else {
                    batteryLevelModel = (MLBatteryLevelModel) data;
                    batteryLevel = batteryLevelModel.batteryLevel;
                }

                MLBluetoothSDK.getLocation(new MLCommandCallback() {
                    @Override
                    public void result(Object data, Exception error) {
                        Location location = (Location) data;
                        // Coordinates stay null without a location; the event is still sent with
                        // null latitude and longitude.
                        Double latitude = null;
                        Double longitude = null;
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }

                        // A location error ends the flow and is passed to the caller unchanged,
                        // while a null location without an error still proceeds.
                        if (error == null) {
                            EncounterEvent event = new EncounterEvent();
                            event.deviceIdentifier = productManager.product.deviceId;
                            event.longitude = longitude;
                            event.latitude = latitude;
                            event.batteryLevel = batteryLevel;
                            event.encounteredOn = DateUtility.formatDate(date);

                            final EncounterAuditTrail trail = new EncounterAuditTrail();
                            trail.events = new EncounterEvent[] { event };
                            final VETelemetryClient client = VETelemetryClient.getClient();
                            client.sendEncounterEvents(productManager.product.region, trail, new MLCommandCallback() {
                                @Override
                                public void result(Object data, Exception error) {
                                    if (error == null) {
                                        callback.result("success", null);
                                    } else {
                                        // Offline saving needs every field that identifies the
                                        // encounter; a missing latitude or longitude leads to the
                                        // "No location" error instead.
                                        if (trail.events[0] != null
                                                && trail.events[0].longitude != null
                                                && trail.events[0].latitude != null
                                                && trail.events[0].encounteredOn != null
                                                && trail.events[0].deviceIdentifier != null) {
                                            Encounter encounter = new Encounter();
                                            encounter.deviceId = productManager.product.deviceId;
                                            encounter.longitude = trail.events[0].longitude;
                                            encounter.latitude = trail.events[0].latitude;
                                            // The battery level comes from the field, not the
                                            // event, so it is the value current when this reply
                                            // arrives.
                                            encounter.batteryLevel = batteryLevel;
                                            encounter.encounteredOn = trail.events[0].encounteredOn;
                                            encounter.region = productManager.product.region.getValue();
                                            EncounterData.saveEncounter(encounter);
                                            callback.result("savedToDb", null);
                                        } else {
                                            callback.result(null, new Exception("No location for offline encounter."));
                                        }

                                    }
                                }
                            });
                        } else {
                            callback.result(null, error);
                        }
                    }
                });
            }
        });
    }
}
