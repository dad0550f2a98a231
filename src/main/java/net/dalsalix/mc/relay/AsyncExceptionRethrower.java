/*
 * Singleton callback that casts its argument to AsyncException, passes it to
 * DataConnectionRelayImpl.failTransmit, and never returns normally.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.utils.Func1;

public final class AsyncExceptionRethrower implements Func1 {
    public static final AsyncExceptionRethrower INSTANCE = new AsyncExceptionRethrower();

    private AsyncExceptionRethrower() {
    }

    @Override
    public final Object invoke(Object e) {
        AsyncException ex = (AsyncException) e;
        DataConnectionRelayImpl.failTransmit(ex);
        throw null;
    }
}
