/*
 * Builds cancellation tokens: a shared token that is never cancelled, a token that combines
 * several others, and tokens that are cancelled after a delay by the current scheduler. The
 * combined token passes each query and registration on to every token it wraps. withTimeout uses
 * it to join a caller's token with a timer token.
 */
package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Holder;

public class CancellationTokens {

    /**
     * Never reports cancellation. Registering returns one shared registration whose close does
     * nothing, so actions passed here are never invoked.
     */
    public static CancellationToken None = new CancellationToken() {

        private final CancellationTokenRegistration registration = () -> {
            // No operation.
        };

        @Override
        public boolean isCancellationRequested() {
            return false;
        }

        @Override
        public CancellationTokenRegistration register(
                Action<? extends RuntimeException> action) {

            return this.registration;
        }

        @Override
        public CancellationTokenRegistration register(
                Action<? extends RuntimeException> action,
                boolean useSynchronizationContext) {

            return this.registration;
        }

        @Override
        public void throwIfCancellationRequested() {
            // No operation.
        }
    };


    /**
     * With no tokens, the result never reports cancellation and its registrations close nothing.
     * The array is read on each call.
     */
    public static CancellationToken any(CancellationToken... cancellationTokens) {

        return new CancellationToken() {

            @Override
            public boolean isCancellationRequested() {

                for(CancellationToken token : cancellationTokens) {
                    // Returns on the first cancelled token, so later tokens are not queried.
                    if(token.isCancellationRequested()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public CancellationTokenRegistration register(
                    final Action<? extends RuntimeException> action) {

                // The one-argument form always asks for the synchronization context.
                return register(action, true);
            }

            @Override
            public CancellationTokenRegistration register(
                    Action<? extends RuntimeException> action,
                    boolean useSynchronizationContext) {

                final Holder<Boolean> invoked = new Holder<>(Boolean.FALSE);

                // Ensures the action is invoked only once, even if several tokens are cancelled.
                final Action<RuntimeException> onceAction = () -> {
                    // Locking on the holder makes the check-and-set atomic, and the action runs
                    // outside the lock. Example: with tokens A and B both cancelled, A's callback
                    // sets the flag and invokes the action, then B's callback finds the flag set
                    // and returns.
                    synchronized (invoked) {
                        if (invoked.value) {
                            return;
                        }
                        invoked.value = Boolean.TRUE;
                    }
                    action.invoke();
                };

                final List<CancellationTokenRegistration> registrations
                        = new ArrayList<>(cancellationTokens.length);

                for(CancellationToken token : cancellationTokens) {
                    registrations.add(token.register(onceAction, useSynchronizationContext));
                }

                // Closing the combined registration closes each per-token registration, in the
                // order they were made.
                return () -> {
                    for(CancellationTokenRegistration tokenRegistration : registrations) {
                        tokenRegistration.close();
                    }
                };
            }

            @Override
            public void throwIfCancellationRequested() {
                for(CancellationToken token : cancellationTokens) {
                    // The first cancelled token in array order throws, and tokens after it are not
                    // checked.
                    token.throwIfCancellationRequested();
                }
            }
        };
    }


    public static CancellationToken fromTimeout(int timeoutMillis) {

        // A zero timeout skips scheduling and returns the token of a source constructed with true.
        // Negative values are not rejected here; withTimeout checks them.
        if(timeoutMillis == 0) {
            return new CancellationTokenSource(true).getToken();
        }

        final CancellationTokenSource tokenSource = new CancellationTokenSource();
        boolean couldSchedule = AsyncSchedulers.current().postDelayed(
                () -> tokenSource.requestCancellation(),
                timeoutMillis);

        if(!couldSchedule) {

            // The current scheduler did not accept the delayed cancellation.
            throw new RejectedExecutionException();
        }

        return tokenSource.getToken();
    }


    public static CancellationToken withTimeout(CancellationToken token, int timeoutMillis) {

        if(timeoutMillis < 0) {
            throw new IllegalArgumentException();
        }

        final CancellationToken timeoutToken = CancellationTokens.fromTimeout(timeoutMillis);

        // Example: with 500 ms, the result reports cancellation when the caller's token is
        // cancelled or 500 ms after this call, whichever comes first.
        return CancellationTokens.any(token, timeoutToken);
    }

}
