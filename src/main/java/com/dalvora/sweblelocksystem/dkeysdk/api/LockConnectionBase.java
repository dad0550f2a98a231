package com.dalvora.sweblelocksystem.dkeysdk.api;

import com.dalvora.sweblelocksystem.dkeysdk.model.Detector;

/**
 * Same identifier, connect and disconnect members as LockConnection, without the state queries.
 */
public interface LockConnectionBase {

    String getIdentifier();

    void connect(Detector detector, int token);

    void disconnect();

}
