package net.dalsalix.mc.tlcp.model;

/**
 * One record of a TapkeyMessage. A null record type marks a record that is already serialized
 * and is written as it is.
 */
public class TapkeyRecord {

    private final RecordType recordType;
    private final Integer relatesToRecordNo;
    private final byte[] payload;

    public TapkeyRecord(RecordType recordType, byte[] payload) {
        this(recordType, null, payload);
    }

    public TapkeyRecord(RecordType recordType, Integer relatesToRecordNo, byte[] payload) {
        this.recordType = recordType;
        this.relatesToRecordNo = relatesToRecordNo;
        this.payload = payload;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public Integer getRelatesToRecordNo() {
        return relatesToRecordNo;
    }

    public byte[] getPayload() {
        return payload;
    }
}
