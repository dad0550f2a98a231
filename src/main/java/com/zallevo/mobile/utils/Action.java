package com.zallevo.mobile.utils;

public interface Action<TException extends Exception> {
    void invoke() throws TException;
}
