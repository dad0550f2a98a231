/*
 * Tracks the authentication state of one lock, starting at NOT_AUTHENTICATED. Each actual change
 * of state is logged, passed to the session's listener together with the lock, and then broadcast
 * with the state's numeric code.
 */
package com.dalvora.sweblelocksystem.dkeysdk.authentication;

import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

 public class AuthenticationSession {
    private static final String TAG = "a";

    private SweDevice lock;
    private AuthenticationListener listener;
    private AuthenticationManager2.AuthState state;

    public AuthenticationSession(SweDevice lock, AuthenticationListener listener) {
        this.lock = lock;
        this.listener = listener;
        this.state = AuthenticationManager2.AuthState.NOT_AUTHENTICATED;
    }

    public AuthenticationManager2.AuthState getState() {
        return state;
    }

    public SweDevice getLock() {
        return lock;
    }

    /**
     * The field is assigned before the listener runs, so a listener calling getState already sees
     * newState; the broadcast is sent after the listener returns.
     */
    public void setState(AuthenticationManager2.AuthState newState) {
        // Setting the current state again returns here, so no log, callback or broadcast is
        // repeated.
        if (state == newState)
            return;
        Logger2.logDebug(TAG, String.format("Authentication state change: %s -> %s", state.toString(), newState.toString()));
        state = newState;
        listener.onAuthStateChanged(lock, newState);
        EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
        // The extra carries getCode, for example 2 for AUTHENTICATED.
        eventBroadcaster.sendMessage(eventBroadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.AUTH_STATE_CHANGED")
                .addInt("com.dalvora.sweblelocksystem.centrallib.extra.AUTH_STATE", newState.getCode()));
    }



}
