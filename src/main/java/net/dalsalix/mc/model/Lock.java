package net.dalsalix.mc.model;

import java.io.Serializable;

/** A bound lock as a grant names it: its physical id and type. */
public class Lock implements Serializable {

    private String physicalLockId;
    private LockType lockType;

    public String getPhysicalLockId() {
        return physicalLockId;
    }

    public LockType getLockType() {
        return lockType;
    }
}
