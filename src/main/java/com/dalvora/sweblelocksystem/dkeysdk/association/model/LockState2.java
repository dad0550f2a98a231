package com.dalvora.sweblelocksystem.dkeysdk.association.model;

/**
 * Combines lock position with hook position; UNKNOWN is the starting value in ActivatedDevice2.
 */
public enum LockState2 {
    /**
     * The lock is open and the hook is in.
     */
    UNLOCKED,
    /**
     * The lock is open and the hook is out.
     */
    UNLOCKED_HOOK_OUT,
    /**
     * The lock is closed and the hook is in.
     */
    LOCKED,
    /**
     * The lock is closed and the hook is out.
     */
    LOCKED_HOOK_OUT,
    /**
     * The state of the lock is unknown.
     */
    UNKNOWN
}
