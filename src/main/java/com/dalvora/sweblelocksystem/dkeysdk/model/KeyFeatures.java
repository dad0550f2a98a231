/*
 * Holds eight boolean key features and packs them into one byte, one bit each, from 0x01 for
 * handsfree up to 0x80 for away mode; fromByte reverses the packing. Both directions read bit
 * values from the private FeatureBit enum, so the two stay consistent as long as that enum's codes
 * are distinct single bits.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

public class KeyFeatures
{
    private boolean handsfree;
    private boolean disabled;
    private boolean codeRequired;
    private boolean oneTime;
    private boolean lockHashRequired;
    private boolean shellProtection;
    private boolean autoLock;
    private boolean awayMode;

    public KeyFeatures()
    {
        handsfree = false;
        disabled = false;
        codeRequired = false;
        oneTime = false;
        lockHashRequired = false;
        shellProtection = false;
        autoLock = false;
        awayMode = false;
    }

    /**
     * Adds the bit value of every set flag. Because each code is a distinct single bit, the sum
     * equals a bitwise OR: handsfree plus oneTime gives 0x01 + 0x08 = 0x09.
     */
    public byte toByte() {

        byte featureByte = 0;
            if(handsfree) featureByte += FeatureBit.HANDSFREE.getCode();
            if(disabled) featureByte += FeatureBit.KEY_DISABLED.getCode();
            if(codeRequired) featureByte += FeatureBit.CODE_REQUIRED.getCode();
            if(oneTime) featureByte += FeatureBit.ONE_TIME.getCode();
            if(lockHashRequired) featureByte += FeatureBit.LOCK_HASH_REQUIRED.getCode();
            if(shellProtection) featureByte += FeatureBit.SHELL_PROTECTION.getCode();
            if(autoLock) featureByte += FeatureBit.AUTO_LOCK.getCode();
            // AWAY_MODE is the byte -128, and the compound += narrows the sum back to a byte, so
            // handsfree plus away mode gives 1 + -128 = -127, the bit pattern 0x81.
            if(awayMode) featureByte += FeatureBit.AWAY_MODE.getCode();

        return featureByte;
    }

    public boolean isAutoLock() {
        return autoLock;
    }

    public void setCodeRequired(boolean codeRequired) {
        this.codeRequired = codeRequired;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setHandsfree(boolean handsfree) {
        this.handsfree = handsfree;
    }

    public boolean isHandsfree() {
        return handsfree;
    }

    public void setOneTime(boolean oneTime) {
        this.oneTime = oneTime;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    public boolean isShellProtection() {
        return shellProtection;
    }

    @Override
    public String toString()
    {
        return
                "KeyFeatures{" +
                "handsfree=" + handsfree +
                ", disabled=" + disabled +
                ", codeRequired=" + codeRequired +
                ", oneTime=" + oneTime +
                ", lockHashRequired=" + lockHashRequired +
                ", shellProtection=" + shellProtection +
                ", autoLock=" + autoLock +
                ", awayMode=" + awayMode +
                "}";
    }

    public void setAwayMode(boolean awayMode) {
        this.awayMode = awayMode;
    }

    public boolean isAwayMode() {
        return awayMode;
    }

    public boolean isCodeRequired() {
        return codeRequired;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setLockHashRequired(boolean lockHashRequired) {
        this.lockHashRequired = lockHashRequired;
    }

    public boolean isLockHashRequired() {
        return lockHashRequired;
    }

    public void setShellProtection(boolean shellProtection) {
        this.shellProtection = shellProtection;
    }

    /**
     * Sets all eight flags in the same order as the bits, from handsfree (0x01) to awayMode
     * (0x80).
     */
    public KeyFeatures(boolean handsfree, boolean disabled, boolean codeRequired, boolean oneTime,
                       boolean lockHashRequired, boolean shellProtection, boolean autoLock, boolean awayMode)
    {
        this.handsfree = handsfree;
        this.disabled = disabled;
        this.codeRequired = codeRequired;
        this.oneTime = oneTime;
        this.lockHashRequired = lockHashRequired;
        this.shellProtection = shellProtection;
        this.autoLock = autoLock;
        this.awayMode = awayMode;
     }

    /**
     * Bit values shared by toByte and fromByte; changing one code changes the wire format in both
     * directions together.
     */
    private enum FeatureBit {

        HANDSFREE((byte) 0x01),
        KEY_DISABLED((byte) 0x02),
        CODE_REQUIRED((byte) 0x04),
        ONE_TIME((byte) 0x08),
        LOCK_HASH_REQUIRED((byte) 0x10),
        SHELL_PROTECTION((byte) 0x20),
        AUTO_LOCK((byte) 0x40),
        AWAY_MODE((byte) 0x80);

        private final byte code;

        FeatureBit(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Tests each bit of the byte separately and sets only the matching flags, starting from the
     * all-false constructor, so 0x00 gives no features and 0x09 gives handsfree and oneTime.
     */
    public static KeyFeatures fromByte(byte featureByte) {
        Logger2.logDebug("KeyFeatures", "fromByte "+featureByte);
        KeyFeatures featureList = new KeyFeatures();

        if((FeatureBit.HANDSFREE.getCode() & featureByte) == FeatureBit.HANDSFREE.getCode()) featureList.setHandsfree(true);
        if((FeatureBit.KEY_DISABLED.getCode() & featureByte) == FeatureBit.KEY_DISABLED.getCode()) featureList.setDisabled(true);
        if((FeatureBit.CODE_REQUIRED.getCode() & featureByte) == FeatureBit.CODE_REQUIRED.getCode()) featureList.setCodeRequired(true);
        if((FeatureBit.ONE_TIME.getCode() & featureByte) == FeatureBit.ONE_TIME.getCode()) featureList.setOneTime(true);
        if((FeatureBit.LOCK_HASH_REQUIRED.getCode() & featureByte) == FeatureBit.LOCK_HASH_REQUIRED.getCode()) featureList.setLockHashRequired(true);
        if((FeatureBit.SHELL_PROTECTION.getCode() & featureByte) == FeatureBit.SHELL_PROTECTION.getCode()) featureList.setShellProtection(true);
        if((FeatureBit.AUTO_LOCK.getCode() & featureByte) == FeatureBit.AUTO_LOCK.getCode()) featureList.setAutoLock(true);
        // Both operands widen to int with sign extension: 0x81 becomes 0xFFFFFF81 and 0x80 becomes
        // 0xFFFFFF80, their AND equals the code, so the top bit is still detected. The lower codes
        // are positive, so sign extension never affects them.
        if((FeatureBit.AWAY_MODE.getCode() & featureByte) == FeatureBit.AWAY_MODE.getCode()) featureList.setAwayMode(true);

        Logger2.logDebug("KeyFeatures", "keyFeatures "+featureList);
        return featureList;
    }

    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    public boolean isValid() {
        return true;
    }

    // The names the procedures use: the password flag is codeRequired, the token flag is
    // lockHashRequired, and simple mode follows the one-time flag.
    public boolean isPasswordRequired() { return isCodeRequired(); }
    public boolean isTokenEnabled() { return isLockHashRequired(); }
    /**
     * isDxKey reads codeRequired, the same flag as isPasswordRequired, so both always answer
     * alike.
     */
    public boolean isDxKey() { return isCodeRequired(); }
    public boolean isSimpleMode() { return isOneTime(); }

    private boolean verified = true;

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
