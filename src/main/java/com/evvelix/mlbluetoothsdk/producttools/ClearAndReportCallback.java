/*
 * Ends an audit trail read chain by emptying the manager's shared pending trail and passing it,
 * error-free, to the read's final callback.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

final class ClearAndReportCallback implements MLCommandCallback {

    private TrailReadCallback owner;

    ClearAndReportCallback(TrailReadCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void result(Object data, Exception error) {
        owner.manager.pendingTrail.entries.clear();
        owner.callback.result(owner.manager.pendingTrail, null);
    }
}
