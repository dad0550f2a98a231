package net.dalsalix.mc.tlcp.model;

/**
 * A command for the lock. getRequiresAdminMode tells the lock mode it needs; null accepts
 * either mode. The caller data comes back with the response.
 */
public abstract class Command {

    private final Boolean requiresAdminMode;
    private final byte[] callerData;

    protected Command(Boolean requiresAdminMode, byte[] callerData) {
        this.requiresAdminMode = requiresAdminMode;
        this.callerData = callerData;
    }

    public Boolean getRequiresAdminMode() {
        return requiresAdminMode;
    }

    public byte[] getCallerData() {
        return callerData;
    }
}
