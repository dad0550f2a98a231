/*
 * Maps each kind of audit-trail event to the one-byte code that identifies it.
 */
package com.evvelix.mlbluetoothsdk.enums;

/**
 * Represents the various entry Types that can appear in the Auditrail.
 */
public enum AuditTrailEntryType {
    /**
     * Codes run 0x01 to 0x13 without gaps; each shackle variant from 0x0C to 0x10 sits five above
     * its counterpart from 0x07 to 0x0B.
     */
    FirmwareUpdateInitiated((byte) 0x01),
    FirmwareUpdateCompleted((byte) 0x02),
    TimeStopped((byte) 0x03),
    TimeWritten((byte) 0x04),
    InvalidWirelessAccessAttempt((byte) 0x05),
    InvalidPasscode((byte) 0x06),
    WirelessUnlock((byte) 0x07),
    PasscodeUnlock((byte) 0x08),
    Opened((byte) 0x09),
    Closed((byte) 0x0A),
    AutomaticRelock((byte) 0x0B),
    WirelessUnlockShackle((byte) 0x0C),
    PasscodeUnlockShackle((byte) 0x0D),
    OpenedShackle((byte) 0x0E),
    ClosedShackle((byte) 0x0F),
    AutomaticRelockShackle((byte) 0x10),
    DemoModeEnabled((byte) 0x11),
    DemoModeDisabled((byte) 0x12),
    Lockout((byte) 0x13),
    /**
     * Unknown takes 0x00, the one code no named event uses; the enum has no lookup from a byte, so
     * callers must match getValue themselves.
     */
    Unknown((byte) 0x00);

    private final byte value;

    AuditTrailEntryType(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return this.value;
    }
}
