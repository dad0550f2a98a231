package net.dalsalix.mc.tlcp.model;

import java.util.List;

public class TapkeyMessage extends Entity {

    private final List<TapkeyRecord> records;

    public TapkeyMessage(List<TapkeyRecord> records) {
        this.records = records;
    }

    public List<TapkeyRecord> getRecords() {
        return records;
    }
}
