package com.welviro.dmi.models;

/**
 * An enrollment token as the lock returned it.
 */
public class DmiEnrollmentToken extends DmiStatus {
    public final byte[] data;

    public DmiEnrollmentToken(int status, byte[] data) {
        super(status);
        this.data = data;
    }
}
