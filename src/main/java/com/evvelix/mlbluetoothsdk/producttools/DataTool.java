/*
 * Uploads cached audit trail data through AuditTrailUploader, passing the fixed arguments 0 and 5
 * and the caller's scanner delegate.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.security.AuditTrailUploader;

public class DataTool {
    public void transmitCache(IMLLockScannerDelegate delegate) {
        AuditTrailUploader.upload(0, 5, delegate);
    }
}
