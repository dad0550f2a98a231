package com.welviro.dmi.models;

/**
 * One pin code slot: its id, status and digits (null when empty).
 */
public class PinCode {
    private final int id;
    private final int status;
    private final byte[] pinCodeBytes;

    public PinCode(int id, int status, byte[] pinCodeBytes) {
        this.id = id;
        this.status = status;
        this.pinCodeBytes = pinCodeBytes;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getPinCodeBytes() {
        return pinCodeBytes;
    }
}
