package net.dalsalix.mc.tlcp.model;

public class CustomCommandDescriptor {

    public enum CustomCommandType {
        OwnerMode,
        Unauthenticated
    }

    private final CustomCommandType customCommandType;
    private final int commandCode;
    private final boolean requiresExtraData;
    private final String displayName;
    private final String description;

    public CustomCommandDescriptor(CustomCommandType customCommandType, int commandCode, boolean requiresExtraData,
                                   String displayName, String description) {
        this.customCommandType = customCommandType;
        this.commandCode = commandCode;
        this.requiresExtraData = requiresExtraData;
        this.displayName = displayName;
        this.description = description;
    }
}
