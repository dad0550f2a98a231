/*
 * Ends the read started by readAndSendTrail: on success it reports the manager's lastEventIndex to
 * the caller, otherwise it passes the error on.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

final class ReadCompleteCallback implements MLCommandCallback {

    private EventIndexCallback owner;

    ReadCompleteCallback(EventIndexCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void result(Object object, Exception error) {
        if (error == null) {
            // audit trail read was successful
            owner.callback.result(owner.manager.lastEventIndex, null);
        } else {
            owner.callback.result(null, error);
        }
    }
}
