package com.zallevo.mobile.utils;

public interface Action2<T1, T2, TException extends Exception> {
    void invoke(T1 arg1, T2 arg2) throws TException;
}
