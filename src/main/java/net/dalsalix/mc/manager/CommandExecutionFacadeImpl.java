/*
 * Runs lock operations over a TlcpConnection in three ways. Signed commands go through
 * executeCommandAsync, which adds analytics timing around executeCommandAsyncInner; that method
 * checks the protocol version, may sync the lock clock online, then hands a CommandTarget built by
 * createCommandTarget to CommandProtocolManager. Unsigned commands are sent as one simple record
 * by executeUnsignedCommandAsync. Online sync, bind and unbind tunnel the lock's messages to
 * server URIs through DataConnectionRelay. Firmware upload chains a public-state check, a prepare
 * step, a chunk loop and optional activation. Pass-through records collected during command
 * exchanges are grouped by user and handed to PassThroughManager once the command settles.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.KeyValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.relay.DataConnectionRelay;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.MessageCodec;
import net.dalsalix.mc.tlcp.codec.PrimitivesReader;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.AbstractExecuteCustomCommandCommand;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.ResponseCode;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.NdefConnection;

/**
 * Provides means to communicate with a lock.
 */
public class CommandExecutionFacadeImpl implements CommandExecutionFacade {

    private static final String TAG = CommandExecutionFacadeImpl.class.getName();

    private final HttpAuthenticationProvider authenticationProvider;
    private final DeviceManager deviceManager;
    /**
     * May be null: every use in this class sits behind a null check, so passing null turns off
     * event, timing and handled-exception logging without changing command outcomes.
     */
    private final AnalyticsManager analyticsManager;
    private final CommandProtocolManager commandProtocolManager;
    private final PassThroughManager passThroughManager;
    private final InternalKeyManager keyManager;
    private final UriFactory uriFactory;
    /**
     * Sampled by queryPublicStateAsync when a public-state response is processed, so each
     * PublicStateInfo pairs the lock's state with the server time known at that moment.
     */
    private final ServerClock serverClock;
    /**
     * Carries the lock's protocol messages to a server URI and back for online sync, bind and
     * unbind, resolving with the server's response body as a string.
     */
    private final DataConnectionRelay dataConnectionRelay;

    /**
     * Stores the collaborators as given; nothing is checked for null here, and only
     * analyticsManager is tolerated as null by the methods below.
     */
    public CommandExecutionFacadeImpl(HttpAuthenticationProvider authenticationProvider, DeviceManager deviceManager, AnalyticsManager analyticsManager, CommandProtocolManager commandProtocolManager, PassThroughManager passThroughManager, InternalKeyManager keyManager, UriFactory uriFactory, ServerClock serverClock, DataConnectionRelay dataConnectionRelay) {
        this.authenticationProvider = authenticationProvider;
        this.deviceManager = deviceManager;
        this.analyticsManager = analyticsManager;
        this.commandProtocolManager = commandProtocolManager;
        this.passThroughManager = passThroughManager;
        this.keyManager = keyManager;
        this.uriFactory = uriFactory;
        this.serverClock = serverClock;
        this.dataConnectionRelay = dataConnectionRelay;
    }

