/*
 * Error handler for an asynchronous read: if the shared flag says the connection was lost, it
 * throws ConnectionLostException in place of the incoming error; otherwise it rethrows the
 * original AsyncException unchanged.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.utils.Holder;

public final class ConnectionLostRethrower implements Func1<AsyncException, Holder<byte[]>, Exception> {
    public final Holder<Boolean> connectionLostHolder;

    public ConnectionLostRethrower(Holder<Boolean> connectionLostHolder) {
        this.connectionLostHolder = connectionLostHolder;
    }

    @Override
    public final Holder<byte[]> invoke(AsyncException e) throws Exception {
        if (connectionLostHolder.value) {
            throw new ConnectionLostException();
        }
        throw e;
    }
}
