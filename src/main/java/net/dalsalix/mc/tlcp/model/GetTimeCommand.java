package net.dalsalix.mc.tlcp.model;

public class GetTimeCommand extends Command {

    public GetTimeCommand(byte[] callerData) {
        super(null, callerData);
    }
}
