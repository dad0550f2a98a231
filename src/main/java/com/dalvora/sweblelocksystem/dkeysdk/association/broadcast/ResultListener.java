/*
 * Callback the store invokes for each delivered result; CallbackRegistry's dispatcher implements
 * it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.broadcast;

public interface ResultListener {
    public void onResult(ResultData resultData);
}
