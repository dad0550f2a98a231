package net.dalsalix.mc.tlcp.model;

/** A record kept undecoded, with the type it came as. */
public class PassThroughRecord extends Entity {

    private final RecordType recordType;
    private final byte[] payload;

    public PassThroughRecord(RecordType recordType, byte[] payload) {
        this.recordType = recordType;
        this.payload = payload;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public byte[] getPayload() {
        return payload;
    }
}
