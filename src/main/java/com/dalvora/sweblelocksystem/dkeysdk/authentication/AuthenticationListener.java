package com.dalvora.sweblelocksystem.dkeysdk.authentication;

import com.dalvora.sweblelocksystem.dkeysdk.model.Detector;

/**
 * Both callbacks name the Detector they concern, so one listener can serve several locks.
 */
public interface AuthenticationListener {
    void onAuthStateChanged(Detector lock, AuthenticationManager2.AuthState state);
    void onCommandResponse(Detector lock, com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse cmdResponse);
}
