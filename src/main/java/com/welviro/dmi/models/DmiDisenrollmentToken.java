package com.welviro.dmi.models;

/**
 * A disenrollment token as the lock returned it.
 */
public class DmiDisenrollmentToken extends DmiStatus {
    public final byte[] data;

    public DmiDisenrollmentToken(int status, byte[] data) {
        super(status);
        this.data = data;
    }
}
