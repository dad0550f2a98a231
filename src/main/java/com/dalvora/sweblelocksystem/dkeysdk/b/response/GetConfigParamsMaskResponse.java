package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigParamType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Configuration parameters mask
 *
 */
public class GetConfigParamsMaskResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.GET_CONFIG_PARAMS_MASK_RSP;

    /**
     * Locking timeout, default false
     */
    private boolean lockingTimeoutEnabled = false;

    /**
     * Locking timeout DC, default false
     */
    private boolean lockingTimeoutDcEnabled = false;

    /**
     * Settings for auto-lock, default false
     */
    private boolean autoLockEnabled = false;

    /**
     * SHB Delayed locking timeout, default false
     */
    private boolean shbDelayedLockingTimeoutEnabled = false;

    /**
     * Constructor, parsing byte-list
     *
     * @param data byte list decrypted data
     */
    public GetConfigParamsMaskResponse(List<Byte> data) {
        super(responseType);

        // Only the first byte is read. Widening keeps the sign, so with bit 7 set the value is
        // negative, but the low bits tested below stay as received.
        short dataTypes = data.get(0);
        // A flag counts as enabled only when every bit of its code is set in the mask, so a
        // partial match on a multi-bit code leaves it false. The tests are independent, and
        // several flags may be true at once.
        if ((dataTypes & ConfigParamType.LOCKING_TIMEOUT.getCode()) == ConfigParamType.LOCKING_TIMEOUT.getCode()) {
            lockingTimeoutEnabled = true;
        }
        if ((dataTypes & ConfigParamType.LOCKING_TIMEOUT_DC.getCode()) == ConfigParamType.LOCKING_TIMEOUT_DC.getCode()) {
            lockingTimeoutDcEnabled = true;
        }
        if ((dataTypes & ConfigParamType.AUTO_LOCK.getCode()) == ConfigParamType.AUTO_LOCK.getCode()) {
            autoLockEnabled = true;
        }
        if ((dataTypes & ConfigParamType.SHB_DELAYED_LOCKING_TIMEOUT.getCode()) == ConfigParamType.SHB_DELAYED_LOCKING_TIMEOUT.getCode()) {
            shbDelayedLockingTimeoutEnabled = true;
        }

    }

    /**
     * Getter for auto-lock
     *
     * @return setting
     */
    public boolean getAutoLockEnabled() {
        return autoLockEnabled;
    }

    /**
     * Getter for locking timeout
     *
     * @return setting
     */
    public boolean getLockingTimeoutEnabled() {
        return lockingTimeoutEnabled;
    }

    /**
     * Getter for locking timeout DC
     *
     * @return setting
     */
    public boolean getLockingTimeoutDcEnabled() {
        return lockingTimeoutDcEnabled;
    }

    /**
     * Getter for SHB delayed locking timeout
     *
     * @return setting
     */
    public boolean getShbDelayedLockingTimeoutEnabled() {
        return shbDelayedLockingTimeoutEnabled;
    }

}