    /**
     * Builds the callback CommandProtocolManager uses to exchange a command with the lock. Each
     * call acquires the target's mutex, connects, runs CommandRecordTransceiver (which receives
     * this facade), closes the connection, releases the mutex, maps failures to
     * CommandExecutionException, delivers consumed pass-through records to passThroughConsumer and
     * finally turns the per-provider responses into one UserCommandResult. Records reach the
     * consumer tagged with the user's id, or null when no user is given.
     */
    private CommandProtocolManager.CommandTarget createCommandTarget(TlcpConnection connection, PassThroughConsumer passThroughConsumer) {
        // Created once per target, so repeated invocations of the same target wait for one
        // another; targets built by separate calls do not share this mutex.
        AsyncMutex connectionMutex = new AsyncMutex();

        return (session, user, messageProviders, cancellationToken) -> {
            if (messageProviders == null) {
                // With no message providers nothing is sent and the connection is never opened;
                // the promise simply resolves with null.
                return Async.PromiseFromResult(null);
            }

            String userIdToUse = (user != null ? user.getId() : null);

            // Filled by the transceiver step while responses are read, and read later by the
            // finally step that feeds passThroughConsumer.
            List<PassThroughRecord> consumedRecords = new ArrayList<>();

            // Lets the cleanup step reach the handle obtained in an earlier continuation; it stays
            // null when entering the mutex fails or is cancelled, so release only happens for a
            // handle that was actually acquired.
            Holder<AsyncMutex.Handle> connectionMutexHandleHolder = new Holder<>();

            // The mutex is entered before connectAsync, so only one connect-transceive-close cycle
            // per target is in progress at a time.
            return Async.firstAsync(() -> connectionMutex.enterAsync(cancellationToken))
                    .continueAsyncOnUi(connectionMutexHandle -> {
                        connectionMutexHandleHolder.value = connectionMutexHandle;

                        return connection.connectAsync(cancellationToken);
                    })
                    .continueAsyncOnUi(new CommandRecordTransceiver(this, messageProviders, session, connection, user, cancellationToken, consumedRecords))
                    .finallyAsyncOnUi(() -> connection.closeAsync().catchOnUi(ignore -> null))
                    .finallyOnUi(() -> {
                        // Runs after the close step, so the next waiter on the mutex cannot
                        // connect before this cycle's close has finished.
                        AsyncMutex.Handle tmpHandle = connectionMutexHandleHolder.value;

                        if (tmpHandle != null) {
                            tmpHandle.release();
                            connectionMutexHandleHolder.value = null;
                        }
                    })
                    .catchOnUi(ex -> {
                        // Failures usually arrive wrapped in AsyncException; the source exception
                        // decides the classification, while the original wrapper is what gets
                        // logged or rethrown.
                        Exception exToUse = ex instanceof AsyncException
                                ? ((AsyncException) ex).getSyncSrcException()
                                : ex;

                        // A CommandExecutionException already carries its result codes, so it
                        // passes through unchanged and is not reported to analytics.
                        if (exToUse instanceof CommandExecutionException) {
                            throw ex;
                        }

                        if (analyticsManager != null) {
                            analyticsManager.logHandledException(ex);
                        }

                        // I/O failures map to LockCommunicationError for both the command and the
                        // user result; any other failure maps to TechnicalError.
                        if (exToUse instanceof IOException) {
                            Log.e(TAG, "NFC communication IO error.", ex);

                            throw new CommandExecutionException(
                                    user,
                                    CommandResult.CommandResultCode.LockCommunicationError,
                                    CommandResult.UserCommandResult.UserCommandResultCode.LockCommunicationError);
                        } else {
                            Log.e(TAG, "NFC communication error.", ex);

                            throw new CommandExecutionException(
                                    user,
                                    CommandResult.CommandResultCode.TechnicalError,
                                    CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
                        }
                    })
                    .finallyOnUi(() -> {
                        // Placed after the catch step, so records consumed before a failure are
                        // still delivered to the consumer.
                        if (consumedRecords.size() > 0) {
                            passThroughConsumer.consume(user == null ? null : user.getId(), consumedRecords);
                        }
                    })
                    .continueOnUi(responsesByProvider -> {
                        // Reached only on success, and every provider is confirmed before any
                        // response is checked, so providers are confirmed even when the lock
                        // rejects the command.
                        for (CommandProtocolManager.CommandNdefMessageProvider ndefMessageProvider : messageProviders) {
                            ndefMessageProvider.confirmCommand();
                        }

                        Object commandResponseData = null;

                        // A null response list means nothing came back to evaluate and is reported
                        // as Unauthorized for this user.
                        if (responsesByProvider == null) {
                            return new CommandResult.UserCommandResult(userIdToUse, CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized, null);
                        }

                        // Starts as TechnicalError so an empty response list yields TechnicalError
                        // with no data. Otherwise each provider is checked in order and the first
                        // non-Ok code stops the loop: for two providers where the first answers Ok
                        // and the second yields BindingError, the result is BindingError with the
                        // first provider's parsed data.
                        CommandResult.UserCommandResult.UserCommandResultCode processLockResponseResultCode =
                                CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;

                        for (KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>> providerResponses : responsesByProvider) {
                            processLockResponseResultCode = processLockResponse(session, providerResponses.getValue());

                            if (processLockResponseResultCode != CommandResult.UserCommandResult.UserCommandResultCode.Ok) {
                                break;
                            }

                            commandResponseData = providerResponses.getKey().parseResponses(providerResponses.getValue());
                        }

                        Log.i(TAG, "Command execution completed.");

                        return new CommandResult.UserCommandResult(userIdToUse, processLockResponseResultCode, commandResponseData);
                    });
        };
    }

    /**
     * Sends the request unsigned if the lock is in admin mode, otherwise as a signed command.
     */
    private Promise<Void> executeAdminOrSignedRequestAsync(TlcpConnection connection, boolean isLockInAdminMode, Command requestToSend, String analyticsEventNamePostfix, CancellationToken cancellationToken) {
        // Raw Promise and Func1 types let both branches share one continueOnUi call, although one
        // resolves with a Response and the other with a CommandResult.
        Promise commandPromise;

        Func1 commandPromiseContinuation;

        // In admin mode the request goes out as a single unsigned record with no crypt artifacts,
        // analytics or time sync.
        if (isLockInAdminMode) {
            commandPromise = Async.first()
                    .continueAsyncOnUi(ignore -> executeUnsignedCommandAsync(connection, requestToSend, cancellationToken));

            commandPromiseContinuation = (Func1<Response, Void, Exception>) response -> {
                // A missing response and any non-Ok response code are both turned into a
                // ProtocolException, so callers see one failure type regardless of branch.
                if (response == null || response.getResponseCode() != ResponseCode.Ok) {
                    Log.e(TAG, "Command execution resulted with response " + (response == null ? null : response.getResponseCode()) + ".");

                    throw new ProtocolException(0);
                }

                return null;
            };
        } else {
            // The signed branch runs the full pipeline: version checks, possible online time sync,
            // analytics under the given postfix, and pass-through record handling.
            commandPromise = Async.first()
                    .continueAsyncOnUi(ignore -> executeCommandAsync(
                            connection,
                            requestToSend,
                            analyticsEventNamePostfix,
                            commandProtocolManager.createDefaultCryptArtifactsProvider(),
                            cancellationToken));

            commandPromiseContinuation = (Func1<CommandResult, Void, Exception>) commandResult -> {
                // executeCommandAsyncInner converts a CommandExecutionException into a
                // CommandResult, so such failures arrive here as result codes; only the overall
                // CommandResultCode is inspected.
                if (commandResult.getCommandResultCode() != CommandResult.CommandResultCode.Ok) {
                    Log.e(TAG, "Command execution resulted with error " + commandResult.getCommandResultCode() + ".");

                    throw new ProtocolException(0);
                }

                return null;
            };
        }

        return commandPromise.continueOnUi(commandPromiseContinuation);
    }

    /**
     * Executes a lock command that is created from the lock session.
     *
     * @param connection                            The connection to the lock.
     * @param commandGetter                         A function for creating the corresponding command.
     * @param analyticsEventNamePostfix             Type of operation used for logging analytics.
     * @param cryptArtifactsProviders               Providers of the crypt artifacts.
     * @param cancellationToken                     Token to cancel the operation prematurely.
     * @return A Promise which resolves once the operation has been completed and carries a CommandResult instance.
     */
    private Promise<CommandResult> executeCommandAsync(TlcpConnection connection,
                                                       Func1<Session, Command, RuntimeException> commandGetter,
                                                       String analyticsEventNamePostfix,
                                                       List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
                                                       CancellationToken cancellationToken) {
        // Taken before the inner call, so the logged duration covers any time sync, connection
        // setup and all message exchanges.
        long startMs = System.currentTimeMillis();

        return executeCommandAsyncInner(connection, commandGetter, cryptArtifactsProviders, cancellationToken)
                .continueOnUiWithAsyncResult(commandResultAsyncResult -> {
                    // Read from the connection's session after the command settles; it stays null
                    // when the connection or its session is missing, which also leaves the lock
                    // type null.
                    PublicState publicState = connection != null && connection.getSession() != null
                            ? connection.getSession().getPublicState() : null;

                    long durationMs = System.currentTimeMillis() - startMs;

                    CommandResult commandResult = null;

                    try {
                        // get() rethrows the inner failure. In that case the event and timing are
                        // logged with a null result and the exception is rethrown, so callers
                        // still receive the failure.
                        commandResult = commandResultAsyncResult.get();
                    } catch (Throwable ex) {
                        if (analyticsManager != null) {
                            // The lock type comes from the key grant stored for the lock id in the
                            // public state.
                            LockType lockType =
                                    publicState != null
                                            ? keyManager.getLockTypeFromKeyGrant(publicState.getId())
                                            : null;

                            analyticsManager.logEvent(
                                    LockUtils.createLockCommandEvent(
                                            connection,
                                            null,
                                            analyticsEventNamePostfix,
                                            publicState,
                                            lockType,
                                            deviceManager.isInLockScreen()));

                            analyticsManager.logTiming(
                                    LockUtils.createLockCommandAnalyticsTiming(
                                            connection,
                                            null,
                                            analyticsEventNamePostfix,
                                            publicState,
                                            lockType,
                                            deviceManager.isInLockScreen(),
                                            durationMs));
                        }

                        throw ex;
                    }

                    // The success path logs the same event and timing pair, this time carrying the
                    // CommandResult.
                    if (analyticsManager != null) {
                        LockType lockType =
                                publicState != null
                                        ? keyManager.getLockTypeFromKeyGrant(publicState.getId())
                                        : null;

                        analyticsManager.logEvent(
                                LockUtils.createLockCommandEvent(
                                        connection,
                                        commandResult,
                                        analyticsEventNamePostfix,
                                        publicState,
                                        lockType,
                                        deviceManager.isInLockScreen()));

                        analyticsManager.logTiming(
                                LockUtils.createLockCommandAnalyticsTiming(
                                        connection,
                                        commandResult,
                                        analyticsEventNamePostfix,
                                        publicState,
                                        lockType,
                                        deviceManager.isInLockScreen(),
                                        durationMs));
                    }

                    return commandResult;
                });
    }

    /**
     * Executes the given lock command.
     * @param connection               The connection to the lock.
     * @param command                  The command to execute.
     * @param analyticsEventName       Type of operation used for logging analytics.
     * @param cryptArtifactsProviders  Providers of the crypt artifacts.
     * @param cancellationToken        Token to cancel the operation prematurely.
     * @return A Promise which resolves once the operation has been completed and carries a CommandResult instance.
     */
    private Promise<CommandResult> executeCommandAsync(TlcpConnection connection, Command command, String analyticsEventName, List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders, CancellationToken cancellationToken) {
        // Wraps a fixed command in a getter that ignores the session, so both overloads share one
        // execution path.
        return executeCommandAsync(connection, new Func1<Session, Command, RuntimeException>() {
            @Override
            public Command invoke(Session session) {
                return command;
            }
        }, analyticsEventName, cryptArtifactsProviders, cancellationToken);
    }

    /**
     * Executes a lock command.
     * @param connection              The connection to the lock.
     * @param cryptArtifactsProviders Providers of the crypt artifacts.
     * @param cancellationToken       Token to cancel the operation prematurely.
     * @return A Promise which resolves once the operation has been completed and carries a CommandResult instance.
     */
    private Promise<CommandResult> executeCommandAsyncInner(TlcpConnection connection,
                                                            Func1<Session, Command, RuntimeException> commandGetter,
                                                            List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
                                                            CancellationToken cancellationToken) {
        Log.i(TAG, "Starting command execution.");

        // A null connection is answered with a resolved UnknownTagType result that has no times
        // and no public state, not with a failed promise.
        if (connection == null) {
            return Async.PromiseFromResult(
                    new CommandResult(
                            null, null, CommandResult.CommandResultCode.UnknownTagType, null, null, null));
        }

        // From here on the session and its public state are dereferenced without checks, so the
        // connection must carry a session.
        Session session = connection.getSession();

        // Lock mode 1 is taken as admin mode, the same test upgradeFirmware applies.
        boolean isInAdminMode = session.getPublicState().getLockMode() == 1;

        // Supported protocol versions are 6 to 63 inclusive: version 5 yields LockVersionTooOld
        // and version 64 yields LockVersionTooYoung. Both are resolved results that carry the
        // lock's reported time, the session start and the public state.
        if (session.getPublicState().getProtocolVersion() < 6) {
            return Async.PromiseFromResult(
                    new CommandResult(session.getPublicState().getNow().toDate(), session.getInitiatedTime(), CommandResult.CommandResultCode.LockVersionTooOld, null, null, session.getPublicState()));
        }

        if (session.getPublicState().getProtocolVersion() > 63) {
            return Async.PromiseFromResult(
                    new CommandResult(session.getPublicState().getNow().toDate(), session.getInitiatedTime(), CommandResult.CommandResultCode.LockVersionTooYoung, null, null, session.getPublicState()));
        }

        // Positive when the lock's clock is ahead of the server time recorded at session start.
        Long lockTimeDeltaMs = this.getLockTimeDeviation(session);

        long lockTimeDeltaAbsMs = Math.abs(lockTimeDeltaMs);

        Promise<Void> syncLockPromise;

        // Time sync is attempted only outside admin mode, for protocol 16 or later, and when the
        // clock is off by more than one minute. The timeout depends on the size of the drift: a 90
        // 000 ms deviation gets 2000 ms, while a 15-minute deviation (900 000 ms, above the 600
        // 000 ms limit) gets 30000 ms.
        if (!isInAdminMode &&
                lockTimeDeltaAbsMs > 60000L &&
                session.getPublicState().getProtocolVersion() >= 16) {
            Integer syncLockTimeoutMs = lockTimeDeltaAbsMs <= 600000L
                    ? 2000
                    : 30000;

            // Sent without a user id, with the hint "time" and a progress listener that does
            // nothing.
            syncLockPromise = syncLockOnlineWithHintAsync(
                    null,
                    connection,
                    syncLockTimeoutMs,
                    "time",
                    progress -> {

                    },
                    cancellationToken)
                    // Query the public state again after syncing.
                    .continueAsyncOnUiWithAsyncResult(new Func1<AsyncResult<? extends SyncLockCommandResult>, Promise<Void>, Exception>() {
                        @Override
                        public Promise<Void> invoke(AsyncResult<? extends SyncLockCommandResult> arg) {
                            try {
                                // A failed sync is only logged; the public state is queried
                                // regardless, and the query result is discarded through asVoid.
                                arg.get();
                            } catch (Exception ex) {
                                Log.w(TAG, "Couldn't sync lock with server.", ex);
                            }
                            return queryPublicStateAsync(connection, cancellationToken)
                                    .asVoid();
                        }
                    })
                    .continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Void>, Void, Exception>() {
                        @Override
                        public Void invoke(AsyncResult<? extends Void> arg) {
                            try {
                                // A failed re-query is also only logged, so the command proceeds
                                // even when both the sync and the query fail.
                                arg.get();
                            } catch (Exception ex) {
                                Log.w(TAG, "Couldn't sync lock with server.", ex);
                            }
                            return null;
                        }
                    });
        } else {
            syncLockPromise = Async.PromiseFromResult(null);
        }

        // The getter runs once, right away, before the sync promise settles. For example,
        // setLockTimeAsync computes its timestamp at this point, ahead of any time sync.
        final Command command = commandGetter.invoke(session);

        return syncLockPromise
                .continueAsyncOnUi(ignore -> {
                    // Collects records from every target invocation for this command, keyed by
                    // user id; records without a user land under the null key.
                    Map<String, List<PassThroughRecord>> passThroughRecordsByUser = new HashMap<>();

                    CommandProtocolManager.CommandTarget commandTarget =
                            createCommandTarget(
                                    connection,
                                    (userId, passThroughRecords) -> {
                                        if (passThroughRecords != null) {
                                            List<PassThroughRecord> passThroughRecordsForUser =
                                                    passThroughRecordsByUser.get(userId);

                                            if (passThroughRecordsForUser == null) {
                                                passThroughRecordsForUser = new ArrayList<>();
                                                passThroughRecordsByUser.put(userId, passThroughRecordsForUser);
                                            }

                                            passThroughRecordsForUser.addAll(passThroughRecords);
                                        }
                                    });

                    // finallyOnUi forwards the collected records whether the command succeeds or
                    // fails. The lock id passed along is the public state id, Base64-encoded
                    // without line breaks.
                    return commandProtocolManager.executeCommandAsync(
                            commandTarget, session, command, cryptArtifactsProviders, cancellationToken)
                            .finallyOnUi(() -> processPassThroughRecords(
                                    Base64.encodeToString(session.getPublicState().getId(), Base64.NO_WRAP),
                                    passThroughRecordsByUser));
                })
                .catchOnUi(ex -> {
                    // Failures are unwrapped from AsyncException. A CommandExecutionException
                    // becomes a resolved CommandResult with its code and the session's times,
                    // while any other failure is rethrown.
                    Exception exToUse = ((AsyncException) ex).getSyncSrcException();

                    if (exToUse instanceof CommandExecutionException) {
                        Log.i(TAG, "Couldn't execute command.", ex);

                        CommandResult.CommandResultCode commandResultCode =
                                ((CommandExecutionException) exToUse).getCommandResultCode();

                        return new CommandResult(
                                session.getPublicState().getNow().toDate(),
                                session.getInitiatedTime(),
                                commandResultCode,
                                null,
                                null,
                                session.getPublicState());
                    }

                    throw ex;
                });
    }

