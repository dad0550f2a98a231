package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;

import java.util.List;

/**
 * A true result marks the update Complete and asks for product data refresh. False or an error
 * removes the device id from the list.
 */
final class FirmwareManager$1 implements MLCommandCallback {
    private FirmwareManager manager;
    private List list;

    FirmwareManager$1(FirmwareManager manager, List list) {
        this.manager = manager;
        this.list = list;
    }

    @Override
    public final void result(Object data, Exception error) {
        Boolean response = (Boolean) data;
        if (error == null) {
            if (response) {
                this.manager.updateStatus.state = MLFirmwareUpdateState.Complete;
                this.manager.product.delegate.shouldUpdateProductData(this.manager.product);
            } else {
                this.list.remove(this.manager.product.deviceId);
            }
            this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
            return;
        }
        this.manager.updateStatus.state = MLFirmwareUpdateState.Error;
        // The error path sets the state but makes no status callback.
        this.list.remove(this.manager.product.deviceId);
    }
}
