package net.dalsalix.mc.tlcp.model;

public class ExecuteCustomUnauthenticatedCommandCommand extends AbstractExecuteCustomCommandCommand {

    public ExecuteCustomUnauthenticatedCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        super(callerData, manufacturerId, customCommandId, data);
    }
}