    /**
     * Returns the lock's reported time minus the best server time at session start, in ms, or null
     * when any part is missing. For example, a lock that reports a time 90 000 ms later than the
     * recorded server time gives 90000.
     */
    private Long getLockTimeDeviation(Session session) {
        if (session == null ||
                session.getPublicState() == null ||
                session.getPublicState().getNow() == null) {
            return null;
        }

        Date lockTime = session.getPublicState().getNow().toDate();

        ServerClockTime initiatedTime = session.getInitiatedTime();

        if (lockTime == null || initiatedTime == null) {
            return null;
        }

        return lockTime.getTime() - initiatedTime.getBestTime().getTime();
    }

    /**
     * Maps the lock's reply entities to one user result code. Entities that are not Response are
     * ignored, and the first non-Ok Response decides the code and ends the scan. A list with no
     * failing response, including an empty one, gives Ok; a null list gives TechnicalError.
     */
    private CommandResult.UserCommandResult.UserCommandResultCode processLockResponse(Session session, List<Entity> response) {
        if (response == null) {
            return CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;
        }

        CommandResult.UserCommandResult.UserCommandResultCode commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.Ok;

        for (Entity record : response) {
            if (record instanceof Response) {
                Response lockResponse = (Response) record;

                if (lockResponse.getResponseCode() != ResponseCode.Ok) {
                    Log.i(TAG, "Request unsuccessful due to response code: " + lockResponse.getResponseCode());

                    switch (lockResponse.getResponseCode()) {
                        // Worked cases: CertificateTemporarilyRejected with an 11-minute deviation
                        // gives LockDateTimeInvalid; the same code with a 5-minute deviation gives
                        // TemporarilyUnauthorized; CertificateDateTimeInvalid with a 5-minute
                        // deviation gives UnauthorizedAtThisTime.
                        case ResponseCode.CertificateTemporarilyRejected:
                        case ResponseCode.CertificateDateTimeInvalid:
                            // A large deviation of the lock's clock is reported as an invalid lock time.
                            long lockTimeDeltaAbsMs = Math.abs(getLockTimeDeviation(session));

                            if (lockTimeDeltaAbsMs > 600000L) {
                                commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.LockDateTimeInvalid;
                            } else if (lockResponse.getResponseCode() == ResponseCode.CertificateTemporarilyRejected) {
                                commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.TemporarilyUnauthorized;
                            } else {
                                commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime;
                            }

                            break;

                        case ResponseCode.NotFullyAssembled:
                            commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.LockNotFullyAssembled;
                            break;

                        case ResponseCode.InvalidBinding:
                            commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.BindingError;
                            break;

                        // Every other non-Ok response code is reported as TechnicalError.
                        default:
                            commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;
                            break;
                    }

                    // Leaves the loop, so later responses cannot override the first failure.
                    break;
                }
            }
        }

        return commandResultCode;
    }

