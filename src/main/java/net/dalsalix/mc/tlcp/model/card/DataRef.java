package net.dalsalix.mc.tlcp.model.card;

/**
 * Locates data on a card: application id, file id, offset and length. A null field means "the same
 * application", "the same file", "right after this" and "no length".
 */
public class DataRef {

    private final byte[] aid;
    private final Integer fileId;
    private Integer offset;
    private Integer length;

    public DataRef(byte[] aid, Integer fileId, Integer offset, Integer length) {
        this.aid = aid;
        this.fileId = fileId;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getAid() {
        return aid;
    }

    public Integer getFileId() {
        return fileId;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }
}
