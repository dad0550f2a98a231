package com.welviro.dmi.models;

/**
 * The handle the lock gave a stored time restriction rule.
 */
public class DmiTimeRestrictionHandle extends DmiStatus {
    public final int handle;

    public DmiTimeRestrictionHandle(int status, int handle) {
        super(status);
        this.handle = handle;
    }
}
