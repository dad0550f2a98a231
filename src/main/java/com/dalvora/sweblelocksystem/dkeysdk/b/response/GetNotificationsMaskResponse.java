package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Enabled notifications mask response
 *
 */
public class GetNotificationsMaskResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.GET_NOTIFICATIONS_MASK_RSP;

    /**
     * Notification flags, one per bit of the mask
     */
    private boolean flag0 = false;
    private boolean flag1 = false;
    private boolean flag2 = false;
    private boolean flag3 = false;
    private boolean flag4 = false;
    private boolean flag5 = false;
    private boolean flag6 = false;

    /**
     * Constructor for byte-list
     *
     * @param data byte list decrypted data
     */
    public GetNotificationsMaskResponse(List<Byte> data) {

        super(responseType);
        // Only the first byte is read: bit 0 goes to flag0 through bit 6 to flag6, and bit 7 is
        // ignored. Shifting the sign-extended byte leaves bits 0 to 6 intact, e.g. 0x85 sets flag0
        // and flag2. An empty list throws.
        int index = 0;

        // Flags
        if (1 == (data.get(index) & 1)) {
            flag0 = true;
        }
        if (1 == ((data.get(index) >> 1) & 1)) {
            flag1 = true;
        }
        if (1 == ((data.get(index) >> 2) & 1)) {
            flag2 = true;
        }
        if (1 == ((data.get(index) >> 3) & 1)) {
            flag3 = true;
        }
        if (1 == ((data.get(index) >> 4) & 1)) {
            flag4 = true;
        }
        if (1 == ((data.get(index) >> 5) & 1)) {
            flag5 = true;
        }
        if (1 == ((data.get(index) >> 6) & 1)) {
            flag6 = true;
        }

    }

    /**
     * Getter for notification flag bit 4
     *
     * @return setting
     */
    public boolean getFlag4() {
        return flag4;
    }

    /**
     * Getter for notification flag bit 0
     *
     * @return setting
     */
    public boolean getFlag0() {
        return flag0;
    }

    /**
     * Getter for notification flag bit 1
     *
     * @return setting
     */
    public boolean getFlag1() {
        return flag1;
    }

    /**
     * Getter for notification flag bit 6
     *
     * @return setting
     */
    public boolean getFlag6() {
        return flag6;
    }

    /**
     * Getter for notification flag bit 5
     *
     * @return setting
     */
    public boolean getFlag5() {
        return flag5;
    }

    /**
     * Getter for notification flag bit 3
     *
     * @return setting
     */
    public boolean getFlag3() {
        return flag3;
    }

    /**
     * Getter for notification flag bit 2
     *
     * @return setting
     */
    public boolean getFlag2() {
        return flag2;
    }


    // The names the procedures use: bit 0 lock, 1 unlock, 2 door open, 3 door closed, 4 low
    // battery, 5 key use, 6 alarm, as SetEnabledNotificationsMaskCmd encodes them.
    public boolean isLockEventEnabled() { return getFlag0(); }
    public boolean isUnlockEventEnabled() { return getFlag1(); }
    public boolean isDoorOpenEventEnabled() { return getFlag2(); }
    public boolean isDoorCloseEventEnabled() { return getFlag3(); }
    public boolean isLowBatteryEventEnabled() { return getFlag4(); }
    public boolean isKeyUseEventEnabled() { return getFlag5(); }
    public boolean isAlarmEventEnabled() { return getFlag6(); }
}
