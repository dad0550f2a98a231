/*
 * Handles one batch of audit entries read from the device. It advances the manager's
 * nextEventIndex, records the newest read index in the product manager's cachedAuditCounter,
 * appends the batch to pendingTrail and sends it; the cascaded callback either reads the next
 * batch or ends the chain.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;

final class TrailReadCallback implements MLCommandCallback {
    final ProductAuditTrailManager manager;
    final int firmwareCounter;
    final MLCommandCallback callback;

    TrailReadCallback(ProductAuditTrailManager manager, int firmwareCounter, MLCommandCallback callback) {
        this.manager = manager;
        this.firmwareCounter = firmwareCounter;
        this.callback = callback;
    }

    @Override
    public final void result(Object data, Exception error) {
        AuditTrail trail = (AuditTrail) data;
        if (trail == null || trail.entries == null) {
            manager.productManager.telemetryPending = false;
        } else {
            // validate start index
            if (trail.firstIndex != manager.nextEventIndex) {
                // The first index the device returned wins over the expected one, so the counters
                // follow what was actually read.
                manager.nextEventIndex = trail.firstIndex;
            }

            // E.g. first index 6 with 3 entries gives nextEventIndex 9 and cachedAuditCounter 8;
            // with lastEventIndex 9, 9 < 9 is false, so the chain ends.
            manager.nextEventIndex += trail.entries.size();
            manager.productManager.cachedAuditCounter = manager.nextEventIndex - 1;

            manager.productManager.telemetryPending = false;
            manager.pendingTrail.entries.addAll(trail.entries);

            MLCommandCallback cascadedCallback;
            if (manager.nextEventIndex < manager.lastEventIndex) {
                cascadedCallback = new ContinueReadCallback(this);
            } else {
                cascadedCallback = new ClearAndReportCallback(this);
            }

            ProductAuditTrailManager.sendTrail(manager, manager.productManager.product.deviceId, firmwareCounter,
                    trail.firstIndex, manager.pendingTrail, cascadedCallback);
        }
    }
}
