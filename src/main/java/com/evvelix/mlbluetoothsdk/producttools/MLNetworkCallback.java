package com.evvelix.mlbluetoothsdk.producttools;

import android.net.ConnectivityManager;
import android.net.Network;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.security.AuditTrailUploader;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

public class MLNetworkCallback extends ConnectivityManager.NetworkCallback {

    private IMLLockScannerDelegate delegate;

    public MLNetworkCallback(IMLLockScannerDelegate delegate) {
        super();
        this.delegate = delegate;
    }

    //Handles transmitting cache when network is available
    private void transmitCache() {
        AuditTrailUploader.upload(0, 5, delegate);
    }

    //Starts background thread to transmit cache once network becomes available
    @Override
    public void onAvailable(Network network) {
        // Each network that becomes available starts its own transmit job; repeated calls are not
        // merged.
        AsyncJob.doInBackground(() -> transmitCache());
    }
}
