package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Log;

/**
 * A Promise whose combinators all rest on getResult and register. Every continuation completes a
 * PromiseSource made when it is attached, so it runs on the scheduler current then.
 */
public abstract class AbstractPromise<T> implements Promise<T> {

    @SuppressWarnings("unchecked")
    private static <T> AsyncResult<T> asResult(AsyncResult<? extends T> result) {
        // AsyncResult only hands values out, so the narrower type is safe to widen.
        return (AsyncResult<T>) result;
    }

    private static AsyncException asAsyncException(Exception e) {
        return e instanceof AsyncException ? (AsyncException) e : new AsyncException(e, null);
    }

    @Override
    public <TRes> Promise<TRes> continueOnUiWithAsyncResult(
            Func1<? super AsyncResult<T>, ? extends TRes, ? extends Exception> func) {
        final PromiseSource<TRes> promiseSource = new PromiseSource<>();
        register(result -> {
            TRes value;
            try {
                value = func.invoke(asResult(result));
            } catch (Exception e) {
                promiseSource.setException(e);
                return;
            }
            promiseSource.setResult(value);
        });
        return promiseSource.getPromise();
    }

    @Override
    public <TRes> Promise<TRes> continueAsyncOnUiWithAsyncResult(
            Func1<? super AsyncResult<T>, ? extends Promise<? extends TRes>, ? extends Exception> func) {
        final PromiseSource<TRes> promiseSource = new PromiseSource<>();
        register(result -> {
            Promise<? extends TRes> next;
            try {
                next = func.invoke(asResult(result));
            } catch (Exception e) {
                promiseSource.setException(e);
                return;
            }
            // A continuation that returns no promise completes with null.
            if (next == null)
                promiseSource.setResult(null);
            else
                next.register(promiseSource::setAsyncResult);
        });
        return promiseSource.getPromise();
    }

    @Override
    public <TRes> Promise<TRes> continueOnUi(Func1<? super T, ? extends TRes, ? extends Exception> func) {
        return continueOnUiWithAsyncResult(result -> func.invoke(result.get()));
    }

    @Override
    public <TRes> Promise<TRes> continueAsyncOnUi(
            Func1<? super T, ? extends Promise<? extends TRes>, ? extends Exception> func) {
        return continueAsyncOnUiWithAsyncResult(result -> func.invoke(result.get()));
    }

    @Override
    public Promise<T> catchOnUi(Func1<? super AsyncException, ? extends T, ? extends Exception> func) {
        return continueOnUiWithAsyncResult(result -> {
            try {
                return result.get();
            } catch (Exception e) {
                return func.invoke(asAsyncException(e));
            }
        });
    }

    @Override
    public Promise<T> catchAsyncOnUi(
            Func1<? super AsyncException, ? extends Promise<? extends T>, ? extends Exception> func) {
        return continueAsyncOnUiWithAsyncResult(result -> {
            try {
                result.get();
            } catch (Exception e) {
                return func.invoke(asAsyncException(e));
            }
            return Async.PromiseFromAsyncResult(result);
        });
    }

    @Override
    public Promise<T> finallyOnUi(Action<? extends Exception> action) {
        return continueOnUiWithAsyncResult(result -> {
            action.invoke();
            return result.get();
        });
    }

    @Override
    public Promise<T> finallyAsyncOnUi(Func<? extends Promise<?>, ? extends Exception> func) {
        return continueAsyncOnUiWithAsyncResult(result -> {
            Promise<?> finallyPromise = func.invoke();
            if (finallyPromise == null)
                return Async.PromiseFromAsyncResult(result);
            return finallyPromise.continueAsyncOnUi(ignored -> Async.PromiseFromAsyncResult(result));
        });
    }

    @Override
    public <TRes> Promise<TRes> asConst(TRes value) {
        return continueOnUi(ignored -> value);
    }

    @Override
    public Promise<Void> asVoid() {
        return asConst(null);
    }

    @Override
    public Promise<T> cancelable(CancellationToken cancellationToken, boolean useSynchronizationContext) {
        if (cancellationToken == null)
            return this;
        final PromiseSource<T> promiseSource = new PromiseSource<>();
        final CancellationTokenRegistration registration = cancellationToken.register(
                () -> promiseSource.trySetException(new CancellationException()), useSynchronizationContext);
        register(result -> {
            registration.close();
            promiseSource.trySetAsyncResult(result);
        });
        return promiseSource.getPromise();
    }

    @Override
    public void conclude() {
        register(result -> {
            try {
                result.get();
            } catch (Exception e) {
                Log.e("Promise", "Unhandled exception at the end of a promise chain.", e);
            }
        });
    }
}
