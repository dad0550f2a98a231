/*
 * Continues an audit trail read after a batch is sent: it reads again from the manager's
 * nextEventIndex through a fresh TrailReadCallback keeping the same firmware counter and final
 * callback, then empties the shared pending trail so the next batch is sent alone.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrail;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAvailableError;

final class ContinueReadCallback implements MLCommandCallback {

    private TrailReadCallback owner;

    ContinueReadCallback(TrailReadCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void result(Object data, Exception error) {
        // continue reading until caught up to index
        ProductAuditTrailManager manager = owner.manager;
        MLCommandCallback trailReadCallback = new TrailReadCallback(manager, owner.firmwareCounter, owner.callback);
        if (manager.productManager.product.inBootLoaderMode) {
            // TrailReadCallback treats this as no trail and stops the chain.
            trailReadCallback.result(null, new MLCommandNotAvailableError());
        } else {
            manager.productManager.queueCommand(new ReadAuditTrail(manager.nextEventIndex, trailReadCallback));
        }
        owner.manager.pendingTrail.entries.clear();
    }
}
