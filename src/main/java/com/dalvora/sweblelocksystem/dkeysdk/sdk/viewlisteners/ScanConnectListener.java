package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevice;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ScannedConnectedDevice;

/**
 * In DkeyService, onActivated, onActivationFailed and onNotFound end the activation and clear the
 * current activator. onReady, onWrongCode and state changes leave it running.
 */
public interface ScanConnectListener extends ConnectListener {

    /**
     * Called after activation was successful.
     *
     * @param device the device that was activated.
     */
    void onActivated(ActivatedDevice device);

    /**
     * Called after activation failed.
     */
    void onActivationFailed();

    /**
     * Called when the connected device is ready.
     *
     * @param device the device that is ready.
     */
    void onReady(ScannedConnectedDevice device);

    /**
     * Called when the activation code was wrong.
     */
    void onWrongCode();
}
