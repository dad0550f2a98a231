package net.dalsalix.mc.model;

import java.util.Date;

/**
 * A key for one lock as the server issues it: the key itself, the records to pass to the lock
 * (mobile artifacts) and to the server (server items), the revocation list with its serial number,
 * and the key's validity (ISO dates as the server writes them). now: the server's time when issued.
 */
public class CryptArtifacts {

    private String id;
    private String lockId;
    private String grantId;
    private SymmetricKey key;
    private byte[][] mobileArtifacts;
    private byte[][] serverItems;
    private byte[] revocationList;
    private long rclSerialNumber;
    private String validBefore;
    private String renewableFrom;
    private String autorenewedAt;
    private String autorenewedBefore;
    private Date now;

    public String getId() {
        return id;
    }

    public String getLockId() {
        return lockId;
    }

    public String getGrantId() {
        return grantId;
    }

    public SymmetricKey getKey() {
        return key;
    }

    public void setKey(SymmetricKey key) {
        this.key = key;
    }

    public byte[][] getMobileArtifacts() {
        return mobileArtifacts;
    }

    public void setMobileArtifacts(byte[][] mobileArtifacts) {
        this.mobileArtifacts = mobileArtifacts;
    }

    public byte[][] getServerItems() {
        return serverItems;
    }

    public void setServerItems(byte[][] serverItems) {
        this.serverItems = serverItems;
    }

    public byte[] getRevocationList() {
        return revocationList;
    }

    public void setRevocationList(byte[] revocationList) {
        this.revocationList = revocationList;
    }

    public long getRclSerialNumber() {
        return rclSerialNumber;
    }

    public void setRclSerialNumber(long rclSerialNumber) {
        this.rclSerialNumber = rclSerialNumber;
    }

    public String getValidBefore() {
        return validBefore;
    }

    public String getRenewableFrom() {
        return renewableFrom;
    }

    public String getAutorenewedAt() {
        return autorenewedAt;
    }

    public String getAutorenewedBefore() {
        return autorenewedBefore;
    }

    public Date getNow() {
        return now;
    }
}
