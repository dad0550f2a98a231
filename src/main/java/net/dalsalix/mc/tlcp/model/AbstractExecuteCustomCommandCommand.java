package net.dalsalix.mc.tlcp.model;

/** A manufacturer's custom command: its manufacturer id, command id and optional data. */
public abstract class AbstractExecuteCustomCommandCommand extends Command {

    private final int manufacturerId;
    private final int customCommandId;
    private final byte[] data;

    protected AbstractExecuteCustomCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        super(null, callerData);
        this.manufacturerId = manufacturerId;
        this.customCommandId = customCommandId;
        this.data = data;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public int getCustomCommandId() {
        return customCommandId;
    }

    public byte[] getData() {
        return data;
    }
}
