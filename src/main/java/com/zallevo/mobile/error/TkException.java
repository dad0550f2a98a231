package com.zallevo.mobile.error;

import com.zallevo.mobile.model.TkErrorDescriptor;

/**
 * An error of the SDK or its server, told apart by its error code and described by its
 * TkErrorDescriptor.
 */
public class TkException extends RuntimeException {

    private final TkErrorDescriptor tkErrorDescriptor;

    public TkException(String errorCode) {
        this(new TkErrorDescriptor(errorCode, null, null));
    }

    public TkException(TkErrorDescriptor tkErrorDescriptor) {
        super(tkErrorDescriptor.toString());
        this.tkErrorDescriptor = tkErrorDescriptor;
    }

    public String getErrorCode() {
        return tkErrorDescriptor.getErrorCode();
    }

    public TkErrorDescriptor getTkErrorDescriptor() {
        return tkErrorDescriptor;
    }
}
