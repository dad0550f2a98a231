package com.dalvora.sweblelocksystem.dkeysdk.authentication;

import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

/**
 * Both callbacks name the SweDevice they concern, so one listener can serve several locks.
 */
public interface AuthenticationListener {
    void onAuthStateChanged(SweDevice lock, AuthenticationManager2.AuthState state);
    void onCommandResponse(SweDevice lock, com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse cmdResponse);
}