    /**
     * Makes one PassThroughManager call per user entry, all with the same lock id; an empty map
     * makes no calls.
     */
    private void processPassThroughRecords(String lockId, Map<String, List<PassThroughRecord>> passThroughRecordsByUser) {
        for (Map.Entry<String, List<PassThroughRecord>> passThroughRecordsForUser : passThroughRecordsByUser.entrySet()) {
            passThroughManager.processPassThroughRecords(passThroughRecordsForUser.getKey(), lockId, passThroughRecordsForUser.getValue());
        }
    }

    /**
     * Splits a list of messages into a list of lists of messages while keeping their original order
     * and not exceeding a defined maximum data amount per list.
     *
     * @param messages The messages to split into lists.
     * @param maxSize  Maximum size per list of messages.
     * @return A list of lists of messages.
     */
    private List<List<byte[]>> splitMessagesBySize(List<byte[]> messages, int maxSize) {
        // Empty input gives an empty list rather than a list holding one empty bucket.
        if (messages.isEmpty()) {
            return Collections.emptyList();
        }

        List<List<byte[]>> result = new ArrayList<>();

        List<byte[]> currentBucket = new ArrayList<>();

        // The first bucket is added before the loop, so non-empty input always has a bucket to
        // fill.
        result.add(currentBucket);

        int currentBucketSize = 0;

        for (byte[] msg : messages) {
            // Packing is greedy and keeps order, and a message never starts a bucket of its own
            // while the current one is still empty. With maxSize 100 and sizes 60, 50, 30 and 120
            // the result is [60], [50, 30], [120]: the oversized 120-byte message sits alone
            // instead of being dropped or split.
            if (currentBucketSize + msg.length > maxSize && !currentBucket.isEmpty()) {
                currentBucket = new ArrayList<>();

                result.add(currentBucket);

                currentBucketSize = 0;
            }

            currentBucket.add(msg);

            currentBucketSize += msg.length;
        }

        return result;
    }

    /**
     * Relays the lock's messages to the sync URI for the hint, using the user's authentication
     * interceptor, and reduces the server's reply to a ValidityError.
     */
    private Promise<SyncLockCommandResult> syncLockOnlineWithHintAsync(String userId, TlcpConnection connection, Integer timeout, String hint, Action1<Float, RuntimeException> progressListener, CancellationToken cancellationToken) {
        return Async.firstAsync(() -> dataConnectionRelay.relayAsync(
                authenticationProvider.getAuthenticationInterceptor(userId),
                connection.getTlcpMessageConnection(),
                uriFactory.getLockSyncUri(hint),
                timeout,
                progressListener,
                cancellationToken)
        ).continueOnUiWithAsyncResult(bodyStringAsyncResult -> {
            // get() rethrows relay failures, so network or server errors reject the promise
            // instead of becoming a ValidityError.
            String bodyString = bodyStringAsyncResult.get();

            ValidityError validityError = ValidityError.Ok;

            // A null body or "ok" in any letter case counts as Ok; any other body is reported as
            // Generic.
            if (bodyString != null && !bodyString.toLowerCase().equals("ok")) {
                validityError = ValidityError.Generic;
            }

            return new SyncLockCommandResult(validityError);
        });
    }

