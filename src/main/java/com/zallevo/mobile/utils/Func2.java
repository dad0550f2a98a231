package com.zallevo.mobile.utils;

public interface Func2<T1, T2, TResult, TException extends Exception> {
    TResult invoke(T1 arg1, T2 arg2) throws TException;
}
