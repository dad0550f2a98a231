/*
 * Receives the device's audit event count and decides whether to read. A null count, including the
 * boot loader error passed in directly, only clears telemetryPending; a newest index equal to
 * firstEventIndex means nothing new. Otherwise it sets nextEventIndex and starts a
 * TrailReadCallback chain whose end reaches the stored callback through ReadCompleteCallback.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrail;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAvailableError;

final class EventIndexCallback implements MLCommandCallback {
    final ProductAuditTrailManager manager;
    private int firstEventIndex;
    private int firmwareCounter;
    final MLCommandCallback callback;

    EventIndexCallback(ProductAuditTrailManager manager, int firstEventIndex, int firmwareCounter, MLCommandCallback callback) {
        this.manager = manager;
        this.firstEventIndex = firstEventIndex;
        this.firmwareCounter = firmwareCounter;
        this.callback = callback;
    }

    @Override
    public final void result(Object object, Exception error) {
        Integer totalTrailCount = (Integer) object;

        if (totalTrailCount == null) {
            manager.productManager.telemetryPending = false;
            return;
        }

        // Subtract one to get the index of the last event
        manager.lastEventIndex = totalTrailCount - 1;

        if (manager.lastEventIndex == firstEventIndex) {
            manager.productManager.telemetryPending = false;
        } else {
            // A first index of 0 starts at event 0; any other first index was already read, so
            // e.g. first 5 with a count of 10 gives lastEventIndex 9 and a read from 6.
            int logIndex = firstEventIndex == 0 ? 0 : firstEventIndex + 1;
            manager.nextEventIndex = logIndex;

            MLCommandCallback trailReadCallback = new TrailReadCallback(manager, firmwareCounter, new ReadCompleteCallback(this));
            if (manager.productManager.product.inBootLoaderMode) {
                trailReadCallback.result(null, new MLCommandNotAvailableError());
            } else {
                manager.productManager.queueCommand(new ReadAuditTrail(logIndex, trailReadCallback));
            }
        }

    }
}
