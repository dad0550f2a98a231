package net.dalsalix.mc.tlcp.model;

public class DeactivateAdminModeCommand extends Command {

    public DeactivateAdminModeCommand(byte[] callerData) {
        super(null, callerData);
    }
}
