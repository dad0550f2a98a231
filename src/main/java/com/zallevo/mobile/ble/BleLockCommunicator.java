package com.zallevo.mobile.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

/** Runs an operation on a TLCP connection to the lock at a Bluetooth address. */
public interface BleLockCommunicator {

    /**
     * Connects, checks the lock's id (if expectedLockId is given; another lock gives null), runs
     * the operation and disconnects.
     */
    <TOut> Promise<TOut> executeCommandAsync(String lockAddress, String expectedLockId,
                                             Func1<TlcpConnection, Promise<TOut>, RuntimeException> operation,
                                             CancellationToken cancellationToken);
}
