package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

/**
 * The future result of an asynchronous operation. The continuations ("...OnUi") run on the
 * scheduler current where they are attached, the main looper; each returns a new promise for the
 * continuation's own result. A failure passes by continueOnUi/continueAsyncOnUi to the next
 * catch, as the AsyncException that get throws.
 */
public interface Promise<T> {

    /** Null until the promise is completed. */
    AsyncResult<? extends T> getResult();

    /** Calls the callback once with the result, when the promise completes. */
    void register(AsyncCallback<? super T> callback);

    <TRes> Promise<TRes> continueOnUi(Func1<? super T, ? extends TRes, ? extends Exception> func);

    <TRes> Promise<TRes> continueAsyncOnUi(Func1<? super T, ? extends Promise<? extends TRes>, ? extends Exception> func);

    <TRes> Promise<TRes> continueOnUiWithAsyncResult(Func1<? super AsyncResult<T>, ? extends TRes, ? extends Exception> func);

    <TRes> Promise<TRes> continueAsyncOnUiWithAsyncResult(
            Func1<? super AsyncResult<T>, ? extends Promise<? extends TRes>, ? extends Exception> func);

    /** On failure, the function's value (or its own failure) replaces the error. */
    Promise<T> catchOnUi(Func1<? super AsyncException, ? extends T, ? extends Exception> func);

    Promise<T> catchAsyncOnUi(Func1<? super AsyncException, ? extends Promise<? extends T>, ? extends Exception> func);

    /** Runs the action on success and failure alike; the result stays unless the action fails. */
    Promise<T> finallyOnUi(Action<? extends Exception> action);

    /** As finallyOnUi, but waits for the function's promise, whose failure replaces the result. */
    Promise<T> finallyAsyncOnUi(Func<? extends Promise<?>, ? extends Exception> func);

    <TRes> Promise<TRes> asConst(TRes value);

    Promise<Void> asVoid();

    /**
     * Fails with java.util.concurrent.CancellationException as soon as the token is cancelled, if
     * this promise has not completed by then. A null token leaves the promise as it is.
     */
    Promise<T> cancelable(CancellationToken cancellationToken, boolean useSynchronizationContext);

    /** Ends a chain: a failure nobody caught is logged. */
    void conclude();
}
