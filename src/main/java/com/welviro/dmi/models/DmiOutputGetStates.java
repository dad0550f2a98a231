package com.welviro.dmi.models;

/**
 * The output states as the lock returned them (IOValue.parseOutputStates reads them).
 */
public class DmiOutputGetStates extends DmiStatus {
    public final byte[] data;

    public DmiOutputGetStates(int status, byte[] data) {
        super(status);
        this.data = data;
    }
}
