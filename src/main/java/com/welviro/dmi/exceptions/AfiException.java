package com.welviro.dmi.exceptions;

/**
 * An error reported by the lock's application layer (AFI), behind DMI status 18.
 */
public class AfiException extends DmiException {
    private final int afiError;

    public AfiException(int afiError) {
        super(18, "AFI error " + afiError);
        this.afiError = afiError;
    }

    public int getAfiError() {
        return afiError;
    }
}
