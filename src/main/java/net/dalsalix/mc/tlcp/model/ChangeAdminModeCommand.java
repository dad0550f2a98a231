package net.dalsalix.mc.tlcp.model;

/** type: the operation (1..3); adminMode: the lock mode to change to. */
public class ChangeAdminModeCommand extends Command {

    private final int type;
    private final int adminMode;

    public ChangeAdminModeCommand(byte[] callerData, int type, int adminMode) {
        super(null, callerData);
        this.type = type;
        this.adminMode = adminMode;
    }

    public int getType() {
        return type;
    }

    public int getAdminMode() {
        return adminMode;
    }
}
