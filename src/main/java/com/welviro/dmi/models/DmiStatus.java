package com.welviro.dmi.models;

/**
 * The DMI status a call completed with; the other results extend it.
 */
public class DmiStatus {
    public final int status;

    public DmiStatus(int status) {
        this.status = status;
    }
}
