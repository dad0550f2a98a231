package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.DoorState;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.OperationResult;

/**
 * Callback for a lock operation: remaining time, door and lock state changes and the result.
 */
public interface OperationListener extends DeviceStateListener {


    /**
     * Reports the time left for the operation, in seconds.
     */
    public void onTimeLeft(int timeSec);

    public void onDoorStateChanged(DoorState doorState);

    public void onLockStateChanged(LockState2 lockState);

    /**
     * Called when the lock needs a PIN-code before the operation can go on.
     */
    public void onPasswordRequired();
    /**
     * Called when the operation is finished.
     *  @param operationResult
     */
    void onFinished(OperationResult operationResult);
}
