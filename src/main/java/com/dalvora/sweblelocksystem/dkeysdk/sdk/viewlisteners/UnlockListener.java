package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ConnectionResult;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.LockPosition;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.LockState;

/**
 * Callbacks for an unlock operation. They cover connection state, physical lock position, the lock
 * state the lock reports, password prompts, time-left updates and the final result of sending the
 * command.
 */
public interface UnlockListener extends ConnectListener {

    /**
     * Called when the operation has finished.
     *
     * @param connectionResult result of trying to send the command
     */
    void onFinished(ConnectionResult connectionResult);

    /**
     * Called when the lock's physical state changed
     *
     * @param lockPosition new lock position
     */
    void onLockPositionChanged(LockPosition lockPosition);

    /**
     * Called with the lock state as reported by the lock
     *
     * @param lockState reported lock state from the lock
     */
    void onLockStateChanged(LockState lockState);

    /**
     * Called when a password is required
     */
    void onPasswordRequired();

    /**
     * Callback for the time left
     *
     * @param timeLeft time left
     */
    void onTimeLeft(int timeLeft);

}
