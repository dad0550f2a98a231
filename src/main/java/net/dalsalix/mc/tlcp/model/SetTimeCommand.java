package net.dalsalix.mc.tlcp.model;

public class SetTimeCommand extends Command {

    private final TkDateTime newDateTime;

    public SetTimeCommand(byte[] callerData, TkDateTime newDateTime) {
        super(null, callerData);
        this.newDateTime = newDateTime;
    }

    public TkDateTime getNewDateTime() {
        return newDateTime;
    }
}
