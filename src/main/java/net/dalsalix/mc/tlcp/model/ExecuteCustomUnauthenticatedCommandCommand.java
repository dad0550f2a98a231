package net.dalsalix.mc.tlcp.model;

public class ExecuteCustomUnauthenticatedCommandCommand extends Command implements AbstractExecuteCustomCommandCommand {

    private final int manufacturerId;
    private final int customCommandId;
    private final byte[] data;

    public ExecuteCustomUnauthenticatedCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        super(null, callerData);
        this.manufacturerId = manufacturerId;
        this.customCommandId = customCommandId;
        this.data = data;
    }

    @Override
    public int getManufacturerId() {
        return manufacturerId;
    }

    @Override
    public int getCustomCommandId() {
        return customCommandId;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
