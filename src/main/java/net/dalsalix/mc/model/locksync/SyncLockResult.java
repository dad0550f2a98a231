package net.dalsalix.mc.model.locksync;

import com.zallevo.mobile.model.LockState;

import net.dalsalix.mc.model.ValidityError;

/** How a relayed lock command ended, and the lock's state if it was read. */
public class SyncLockResult {

    private final ValidityError errorCode;
    private final LockState lockState;

    public SyncLockResult(ValidityError errorCode) {
        this(errorCode, null);
    }

    public SyncLockResult(ValidityError errorCode, LockState lockState) {
        this.errorCode = errorCode;
        this.lockState = lockState;
    }
}
