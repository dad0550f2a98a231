package com.zallevo.mobile.model;

import java.io.Serializable;
import java.util.Date;

/** What the app shows of a lock: its ids, mode, versions, clock, measurements and firmware. */
public class LockState implements Serializable {

    private final byte[] lockId;
    private final String readableLockId;
    private final int lockMode;
    private final String protocolVersionString;
    private final int protocolVersion;
    private final long revocationListSerialNumber;
    private final Date lockTime;
    private final Long lockTimeReferenceMillis;
    private final boolean usingServerTime;
    private final Double temperature;
    private final Double batteryVoltage;
    private final Double batteryWarningLevel;
    private final String buildString;
    private final String modelName;
    private final String deviceSerialNo;
    private final boolean hasPushRecords;
    private final boolean hasClockSkew;
    private final Integer manufacturerId;
    private final String firmwareType;
    private final int firmwareVersion;

    public LockState(byte[] lockId, String readableLockId, int lockMode, String protocolVersionString, int protocolVersion,
                     long revocationListSerialNumber, Date lockTime, Long lockTimeReferenceMillis, boolean usingServerTime,
                     Double temperature, Double batteryVoltage, Double batteryWarningLevel, String buildString,
                     String modelName, String deviceSerialNo, boolean hasPushRecords, boolean hasClockSkew,
                     Integer manufacturerId, String firmwareType, int firmwareVersion) {
        this.lockId = lockId;
        this.readableLockId = readableLockId;
        this.lockMode = lockMode;
        this.protocolVersionString = protocolVersionString;
        this.protocolVersion = protocolVersion;
        this.revocationListSerialNumber = revocationListSerialNumber;
        this.lockTime = lockTime;
        this.lockTimeReferenceMillis = lockTimeReferenceMillis;
        this.usingServerTime = usingServerTime;
        this.temperature = temperature;
        this.batteryVoltage = batteryVoltage;
        this.batteryWarningLevel = batteryWarningLevel;
        this.buildString = buildString;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
        this.hasPushRecords = hasPushRecords;
        this.hasClockSkew = hasClockSkew;
        this.manufacturerId = manufacturerId;
        this.firmwareType = firmwareType;
        this.firmwareVersion = firmwareVersion;
    }

    public byte[] getLockId() {
        return lockId;
    }
}
