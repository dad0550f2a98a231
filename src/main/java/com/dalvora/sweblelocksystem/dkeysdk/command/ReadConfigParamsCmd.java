/*
 * Builds a 3-byte request that says which configuration parameters to read. It holds the packet
 * type, a length byte of 1, and a selection byte built from the codes of the chosen
 * ConfigParamType values.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigParamType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class ReadConfigParamsCmd extends CmdResponse {

    private final static PacketType command = PacketType.READ_CONFIG_PARAMS_CMD;
    private boolean lockingTimeout;
    private boolean lockingTimeoutDc;
    private boolean autoLock;
    private boolean shbDelayedLockingTimeout;

    public ReadConfigParamsCmd(boolean lockingTimeout, boolean lockingTimeoutDc, boolean autoLock, boolean shbDelayedLockingTimeout) {
        super(command);
        this.lockingTimeout = lockingTimeout;
        this.autoLock = autoLock;
        this.shbDelayedLockingTimeout = shbDelayedLockingTimeout;
        this.lockingTimeoutDc = lockingTimeoutDc;
    }

    @Override
    public byte[] toBytes() {
        byte[] toSend = new byte[3];
        toSend[0] = packetType.getCode();
        toSend[1] = (byte) 0x01;
        toSend[2] = 0x00;

        // The codes of the selected flags are added together and the cast keeps the low 8 bits.
        // The sum works as a bit mask only if each code uses its own bits: selected codes 0x01 and
        // 0x04, for example, would give 0x05.
        if (lockingTimeout) {
            toSend[2] = (byte) (toSend[2] + ConfigParamType.LOCKING_TIMEOUT.getCode());
        }
        if (lockingTimeoutDc) {
            toSend[2] = (byte) (toSend[2] + ConfigParamType.LOCKING_TIMEOUT_DC.getCode());
        }
        if (autoLock) {
            toSend[2] = (byte) (toSend[2] + ConfigParamType.AUTO_LOCK.getCode());
        }
        if (shbDelayedLockingTimeout) {
            toSend[2] = (byte) (toSend[2] + ConfigParamType.SHB_DELAYED_LOCKING_TIMEOUT.getCode());
        }

        return toSend;
    }
}
