/*
 * Callback that passes each loop result and the token captured at construction to
 * DataConnectionRelayImpl.checkCancellation, then returns the same result so it fits in a
 * continuation chain.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.utils.Func1;

public final class CancellationLoopContinuation implements Func1 {
    public final CancellationToken token;

    @Override
    public final Object invoke(Object loopResult) {
        LoopResult result = (LoopResult) loopResult;
        DataConnectionRelayImpl.checkCancellation(token, result);
        return result;
    }

    public CancellationLoopContinuation(CancellationToken cancellationToken) {
        this.token = cancellationToken;
    }
}
