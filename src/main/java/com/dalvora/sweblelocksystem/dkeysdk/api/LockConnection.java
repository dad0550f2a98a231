package com.dalvora.sweblelocksystem.dkeysdk.api;

import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

/**
 * Connection contract that adds connected and busy queries to the members of LockConnectionBase.
 */
public interface LockConnection {

    String getIdentifier();

    void connect(SweDevice detector, int token);

    void disconnect();

    boolean isConnected();
    boolean isBusy();

    /** A connection that only wants locks in association mode; none of the SDK's does. */
    default boolean isOnlyAssociationMode() {
        return false;
    }
}
