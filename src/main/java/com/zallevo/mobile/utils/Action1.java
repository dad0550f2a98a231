package com.zallevo.mobile.utils;

public interface Action1<T, TException extends Exception> {
    void invoke(T arg) throws TException;
}
