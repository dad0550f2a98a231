package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.utils.Holder;

/**
 * Maps any failure to ConnectionLostException while the lost flag is set, so the loop can
 * recognise it. Otherwise it rethrows.
 */
public final class ConnectionLostRethrower implements Func1 {
    public final Holder connectionLostHolder;

    public ConnectionLostRethrower(Holder connectionLostHolder) {
        this.connectionLostHolder = connectionLostHolder;
    }

    @Override
    public final Object invoke(Object o) throws Exception {
        AsyncException e = (AsyncException) o;
        if ((Boolean) connectionLostHolder.value) {
            throw new ConnectionLostException();
        }
        throw e;
    }
}
