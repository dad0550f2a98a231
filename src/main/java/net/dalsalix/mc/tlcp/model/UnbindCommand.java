package net.dalsalix.mc.tlcp.model;

public class UnbindCommand extends Command {

    public UnbindCommand(byte[] callerData) {
        super(null, callerData);
    }
}
