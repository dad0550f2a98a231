/*
 * Declares the identify, connect-with-token and disconnect operations of LockConnection without
 * its connected, busy or association-mode queries.
 */
package com.dalvora.sweblelocksystem.dkeysdk.api;

import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

public interface LockConnectionBase {

    String getIdentifier();

    void connect(SweDevice detector, int token);

    void disconnect();

}
