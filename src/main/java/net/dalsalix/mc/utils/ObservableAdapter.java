package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

/**
 * Observes another Observable through a mapping: a null Holder drops the value, otherwise the
 * Holder's value is passed on.
 */
public class ObservableAdapter<TIn, TOut> implements Observable<TOut> {

    private final Observable<TIn> inner;
    private final Func1<TIn, Holder<TOut>, ? extends RuntimeException> mapping;

    public ObservableAdapter(Observable<TIn> inner, Func1<TIn, Holder<TOut>, ? extends RuntimeException> mapping) {
        this.inner = inner;
        this.mapping = mapping;
    }

    @Override
    public ObserverRegistration addObserver(Action1<TOut, ? extends RuntimeException> action) {
        return inner.addObserver(value -> {
            Holder<TOut> mapped = mapping.invoke(value);
            if (mapped != null) {
                action.invoke(mapped.value);
            }
        });
    }
}