    /**
     * Uploads a firmware package to the lock. It queries the public state, checks the package
     * against the lock, sends the prepare-upload request (unsigned in admin mode, signed
     * otherwise), then opens one connection and sends the chunks as unsigned records from the
     * resume offset. It closes the connection, reports completion and sends the activate request
     * when immediateActivation is set. Resuming with firstIncompleteChunk 3 and a chunk size of
     * 256 starts at byte 768.
     */
    private Promise<Void> upgradeFirmware(TlcpConnection connection, FirmwarePackage firmwarePackage, int firstIncompleteChunk, boolean immediateActivation, Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback, CancellationToken cancellationToken) {
        final FirmwarePackage.FirmwareInfo firmwareInfo = firmwarePackage.getInfo();
        final FirmwarePackage.FirmwareContent firmwareContent = firmwarePackage.getContent();

        // Shared by every loop iteration and the progress callbacks; it advances only after the
        // lock confirms a chunk.
        final Holder<Integer> currentFwOffset =
                new Holder<>(firmwareContent.getChunkSize() * firstIncompleteChunk);

        return Async.first()
                .continueAsyncOnUi(ignore -> queryPublicStateAsync(connection, cancellationToken))
                .continueOnUi(publicState -> {
                    PublicState ps = publicState.getPublicState();

                    // The package is rejected when the manufacturer id or firmware type is missing
                    // or differs from the lock's, or when the lock does not report a numeric
                    // firmware version.
                    if (firmwareInfo.getManufacturerId() == null ||
                            ps.getManufacturerId() == null ||
                            firmwareInfo.getManufacturerId().intValue() != ps.getManufacturerId().intValue() ||
                            (firmwareInfo.getFwType() == null || !firmwareInfo.getFwType().equals(ps.getFwType())) ||
                            ps.getFwVersionInt() == null) {
                        throw new RuntimeException("Invalid firmware package");
                    }

                    // For example, a package compatible from version 120 is refused for a lock
                    // running version 110.
                    if (ps.getFwVersionInt() < firmwareInfo.getCompatibleFromVersion()) {
                        throw new RuntimeException(
                                "Lock FW version (" + ps.getFwVersionInt() + ") " +
                                        "too old to upgrade to this version. Package is only compatible with FW-versions >= " +
                                        firmwareInfo.getCompatibleFromVersion() + ".");
                    }

                    return ps;
                })
                .continueAsyncOnUi(ps -> Async.firstAsync(() -> executeAdminOrSignedRequestAsync(
                        connection,
                        ps.getLockMode() == 1,
                        new PrepareFileUploadCommand(null, firmwareContent.getFileDescriptor()),
                        "pupl",
                        cancellationToken))
                        .continueAsyncOnUi(ignore -> Async.firstWithAsyncStackTraceEnabled(false)
                                .continueAsyncOnUi(ignore1 -> connection.connectAsync(cancellationToken))
                                .continueAsyncOnUi(ignore1 -> Async.loopAsync(() -> {
                                    // The loop stops once the offset reaches the data length. With
                                    // 1000 bytes and a chunk size of 256 the offsets are 0, 256,
                                    // 512 and 768, and the last chunk is 232 bytes long.
                                    if (currentFwOffset.value >= firmwareContent.getFirmwareData().length) {
                                        return Async.PromiseFromResult(LoopResult.Break);
                                    }

                                    final byte[] chunk;

                                    final TapkeyRecord command;

                                    try {
                                        // The end is capped at the data length, so the final chunk
                                        // may be shorter than the chunk size.
                                        chunk = Arrays.copyOfRange(
                                                firmwareContent.getFirmwareData(),
                                                currentFwOffset.value,
                                                Math.min(
                                                        currentFwOffset.value + firmwareContent.getChunkSize(),
                                                        firmwareContent.getFirmwareData().length));

                                        // Each chunk goes out as a plain command record built for
                                        // the session's protocol version, not through the signed
                                        // pipeline.
                                        command =
                                                commandProtocolManager.createSimpleCommandRecord(connection.getSession().getPublicState().getProtocolVersion(),
                                                        new UploadFileChunkCommand(null, chunk));
                                    } catch (ProtocolException ex) {
                                        // Only ProtocolException is caught here; it rejects this
                                        // iteration and ends the loop.
                                        return Async.PromiseFromException(ex);
                                    }

                                    return Async.firstAsync(() -> connection.transceiveAsync(
                                            Arrays.asList(command),
                                            null,
                                            cancellationToken))
                                            .continueOnUi(entities -> {
                                                // Any non-Ok response fails the loop before the
                                                // offset moves, so the failed chunk is the first one
                                                // not yet confirmed.
                                                verifyResponseOk(entities);

                                                /* Notify user about progress made */
                                                if (progressCallback != null) {
                                                    // Captured before the offset advances. The
                                                    // completed-chunk count excludes this chunk while
                                                    // the progress fraction includes it: at offset 512
                                                    // with a chunk size of 256 and 1000 bytes, the count
                                                    // is 2 and the progress is 0.768.
                                                    final int offset = currentFwOffset.value;
                                                    progressCallback.invoke(new FirmwareUpgradeProgress() {
                                                        @Override
                                                        public int getNofChunksCompleted() {
                                                            return offset / firmwareContent.getChunkSize();
                                                        }

                                                        @Override
                                                        public Float getProgress() {
                                                            return (float) (offset + chunk.length) / firmwareContent.getFirmwareData().length;
                                                        }

                                                        @Override
                                                        public boolean hasActivationStarted() {
                                                            return false;
                                                        }
                                                    });
                                                }

                                                // Advances by the full chunk size even after a short
                                                // final chunk, which is why the loop test uses >=
                                                // against the data length.
                                                currentFwOffset.value += firmwareContent.getChunkSize();

                                                // Cancellation is checked after each confirmed chunk
                                                // and its progress report, so a cancelled upload
                                                // stops between chunks.
                                                cancellationToken.throwIfCancellationRequested();

                                                return LoopResult.Continue;
                                            });
                                }))
                                .finallyAsyncOnUi(() -> connection.closeAsync().catchOnUi(ignore1 -> null))
                        )
                        .continueAsyncOnUi(ignore -> {


                            /* Notify user about finishing the fw transfer and activation starting */
                            if (progressCallback != null) {
                                // Reported once every chunk is sent, and also when no activation
                                // follows. The count uses integer division, so 1000 bytes with
                                // 256-byte chunks reports 3.
                                progressCallback.invoke(new FirmwareUpgradeProgress() {
                                    @Override
                                    public int getNofChunksCompleted() {
                                        return firmwareContent.getFirmwareData().length / firmwareContent.getChunkSize();
                                    }

                                    @Override
                                    public Float getProgress() {
                                        return 1f;
                                    }

                                    @Override
                                    public boolean hasActivationStarted() {
                                        return true;
                                    }
                                });
                            }

                            // The lock mode used here is the one read by the first query, before
                            // the upload began.
                            return immediateActivation
                                    ? executeAdminOrSignedRequestAsync(
                                    connection,
                                    ps.getLockMode() == 1,
                                    new ActivateFirmwareCommand(
                                            null, firmwareContent.getFileDescriptor()),
                                    "afw",
                                    cancellationToken)
                                    : Async.first();
                        }));
    }

