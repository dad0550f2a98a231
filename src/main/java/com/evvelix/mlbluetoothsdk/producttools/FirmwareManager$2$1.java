package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.utility.Logger;

/**
 * Result of the disconnect after the first command; an error is only logged and the chain keeps
 * going.
 */
final class FirmwareManager$2$1 implements MLCommandCallback {
    @Override
    public final void result(Object data, Exception error) {
        if (error != null) {
            Logger.debugException(error);
        }
    }
}
