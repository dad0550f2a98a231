package com.welviro.dmi.models;

/**
 * The input states as the lock returned them (IOValue.parseInputStates reads them).
 */
public class DmiInputGetStates extends DmiStatus {
    public final byte[] data;

    public DmiInputGetStates(int status, byte[] data) {
        super(status);
        this.data = data;
    }
}
