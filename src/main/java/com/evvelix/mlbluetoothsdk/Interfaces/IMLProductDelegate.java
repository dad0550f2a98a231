package com.evvelix.mlbluetoothsdk.Interfaces;

import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.lockstate.LockState;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;

/** The app's side of one product: connection, state, audit trail and firmware update events. */
public interface IMLProductDelegate {
    void didChangeState(MLProduct product, MLBroadcastState state);

    void didConnect(MLProduct product);

    void didDisconnect(MLProduct product);

    void didFailToConnect(MLProduct product, Exception e);

    void didReadAuditEntries(MLProduct product, MLAuditTrailEntry[] entries);

    void didUploadAuditEntries(MLProduct product, MLAuditTrailEntry[] entries);

    void firmwareUpdateStatusUpdate(MLProduct product, MLFirmwareUpdateStatus status);

    void onLockStateChange(MLProduct product, LockState lockState);

    void shouldUpdateProductData(MLProduct product);
}
