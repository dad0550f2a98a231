package com.zallevo.mobile.utils;

/** Closing it stops the observer it stands for from being called. */
public interface ObserverRegistration {
    void close();
}
