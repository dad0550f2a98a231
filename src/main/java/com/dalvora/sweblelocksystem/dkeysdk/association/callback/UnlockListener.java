package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.OperationResult;

/**
 * This callback is given as a parameter to ActivatedDevice2.performOperation().
 * It is used for generic information and if the lock needs a PIN-code to unlock it.
 */
public interface UnlockListener extends DeviceStateListener {
    /**
     * Called when the lock has been unlocked.
     */
    void onUnlocked(int timeSec);

    /**
     * If a PIN-code was needed for the unlock operation.
     */
    void onPasswordRequired();

    /**
     * Called when the operation is finished.
     *
     * @param operationResult The result of the unlock procedure
     */
    void onFinished(OperationResult operationResult);
}
