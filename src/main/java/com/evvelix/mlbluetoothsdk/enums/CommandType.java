/*
 * Assigns each lock command its numeric code, read through getValue.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum CommandType {
    /**
     * Codes 0 to 22 are contiguous; the last five sit at 251 to 255, the top of the unsigned byte
     * range, so a cast to a Java byte turns 255 into -1.
     */
    Disconnect(0), KeepAlive(1), WriteAuthenticatedMemory(2), ReadMemory(3), WriteMemory(4),
    ReadPrimaryLockState(5), ReadBatteryLevel(6), ReadTemperature(7), UnlockPrimaryLock(8),
    ReadTime(9), WriteTime(10), NudgeTime(11), ReadAuditTrail(12),
    ReadAuditTrailEventIndex(13), ReadSecondaryLockState(14), UnlockSecondaryLock(15),
    ClearSecondaryPasscode(16), ClearAllSecondaryPasscodes(17), EnableDemoMode(18),
    DisableDemoMode(19), WriteAuthenticatedMemory32(20), ReadMemory32(21), WriteMemory32(22),
    DisableGPS(251), ReceiveAuditEvents(252), ResetKeys(253), EnableTelemetry(254), FWUpdate(255);

    private final int value;

    CommandType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
