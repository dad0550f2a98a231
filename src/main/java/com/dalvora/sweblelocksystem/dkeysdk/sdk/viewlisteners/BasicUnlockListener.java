package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ConnectionResult;

/**
 * Unlock callbacks reporting the result, password requests and an unlocked id.
 */
public interface BasicUnlockListener extends ConnectListener {

    /**
     * Called when the operation has finished
     *
     * @param connectionResult result of trying to send the command
     */
    void onFinished(ConnectionResult connectionResult);


    void onPasswordRequired();

    void onUnlocked(int id);
}
