package com.zallevo.mobile.concurrent;

public interface AsyncCallback<T> {

    void onResult(AsyncResult<? extends T> result);
}
