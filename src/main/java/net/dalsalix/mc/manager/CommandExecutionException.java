package net.dalsalix.mc.manager;

import com.zallevo.mobile.model.CommandResult;

import net.dalsalix.mc.model.InternalUser;

/** A command failed for a user (null: no user); carries the overall and the user's result code. */
public class CommandExecutionException extends RuntimeException {

    private final InternalUser user;
    private final CommandResult.CommandResultCode commandResultCode;
    private final CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode;

    public CommandExecutionException(InternalUser user, CommandResult.CommandResultCode commandResultCode,
                                     CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode) {
        super("Command failed: " + commandResultCode + "/" + userCommandResultCode);
        this.user = user;
        this.commandResultCode = commandResultCode;
        this.userCommandResultCode = userCommandResultCode;
    }

    public InternalUser getUser() {
        return user;
    }

    public CommandResult.CommandResultCode getCommandResultCode() {
        return commandResultCode;
    }

    public CommandResult.UserCommandResult.UserCommandResultCode getUserCommandResultCode() {
        return userCommandResultCode;
    }
}
