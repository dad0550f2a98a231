package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.utility.Logger;

/**
 * Result of the disconnect after the final command; Complete is set right after the disconnect
 * call, not from here.
 */
final class FirmwareManager$2$4 implements MLCommandCallback {
    @Override
    public final void result(Object data, Exception error) {
        if (error != null) {
            Logger.debugException(error);
        }
    }
}
