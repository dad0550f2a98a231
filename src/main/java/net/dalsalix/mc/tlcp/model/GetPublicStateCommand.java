package net.dalsalix.mc.tlcp.model;

public class GetPublicStateCommand extends Command {

    public GetPublicStateCommand(byte[] callerData) {
        super(null, callerData);
    }
}
