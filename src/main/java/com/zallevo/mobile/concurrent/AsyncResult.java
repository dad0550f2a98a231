package com.zallevo.mobile.concurrent;

/**
 * The outcome of a completed operation: get returns its value or throws its failure, wrapped in
 * an AsyncException.
 */
public interface AsyncResult<T> {

    T get();
}
