package net.dalsalix.mc.tlcp.model;

public class ExecuteCustomOwnerModeCommandCommand extends AbstractExecuteCustomCommandCommand {

    public ExecuteCustomOwnerModeCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        super(callerData, manufacturerId, customCommandId, data);
    }
}
