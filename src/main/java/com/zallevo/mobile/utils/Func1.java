package com.zallevo.mobile.utils;

public interface Func1<T, TResult, TException extends Exception> {
    TResult invoke(T arg) throws TException;
}
