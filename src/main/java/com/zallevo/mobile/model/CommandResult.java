package com.zallevo.mobile.model;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * The outcome of a command to a lock: the overall code, the response data, each user's own result,
 * and the lock's time and state when it ran.
 */
public class CommandResult {

    /**
     * Better outcomes come first: CommandProtocolManagerImpl keeps the code with the lowest
     * ordinal over the users tried. The order is the one in which TapkeyService lists the codes.
     */
    public enum CommandResultCode {
        Ok,
        WrongLockMode,
        LockVersionTooOld,
        LockVersionTooYoung,
        LockNotFullyAssembled,
        ServerCommunicationError,
        LockDateTimeInvalid,
        TemporarilyUnauthorized,
        Unauthorized_NotYetValid,
        Unauthorized,
        LockCommunicationError,
        UnknownTagType,
        UserSpecificError,
        TechnicalError
    }

    /** One user's result of a command: the user, the lock's answer for that user and its data. */
    public static class UserCommandResult {

        public enum UserCommandResultCode {
            Ok,
            Unauthorized,
            UnauthorizedAtThisTime,
            TemporarilyUnauthorized,
            LockCommunicationError,
            LockDateTimeInvalid,
            LockNotFullyAssembled,
            BindingError,
            ServerCommunicationError,
            TechnicalError
        }

        private final String userId;
        private final UserCommandResultCode userCommandResultCode;
        private final Object responseData;

        public UserCommandResult(String userId, UserCommandResultCode userCommandResultCode, Object responseData) {
            this.userId = userId;
            this.userCommandResultCode = userCommandResultCode;
            this.responseData = responseData;
        }

        public String getUserId() {
            return userId;
        }

        public UserCommandResultCode getUserCommandResultCode() {
            return userCommandResultCode;
        }

        public Object getResponseData() {
            return responseData;
        }
    }

    private final Date lockTime;
    private final ServerClockTime initiatedTime;
    private final CommandResultCode commandResultCode;
    private final Object responseData;
    private final List<UserCommandResult> userCommandResults;
    private final PublicState publicState;

    public CommandResult(Date lockTime, ServerClockTime initiatedTime, CommandResultCode commandResultCode,
                         Object responseData, List<UserCommandResult> userCommandResults, PublicState publicState) {
        this.lockTime = lockTime;
        this.initiatedTime = initiatedTime;
        this.commandResultCode = commandResultCode;
        this.responseData = responseData;
        this.userCommandResults = userCommandResults;
        this.publicState = publicState;
    }

    public CommandResultCode getCommandResultCode() {
        return commandResultCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    public List<UserCommandResult> getUserCommandResults() {
        return userCommandResults;
    }
}
