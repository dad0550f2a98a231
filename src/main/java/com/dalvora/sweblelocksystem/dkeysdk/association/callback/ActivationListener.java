package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockSession;

/**
 * Callback used in the activation process
 */
public interface ActivationListener extends DeviceStateListener {

    /**
     * After successfully activating a detector, it will be given in this callback.
     */
    void onActivated(ActivatedDevice2 activatedDevice);

    /**
     * If the activation of a detector failed for some reason, this callback will be called instead of onActivated.
     */
    void onActivationFailed();

    /**
     * Called when the lock session is ready.
     */
    void onReady(LockSession session);

    /**
     * Called when a wrong code was given.
     */
    void onWrongCode();
}