    /**
     * Only Response entities are inspected; the first non-Ok code throws ProtocolException with
     * that code in its message, and an empty list passes.
     */
    private void verifyResponseOk(List<Entity> entities) throws ProtocolException {
        for (Entity entity : entities) {
            if (!(entity instanceof Response)) {
                continue;
            }

            Response response = (Response) entity;

            if (response.getResponseCode() != ResponseCode.Ok) {
                throw new ProtocolException(0, "response code: " + response.getResponseCode());
            }
        }
    }

    /**
     * Relays to the bind URI for hintId, flagging whether an existing key should be uploaded,
     * authenticated as userId; the reply body is interpreted as in syncLockOnlineWithHintAsync.
     */
    @Override
    public Promise<SyncLockCommandResult> bindLockAsync(String userId, String hintId, TlcpConnection connection, boolean uploadAlreadyExistingKey, Integer timeout, Action1<Float, RuntimeException> progressListener, CancellationToken cancellationToken) {
        return Async.firstAsync(() -> dataConnectionRelay.relayAsync(
                authenticationProvider.getAuthenticationInterceptor(userId),
                connection.getTlcpMessageConnection(),
                uriFactory.getLockBindUri(hintId, null, true, uploadAlreadyExistingKey),
                timeout,
                progressListener,
                cancellationToken)
        ).continueOnUiWithAsyncResult(bodyStringAsyncResult -> {
            String bodyString = bodyStringAsyncResult.get();

            ValidityError validityError = ValidityError.Ok;

            if (bodyString != null && !bodyString.toLowerCase().equals("ok")) {
                validityError = ValidityError.Generic;
            }

            return new SyncLockCommandResult(validityError);
        });
    }

    /**
     * Sends a signed RebindCommand under the analytics postfix "ub" and returns the result's
     * response data cast to the rebind type; the result code itself is not inspected.
     */
    @Override
    public Promise<RebindCommand.ResponseData> bindLockLocalAsync(TlcpConnection connection, CancellationToken cancellationToken) {
        return Async.firstAsync(() ->
                executeCommandAsync(
                        connection,
                        new RebindCommand(null),
                        "ub",
                        commandProtocolManager.createDefaultCryptArtifactsProvider(),
                        cancellationToken))
                .continueOnUi(commandResult -> (RebindCommand.ResponseData) commandResult.getResponseData());
    }

    /**
     * Uses the given crypt artifacts through a static provider when present and the default
     * provider otherwise.
     */
    @Override
    public Promise<CommandResult> changeAdminModeAsync(TlcpConnection connection, CryptArtifacts existingArtifacts, TkLockMode lockModeToActivate, AdminModeOperationType operationType, CancellationToken cancellationToken) {
        List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders;

        if (existingArtifacts == null) {
            cryptArtifactsProviders = commandProtocolManager.createDefaultCryptArtifactsProvider();
        } else {
            cryptArtifactsProviders = commandProtocolManager.createStaticCryptArtifactsProvider(existingArtifacts);
        }

        return executeCommandAsync(connection,
                new ChangeAdminModeCommand(null, operationType.getTlcpOperationType(), lockModeToActivate.getTlcpLockMode()),
                "cam",
                cryptArtifactsProviders,
                cancellationToken);
    }

