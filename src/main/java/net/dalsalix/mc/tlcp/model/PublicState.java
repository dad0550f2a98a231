package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * What a lock tells about itself: its id, TLCP protocol version, lock mode (1: admin mode), clock,
 * the number of push records waiting, the revocation list serial number, measurements and
 * version details. Optional values are null when the lock did not send them.
 */
public class PublicState extends Entity {

    private final byte[] id;
    private final int protocolVersion;
    private final int lockMode;
    private final Integer nofPushRecords;
    private final TkDateTime now;
    private final Boolean isBound;
    private final Long revocationListSerialNumber;
    private final List<Measurement> measurements;
    private final Integer manufacturerId;
    private final String fwType;
    private final Long fwVersionInt;
    private final String fwBuildString;
    private final String tlcpBuildString;
    private final String modelName;
    private final String deviceSerialNo;

    public PublicState(byte[] id, int protocolVersion, int lockMode, Integer nofPushRecords, TkDateTime now,
                       Boolean isBound, Long revocationListSerialNumber, List<Measurement> measurements,
                       Integer manufacturerId, String fwType, Long fwVersionInt, String fwBuildString,
                       String tlcpBuildString, String modelName, String deviceSerialNo) {
        this.id = id;
        this.protocolVersion = protocolVersion;
        this.lockMode = lockMode;
        this.nofPushRecords = nofPushRecords;
        this.now = now;
        this.isBound = isBound;
        this.revocationListSerialNumber = revocationListSerialNumber;
        this.measurements = measurements;
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersionInt = fwVersionInt;
        this.fwBuildString = fwBuildString;
        this.tlcpBuildString = tlcpBuildString;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
    }

    public byte[] getId() {
        return id;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getLockMode() {
        return lockMode;
    }

    public int getNofPushRecords() {
        return nofPushRecords;
    }

    public TkDateTime getNow() {
        return now;
    }

    public Long getRevocationListSerialNumber() {
        return revocationListSerialNumber;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }

    public String getFwType() {
        return fwType;
    }

    public Long getFwVersionInt() {
        return fwVersionInt;
    }

    public String getFwBuildString() {
        return fwBuildString;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }
}
