package com.zallevo.mobile.utils;

/**
 * A source of values; each observer added gets every value until its registration is closed.
 */
public interface Observable<T> {
    ObserverRegistration addObserver(Action1<T, ? extends RuntimeException> action);
}
