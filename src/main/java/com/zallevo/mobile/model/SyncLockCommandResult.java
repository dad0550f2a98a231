package com.zallevo.mobile.model;

import net.dalsalix.mc.model.ValidityError;

/** How a lock's bind, sync or unbind through the server ended. */
public class SyncLockCommandResult {

    private final ValidityError errorCode;

    public SyncLockCommandResult(ValidityError errorCode) {
        this.errorCode = errorCode;
    }

    public ValidityError getErrorCode() {
        return errorCode;
    }
}
