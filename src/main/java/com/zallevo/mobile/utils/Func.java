package com.zallevo.mobile.utils;

public interface Func<TResult, TException extends Exception> {
    TResult invoke() throws TException;
}