    /**
     * Runs the deactivation as a signed command with the default crypt artifacts under the
     * analytics postfix "dam".
     */
    @Override
    public Promise<CommandResult> deactivateAdminModeAsync(TlcpConnection connection, CancellationToken cancellationToken) {
        return executeCommandAsync(
                connection,
                new DeactivateAdminModeCommand(null),
                "dam",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Both variants go through the signed pipeline; asUnauthenticated only chooses which custom
     * command type carries the code, sub-code and payload.
     */
    @Override
    public Promise<CommandResult> executeCustomCommandAsync(TlcpConnection connection, boolean asUnauthenticated, int commandCode, int commandSubCode, byte[] payload, CancellationToken cancellationToken) {
        Command command;

        if (asUnauthenticated) {
            command = new ExecuteCustomUnauthenticatedCommandCommand(null, commandCode, commandSubCode, payload);
        } else {
            command = new ExecuteCustomOwnerModeCommandCommand(null, commandCode, commandSubCode, payload);
        }

        return executeCommandAsync(
                connection, command, "ccmd", commandProtocolManager.createDefaultCryptArtifactsProvider(), cancellationToken);
    }

    /**
     * Unlike executeCustomCommandAsync, this sends the command unsigned as one record and resolves
     * with no data, failing when the lock answers with a non-Ok code.
     */
    @Override
    public Promise<Void> executeCustomCommandSimpleAsync(TlcpConnection connection, boolean asUnauthenticated, int commandCode, int commandSubCode, byte[] payload, CancellationToken cancellationToken) {
        AbstractExecuteCustomCommandCommand command;

        if (asUnauthenticated) {
            command = new ExecuteCustomUnauthenticatedCommandCommand(null, commandCode, commandSubCode, payload);
        } else {
            command = new ExecuteCustomOwnerModeCommandCommand(null, commandCode, commandSubCode, payload);
        }

        Promise<Response> responsePromise = Async.firstAsync(() ->
                executeUnsignedCommandAsync(connection, command, cancellationToken));

        return responsePromise.continueOnUi(response -> {
            verifyResponseOk(Arrays.<Entity>asList(response));
            return null;
        });
    }


    /**
     * Builds the record before connecting, so an encoding error rejects the promise without
     * touching the connection. It then connects, exchanges the record without a certificate store
     * and always closes, ignoring close errors. It resolves with the first Response entity, or
     * null when there is none.
     */
    public Promise<Response> executeUnsignedCommandAsync(TlcpConnection connection, Command command, CancellationToken cancellationToken) {
        final TapkeyRecord tapkeyRecord;

        try {
            tapkeyRecord = commandProtocolManager.createSimpleCommandRecord(
                    connection.getSession().getPublicState().getProtocolVersion(), command);
        } catch (Exception ex) {
            return Async.PromiseFromException(ex);
        }

        return Async
                .firstAsync(() -> connection.connectAsync(cancellationToken))
                .continueAsyncOnUi(new Func1<Void, Promise<List<Entity>>, Exception>() {
                    @Override
                    public Promise<List<Entity>> invoke(Void arg) {
                        return connection.transceiveAsync(
                                Arrays.asList(tapkeyRecord),
                                null,
                                cancellationToken);
                    }
                })
                .finallyAsyncOnUi(() -> connection.closeAsync().catchOnUi(ignore -> null))
                .continueOnUi(entities -> {
                    if (entities == null) {
                        return null;
                    }

                    for (Entity rec : entities) {
                        if (!(rec instanceof Response)) {
                            continue;
                        }

                        return (Response) rec;
                    }

                    return null;
                });
    }

    /**
     * Resolves with null when the lock gives no response or the response carries no descriptor
     * data.
     */
    @Override
    public Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(TlcpConnection connection, CancellationToken cancellationToken) {
        return executeUnsignedCommandAsync(connection, new GetCustomCommandsDescriptorCommand(null), cancellationToken)
                .continueOnUi(new Func1<Response, GetCustomCommandsDescriptorCommand.ResponseData, Exception>() {
                    @Override
                    public GetCustomCommandsDescriptorCommand.ResponseData invoke(Response arg) {
                        if (arg == null || !(arg.getExtraData() instanceof GetCustomCommandsDescriptorCommand.ResponseData)) {
                            return null;
                        }

                        return (GetCustomCommandsDescriptorCommand.ResponseData) arg.getExtraData();
                    }
                });
    }

    /**
     * Sends an unsigned public-state query and pairs the returned state with the server clock
     * reading taken while the response is processed.
     */
    @Override
    public Promise<PublicStateInfo> queryPublicStateAsync(TlcpConnection connection, CancellationToken cancellationToken) {
        return executeUnsignedCommandAsync(connection,
                new GetPublicStateCommand(null),
                cancellationToken)
                .continueOnUi(new Func1<Response, PublicStateInfo, Exception>() {
                    @Override
                    public PublicStateInfo invoke(Response response) {
                        // Read before the response is checked, so the clock is sampled even when
                        // the result turns out to be null.
                        ServerClockTime nearbyServerClockTime = serverClock.getTime();

                        if (response == null || !(response.getExtraData() instanceof PublicState)) {
                            return null;
                        }

                        PublicState tlcpPublicState = (PublicState) response.getExtraData();

                        return new PublicStateInfo(tlcpPublicState, nearbyServerClockTime);
                    }
                });
    }

    /**
     * The getter computes the target time as the device's current time plus offsetInMs, in
     * milliseconds since 2000; an offset of -5000 sets the lock 5 s behind the device. The time is
     * taken when the getter runs, after the version checks and before any time sync.
     */
    @Override
    public Promise<CommandResult> setLockTimeAsync(TlcpConnection connection, long offsetInMs, CancellationToken cancellationToken) {
        return executeCommandAsync(connection,
                new Func1<Session, Command, RuntimeException>() {
                    @Override
                    public Command invoke(Session s) {
                        return new SetTimeCommand(null, new TkDateTime(TkDateTime.fromDate(new Date()).getMillisSince2000() + offsetInMs));
                    }
                },
                "st",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Runs the protocol manager's offline sync through a command target and reduces the outcome to
     * a result code. Pass-through records from every user go into one list and are forwarded with
     * a null user id.
     */
    @Override
    public Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(TlcpConnection connection, CancellationToken cancellationToken) {
        List<PassThroughRecord> passThroughRecords = new ArrayList<>();

        CommandProtocolManager.CommandTarget commandTarget =
                createCommandTarget(
                        connection,
                        (userId, passThroughRecordsInner) -> {
                            if (passThroughRecordsInner != null) {
                                passThroughRecords.addAll(passThroughRecordsInner);
                            }
                        });

        return commandProtocolManager.syncLockAsync(
                commandTarget,
                connection.getSession(),
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken)
                .continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Void>, CommandResult.CommandResultCode, Exception>() {
                    @Override
                    public CommandResult.CommandResultCode invoke(AsyncResult<? extends Void> voidAsyncResult) {
                        try {
                            // Success maps to Ok. A CommandExecutionException found inside an
                            // AsyncException keeps its own code, and every other failure becomes
                            // TechnicalError, so sync errors never reject this promise.
                            voidAsyncResult.get();

                            return CommandResult.CommandResultCode.Ok;
                        } catch (AsyncException ex) {
                            Log.e(TAG, "Couldn't offline-sync lock.", ex);

                            Exception innerEx = ex.getSyncSrcException();

                            if (innerEx instanceof CommandExecutionException) {
                                return ((CommandExecutionException) innerEx).getCommandResultCode();
                            } else {
                                return CommandResult.CommandResultCode.TechnicalError;
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, "Couldn't offline-sync lock.", ex);

                            return CommandResult.CommandResultCode.TechnicalError;
                        }
                    }
                })
                .finallyOnUi(() -> {
                    // Runs whatever the outcome, so records gathered before a failure are still
                    // forwarded.
                    String lockId = Base64.encodeToString(connection.getSession().getPublicState().getId(), Base64.NO_WRAP);
                    passThroughManager.processPassThroughRecords(null, lockId, passThroughRecords);
                });
    }

    /**
     * Same as a sync with no hint.
     */
    @Override
    public Promise<SyncLockCommandResult> syncLockOnlineAsync(String userId, TlcpConnection connection, Integer timeout, Action1<Float, RuntimeException> progressListener, CancellationToken cancellationToken) {
        return syncLockOnlineWithHintAsync(userId, connection, timeout, null, progressListener, cancellationToken);
    }

    /**
     * The getter builds a fresh TriggerLockCommand with no arguments and sends it signed under the
     * analytics postfix "tl".
     */
    @Override
    public Promise<CommandResult> triggerLockAsync(TlcpConnection connection, CancellationToken cancellationToken) {
        return executeCommandAsync(connection,
                new Func1<Session, Command, RuntimeException>() {
                    @Override
                    public Command invoke(Session session) {
                        return new TriggerLockCommand(null, null);
                    }
                },
                "tl",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Shares the analytics postfix "ub" with bindLockLocalAsync.
     */
    @Override
    public Promise<CommandResult> unbindLockLocalAsync(TlcpConnection connection, CancellationToken cancellationToken) {
        return executeCommandAsync(connection,
                new UnbindCommand(null),
                "ub",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Unlike sync and bind, the relay is given no authentication interceptor; the reply body is
     * interpreted the same way, with null or "ok" meaning Ok.
     */
    @Override
    public Promise<SyncLockCommandResult> unbindLockOnlineAsync(TlcpConnection connection, Integer timeout, Action1<Float, RuntimeException> progressListener, CancellationToken cancellationToken) {
        return Async.firstAsync(() -> {
            String subUrl = uriFactory.getLockUnbindUri(null);

            return dataConnectionRelay.relayAsync(null, connection.getTlcpMessageConnection(), subUrl, timeout, progressListener, cancellationToken);
        }).continueOnUiWithAsyncResult(bodyStringAsyncResult -> {
            String bodyString = bodyStringAsyncResult.get();

            ValidityError validityError = ValidityError.Ok;

            if (bodyString != null && !bodyString.toLowerCase().equals("ok")) {
                validityError = ValidityError.Generic;
            }

            return new SyncLockCommandResult(validityError);
        });
    }

    /**
     * Uploads and then activates the firmware.
     */
    @Override
    public Promise<Void> upgradeFirmware(TlcpConnection connection, FirmwarePackage firmwarePackage, int firstIncompleteChunk, Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback, CancellationToken cancellationToken) {
        return upgradeFirmware(connection, firmwarePackage, firstIncompleteChunk, true, progressCallback, cancellationToken);
    }

    /**
     * Uploads without activating; the final progress report still says activation has started.
     */
    @Override
    public Promise<Void> uploadFirmware(TlcpConnection connection, FirmwarePackage firmwarePackage, int firstIncompleteChunk, Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback, CancellationToken cancellationToken) {
        return upgradeFirmware(connection, firmwarePackage, firstIncompleteChunk, false, progressCallback, cancellationToken);
    }

    /**
     * Probes the tag by connecting, sending a single zero byte, receiving and closing, with no
     * pause between rounds. Every successful round continues the loop; the first failure,
     * including cancellation, is caught and turned into a resolved null, which signals that the
     * tag is gone.
     */
    @Override
    public Promise<Void> waitForTagLost(TlcpConnection connection, CancellationToken cancellationToken) {
        AsyncDataConnection dataConnection = connection.getTlcpMessageConnection();

        return Async.loopAsync(() ->
                Async.firstAsync(() -> dataConnection.connectAsync(cancellationToken))
                        .continueAsyncOnUi(ignored1 -> dataConnection.transmitAsync(new byte[1], cancellationToken))
                        .continueAsyncOnUi(ignored1 -> dataConnection.receiveAsync(cancellationToken))
                        .finallyAsyncOnUi(dataConnection::closeAsync)
                        .asConst(LoopResult.Continue))
                .catchOnUi(ignore -> null);
    }

    /**
     * Polls the NDEF connection every 250 ms by connecting, reading and closing it. The first
     * IOException ends the loop and resolves the promise; a cancellation request throws at the
     * start of a round, and an interrupted sleep is rethrown as RuntimeException.
     */
    @Override
    public Promise<Void> waitForTagLost(NdefConnection connection, CancellationToken cancellationToken) {
        return Async.executeAsync(new Func<Void, Exception>() {
            @Override
            public Void invoke() {
                while (true) {
                    if (cancellationToken != null) {
                        cancellationToken.throwIfCancellationRequested();
                    }

                    try {
                        connection.connect();
                        try {
                            connection.getNdefMessage();
                        }
                        finally {
                            connection.close();
                        }
                    } catch (IOException ex) {
                        break;
                    }

                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Sends each provider's command records to the lock in order and collects the responses. A
     * provider's records are split into batches no larger than the connection's maximum size, each
     * batch is sent as one message, and pass-through records found in the replies go into
     * consumedRecords. If any reply reports SessionNonceExpired, the provider's whole exchange is
     * repeated with freshly built records. The result pairs each provider with its final
     * responses, in provider order.
     */
    public Promise exchangeCommandMessagesAsync(List providers, Session session, TlcpConnection connection, InternalUser user, CancellationToken cancellationToken, List consumedRecords, Void tmp) {
        List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>> responseList =
                new ArrayList<>();

        return Async.foreachAsync(
                providers,
                (CommandProtocolManager.CommandNdefMessageProvider messageProvider) -> {
                    List<Entity> responses = new ArrayList<>();

                    return Async.loopAsync(() -> {
                        /* send command message records */
                        final Holder<Boolean> nonceExpired = new Holder<>(false);

                        final List<List<byte[]>> commandMessageRecords;

                        try {
                            // Records are rebuilt on every attempt, so a repeat after nonce expiry
                            // uses the session's current state.
                            commandMessageRecords = splitMessagesBySize(
                                    messageProvider.getCommandMessageRecords(session, null),
                                    connection.getMaxSize());
                        } catch (Exception ex) {
                            // A provider that cannot build its records fails the whole exchange
                            // with a TechnicalError CommandExecutionException.
                            if (analyticsManager != null) {
                                analyticsManager.logHandledException(ex);
                            }

                            Log.e(TAG, "Couldn't retreive command NDEF message.", ex);

                            return Async.PromiseFromException(
                                    new CommandExecutionException(
                                            user,
                                            CommandResult.CommandResultCode.TechnicalError,
                                            CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError));
                        }

                        // Cleared on each attempt so the stored responses come only from the final
                        // attempt. consumedRecords is not cleared, so records taken from an
                        // expired attempt remain.
                        responses.clear();

                        return Async.foreachAsync(
                                commandMessageRecords,
                                messageRecords -> {
                                    // Each batch is joined into one message and exchanged using
                                    // the provider's certificate store.
                                    TapkeyMessage commandMessage = CodecUtils.buildMessageFromRecords(messageRecords);

                                    return Async.firstAsync(() -> connection.transceiveAsync(
                                            commandMessage.getRecords(),
                                            messageProvider.getCertificateStore(),
                                            cancellationToken))
                                            .continueOnUi(new Func1<List<Entity>, LoopResult, Exception>() {
                                                @Override
                                                public LoopResult invoke(List<Entity> entities) throws Exception {
                                                    // Responses accumulate across all batches of this
                                                    // attempt.
                                                    responses.addAll(entities);

                                                    /* check for errors and pass through records */
                                                    if (entities != null) {
                                                        for (Entity entity : entities) {
                                                            if (entity instanceof Response) {
                                                                Response response = (Response) entity;

                                                                if (response.getResponseCode() == ResponseCode.SessionNonceExpired) {
                                                                    nonceExpired.value = true;
                                                                    Log.i(TAG, "Session nonce expired. retrying.");
                                                                }

                                                                // Push-record replies carry an encoded record;
                                                                // non-empty bytes are decoded and kept as a
                                                                // PassThroughRecord with the decoded type and
                                                                // payload.
                                                                if (response.getExtraData() instanceof GetPushRecordsCommand.ResponseData) {
                                                                    GetPushRecordsCommand.ResponseData parsedResponseData = (GetPushRecordsCommand.ResponseData) response.getExtraData();

                                                                    byte[] recordBytes = parsedResponseData.getRecord();

                                                                    if (recordBytes != null && recordBytes.length > 0) {
                                                                        PrimitivesReader reader = new PrimitivesReader(new ByteArrayInputStream(recordBytes));

                                                                        TapkeyRecord tapkeyRecord = MessageCodec.readRecord(reader);

                                                                        consumedRecords.add(new PassThroughRecord(
                                                                                tapkeyRecord.getRecordType(),
                                                                                tapkeyRecord.getPayload()));
                                                                    }
                                                                }
                                                            }


                                                            // Pass-through records returned directly by the lock
                                                            // are kept as they are.
                                                            if (entity instanceof PassThroughRecord) {
                                                                consumedRecords.add(((PassThroughRecord) entity));
                                                            }
                                                        }
                                                    }

                                                    return LoopResult.Continue;
                                                }
                                            });
                                })
                                .continueOnUi(ignore -> {
                                    /*
                                     * Retry executing the command records if session nonce expired
                                     */
                                    if (nonceExpired.value) {
                                        // The provider is repeated as long as some batch in the
                                        // attempt reports nonce expiry.
                                        return LoopResult.Continue;
                                    }

                                    return LoopResult.Break;
                                });
                    })
                            .continueOnUi(ignore -> {
                                // Added only after the retry loop ends, holding the final
                                // attempt's responses.
                                responseList.add(new KeyValuePair<>(messageProvider, responses));

                                return LoopResult.Continue;
                            });

                })
                .asConst(responseList);
    }
}
