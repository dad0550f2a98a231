/*
 * Builds and runs lock commands over a session and chooses which stored or freshly queried key
 * material encrypts them. Crypt artifacts providers supply push records and per-user artifacts.
 * executeCommandAsync first checks the lock mode. In admin mode it sends the command without a
 * crypt container. Otherwise it walks the providers in order, and for each one it sends its push
 * records, asks the lock for completed push records and runs the command once per user entry.
 * Per-user outcomes are merged into one CommandResult by ranking result codes, a binding error
 * invalidates the artifacts used, and a control event closes the interaction; syncLockAsync reuses
 * the push-record steps without running a command.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.utils.Func1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.AuthRefCodec;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.ControlEventCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.CryptSubject;
import net.dalsalix.mc.tlcp.codec.MessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.AuthRef;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.ControlEvent;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class CommandProtocolManagerImpl implements CommandProtocolManager {

    /**
     * Limits how many times completed push records are queried again from the lock.
     */
    public final static int MAX_PRE_COMMAND_QUERY_ITERATIONS = 1;
    private static final String TAG = CommandProtocolManagerImpl.class.getSimpleName();
    /**
     * Used only when a user was unauthorized at this time, to compare the best known server time
     * with the start of the user's grant.
     */
    private final ServerClock serverClock;
    /**
     * May be null; every use below is guarded by a null check, and in that case a handled failure
     * is only written to the log.
     */
    private final AnalyticsManager analyticsManager;
    private final InternalUserManager userManager;
    private final InternalKeyManager keyManager;

    public CommandProtocolManagerImpl(ServerClock serverClock, AnalyticsManager analyticsManager,
                                      InternalUserManager userManager, InternalKeyManager keyManager) {
        this.serverClock = serverClock;
        this.analyticsManager = analyticsManager;
        this.userManager = userManager;
        this.keyManager = keyManager;
    }

    /**
     * Appends every entry of merge in its given order. A null array adds nothing, so callers can
     * pass optional artifact parts straight in.
     */
    private static void addPassThroughRecords(List<byte[]> records, byte[][] merge) {
        if (merge == null)
            return;
        records.addAll(Arrays.asList(merge));
    }


    @Override
    public List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider() {
        // Read once here, and both providers below keep using this same list reference on every
        // later call instead of asking the user manager again.
        final List<InternalUser> users = userManager.getUsers();

        // Order matters here: executeCommandPerUserAsync tries providers in list order, so cached
        // artifacts are used before any server query. The querying provider is reached only when
        // the cache provider's result is neither Ok nor a lock communication error.
        return Arrays.asList(
                //This pseudo-crypt-artifacts-provider takes push packages and cached crypt artifacts from the key manager
                new CryptArtifactsProvider() {
                    @Override
                    public List<PushPackage> getPushRecords(byte[] lockId) {
                        // The key manager keys push packages and cached artifacts by the Base64
                        // form of the lock id. NO_WRAP keeps the string on one line, so the same
                        // id always maps to the same string.
                        String lockIdString = Base64.encodeToString(lockId, Base64.NO_WRAP);
                        return keyManager.getPushPackages(lockIdString);
                    }

                    @Override
                    public void confirmPushRecords(byte[] lockId) {
                        String lockIdString = Base64.encodeToString(lockId, Base64.NO_WRAP);
                        keyManager.deletePushPackages(lockIdString);
                    }

                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, Long revocationListSerialNumber, Session session, CancellationToken cancellationToken) {
                        String lockIdString = Base64.encodeToString(lockId, Base64.NO_WRAP);

                        // Capacity leaves room for one device entry after the users. Users without
                        // a cached entry for this lock are skipped, so the list may be shorter
                        // than the user list or even empty.
                        List<UserCryptArtifacts> userCryptArtifactsList = new ArrayList<>(users.size() + 1);

                        //First collect user key
                        for (InternalUser user : users) {
                            CryptArtifacts cryptArtifacts = keyManager.getCryptArtifactsFromCache(user, lockIdString);
                            if (cryptArtifacts != null) {
                                userCryptArtifactsList.add(new UserCryptArtifacts(user, Async.<UserCryptArtifacts.CryptArtifactsResult>PromiseFromResult(new UserCryptArtifacts.CryptArtifactsResult(cryptArtifacts, false))));
                            }
                        }

                        //Then collect device key (but only if we have found one)
                        CryptArtifacts cryptArtifacts = keyManager.getCryptArtifactsForDevice(null, lockIdString);
                        // The device entry carries a null user, so it has no user id. No earlier
                        // per-user result is looked up for it, and its result is not stored under
                        // any user.
                        if (cryptArtifacts != null) {
                            userCryptArtifactsList.add(new UserCryptArtifacts(null, Async.<UserCryptArtifacts.CryptArtifactsResult>PromiseFromResult(new UserCryptArtifacts.CryptArtifactsResult(cryptArtifacts, false))));
                        }

                        return userCryptArtifactsList;
                    }

                    @Override
                    public void invalidateCryptArtifacts(InternalUser user, CryptArtifacts cryptArtifacts) {
                        // A null user, which is the device entry, passes null for both the user id
                        // and the mobile id to deleteKey, together with the lock id and id of the
                        // artifacts.
                        keyManager.deleteKey(user == null ? null : user.getId(), user == null ? null : user.getMobileId(), cryptArtifacts.getLockId(), cryptArtifacts.getId());
                    }
                },
                //This pseudo-crypt-artifacts-provider queries new or renewed crypt artifacts for each user
                new CryptArtifactsProvider() {
                    @Override
                    public List<PushPackage> getPushRecords(byte[] lockId) {
                        //This impl. will NOT return push packages.
                        return null;
                    }

                    @Override
                    public void confirmPushRecords(byte[] lockId) {
                        //Nothing to do
                    }

                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, Long revocationListSerialNumber, Session session, final CancellationToken cancellationToken) {

                        // Stays null when there is no session or the session has no public state
                        // yet; the query is then made without the lock's own time.
                        Date now = null;
                        {
                            //Try to use lock now time first
                            if (session != null && session.getPublicState() != null) {
                                PublicState state = session.getPublicState();
                                now = state.getNow().toDate();
                            }
                        }

                        final Date finalNow = now;
                        String lockIdString = Base64.encodeToString(lockId, Base64.NO_WRAP);

                        List<UserCryptArtifacts> userCryptArtifactsList = new ArrayList<>(users.size());
                        for (InternalUser user : users) {
                            // One query is started for each user, and the promises are only
                            // collected here. They are awaited later, one by one, inside
                            // executeCommandAsyncInner.
                            Promise<UserCryptArtifacts.CryptArtifactsResult> artifactsPromise = keyManager.queryNewOrRenewCryptArtifactsAsync(user.getId(), user.getMobileId(), lockIdString, revocationListSerialNumber, finalNow, cancellationToken).continueOnUi(new Func1<QueryCryptArtifactsResult, UserCryptArtifacts.CryptArtifactsResult, Exception>() {
                                @Override
                                public UserCryptArtifacts.CryptArtifactsResult invoke(QueryCryptArtifactsResult cryptArtifactsResult) {
                                    // A null query result passes on as null. A cache hit sets the
                                    // second flag to true, which executeCommandAsyncInner reads
                                    // back through isNothingNew and answers with the previous
                                    // provider's result for that user without contacting the lock.
                                    // Freshly fetched artifacts set the flag to false and are
                                    // actually tried.
                                    if (cryptArtifactsResult == null) {
                                        return null;
                                    } else if (cryptArtifactsResult.isFromCache()) {
                                        return new UserCryptArtifacts.CryptArtifactsResult(cryptArtifactsResult.getCryptArtifacts(), true);
                                    } else {
                                        return new UserCryptArtifacts.CryptArtifactsResult(cryptArtifactsResult.getCryptArtifacts(), false);
                                    }
                                }
                            });

                            userCryptArtifactsList.add(new UserCryptArtifacts(user, artifactsPromise));
                        }

                        return userCryptArtifactsList;
                    }


                    @Override
                    public void invalidateCryptArtifacts(InternalUser user, CryptArtifacts cryptArtifacts) {
                        keyManager.deleteKey(user == null ? null : user.getId(), user == null ? null : user.getMobileId(), cryptArtifacts.getLockId(), cryptArtifacts.getId());
                    }
                });
    }

    @Override
    public List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(final CryptArtifacts cryptArtifacts) {
        // Wraps one fixed set of artifacts as a single entry with a null user. It supplies no push
        // records, and its invalidation does nothing, so a binding error never removes these
        // artifacts.
        return Arrays.asList(new CryptArtifactsProvider() {
            @Override
            public List<PushPackage> getPushRecords(byte[] lockId) {
                return null;
            }

            @Override
            public void confirmPushRecords(byte[] lockId) {
                //Nothing to do
            }

            @Override
            public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, Long revocationListSerialNumber, Session session, CancellationToken cancellationToken) {
                return Collections.singletonList(new UserCryptArtifacts(null, Async.<UserCryptArtifacts.CryptArtifactsResult>PromiseFromResult(new UserCryptArtifacts.CryptArtifactsResult(cryptArtifacts, false))));
            }

            @Override
            public void invalidateCryptArtifacts(InternalUser user, CryptArtifacts cryptArtifacts) {
            }
        });

    }

    /**
     * Builds an unencrypted command record that asks the lock for its completed push records,
     * serialized with the codec for the lock's protocol version. The command is created with null
     * as its only argument.
     */
    private TapkeyRecord createGetPushRecordsCommandRecord(int protocolVersion) throws ProtocolException {
        GetPushRecordsCommand getPushRecordsCommand = new GetPushRecordsCommand(null);

        byte[] rawGetPushRecordsCommand;
        rawGetPushRecordsCommand = CodecUtils.Serialize(new CommandCodec(protocolVersion), getPushRecordsCommand);

        TapkeyRecord getPushRecordsCommandRecord = new TapkeyRecord(RecordType.Command, rawGetPushRecordsCommand);

        return getPushRecordsCommandRecord;
    }

    @Override
    public CryptArtifactsAndNdefMessages createCommandNdef(final PublicState publicState, final Command command, final InternalUser user, final CryptArtifacts cryptArtifacts, final boolean lastAttempt) {

        // Lock mode 1 counts as admin mode, in which createCommandNdefMessages leaves the command
        // outside any crypt container.
        final boolean adminMode = publicState.getLockMode() == 1;

        // Both branches log any failure while building the messages and then turn it into a
        // CommandExecutionException with TechnicalError. The user is attached only when artifacts
        // were given; otherwise the exception carries no user.
        if (cryptArtifacts != null) {
            try {
                return new CryptArtifactsAndNdefMessagesImpl(cryptArtifacts, createCommandNdefMessages(adminMode, publicState.getProtocolVersion(), cryptArtifacts, command, publicState.getRevocationListSerialNumber(), lastAttempt));
            } catch (Exception e) {
                if (analyticsManager != null)
                    analyticsManager.logHandledException(e);

                Log.e(TAG, "Couldn't create command NDEF message.", e);
            }

            throw new CommandExecutionException(user, null, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
        } else {
            try {
                return new CryptArtifactsAndNdefMessagesImpl(null, createCommandNdefMessages(adminMode, publicState.getProtocolVersion(), null, command, publicState.getRevocationListSerialNumber(), lastAttempt));
            } catch (Exception e) {
                if (analyticsManager != null)
                    analyticsManager.logHandledException(e);

                Log.e(TAG, "Couldn't create command NDEF message.", e);
            }

            throw new CommandExecutionException(null, null, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
        }
    }

    /**
     * Serializes the command with the codec for the given protocol version into a plain command
     * record. It adds no auth ref and no crypt container.
     */
    @Override
    public TapkeyRecord createSimpleCommandRecord(int protocolVersion, Command command) throws ProtocolException {
        byte[] rawCommand;
        rawCommand = CodecUtils.Serialize(new CommandCodec(protocolVersion), command);

        TapkeyRecord commandRecord = new TapkeyRecord(RecordType.Command, rawCommand);

        return commandRecord;
    }

    /**
     * The returned store answers only for the key reference of these artifacts. Any other
     * reference, or null artifacts, yields null. The store is handed to the crypt container codec
     * and exposed through getCertificateStore.
     */
    private CertificateStore getCertificateStoreForCryptArtifacts(final CryptArtifacts cryptArtifacts) {
        return new CertificateStore() {
            @Override
            public SymmetricKey readSymmetricKey(byte[] bytes) {
                if (cryptArtifacts == null)
                    return null;

                if (!Arrays.equals(cryptArtifacts.getKey().getKeyRef(), bytes))
                    return null;

                // Take the symmetric key from the crypt artifacts.
                SymmetricKey key = cryptArtifacts.getKey();

                if (key == null)
                    return null;

                return key;
            }
        };
    }

    private static CommandNdefMessageProvider identity(final List<byte[]> records) {
        // The list is copied because callers clear and reuse their records list right after this
        // call. Every later call of getCommandMessageRecords returns this same copy, whatever
        // session or authorization it is given.
        final List<byte[]> recordsCopy = new ArrayList<>(records);

        return new CommandNdefMessageProvider() {
            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer authorization) {
                return recordsCopy;
            }

            @Override
            public Object parseResponses(List<? extends Entity> entities) {
                return null;
            }

            @Override
            public CertificateStore getCertificateStore() {
                return null;
            }

            @Override
            public void confirmCommand() {
                // Nothing to confirm.
            }
        };
    }

    // Creates the NDEF message providers for a command: pass-through records from the crypt artifacts,
    // followed by the command itself (wrapped in a crypt container unless the lock is in admin mode).
    private List<CommandNdefMessageProvider> createCommandNdefMessages(boolean adminMode, final int protocolVersion, final CryptArtifacts cryptArtifacts, Command command, Long revocationListSerialNumberOfLockSide, boolean lastAttempt) throws ProtocolException {
        // Messages are sent in list order: server pass-through items first, then the revocation
        // list if the lock needs it, then the command itself. Without artifacts, the list holds
        // only the command.
        List<CommandNdefMessageProvider> ndefMessages = new ArrayList<>();

        // Temporary storage for the NDEF records of the current message.
        List<byte[]> records = new ArrayList<>();

        if (cryptArtifacts != null) {
            // Add pass-through records that were provided in cryptArtifacts and are meant for the "server".
            addPassThroughRecords(records, cryptArtifacts.getServerItems());
            // An empty or missing server item array produces no message at all, rather than an
            // empty one.
            if (records.size() > 0) {
                ndefMessages.add(identity(records));
            }
            records.clear();

            // The revocation list is sent only when the lock reports no serial number or an older
            // one. Example: a lock at serial 5 with artifacts at serial 7 gets it. A lock at 7
            // with artifacts at 7 does not, and neither does one at 8.
            if (cryptArtifacts.getRevocationList() != null && (revocationListSerialNumberOfLockSide == null || revocationListSerialNumberOfLockSide < cryptArtifacts.getRclSerialNumber())) {
                addPassThroughRecords(records, new byte[][]{cryptArtifacts.getRevocationList()});
                if (records.size() > 0) {
                    ndefMessages.add(identity(records));
                }
                records.clear();
            }
        }

        // Serialized once here, so a protocol error surfaces while the messages are built. Each
        // later call of getCommandMessageRecords reuses these bytes.
        byte[] rawCommand = CodecUtils.Serialize(new CommandCodec(protocolVersion), command);

        // The actual tapkey command.
        ndefMessages.add(new CommandNdefMessageProvider() {

            // Created once per command message. The same store is given to the crypt container
            // codec and returned by getCertificateStore, so both see the same key.
            private final CertificateStore certificateStore = getCertificateStoreForCryptArtifacts(cryptArtifacts);

            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer authorization) throws ProtocolException {
                // Builds a fresh list on each call, so different sessions or authorizations can
                // produce different records from the same provider. The mobile pass-through
                // records always come first.
                List<byte[]> records = new ArrayList<>();

                if (cryptArtifacts != null) {
                    // Start with the mobile pass-through records.
                    addPassThroughRecords(records, cryptArtifacts.getMobileArtifacts());
                }

                TapkeyRecord commandRecord = new TapkeyRecord(RecordType.Command, rawCommand);

                // Outside admin mode this path reads the key of cryptArtifacts, so it expects
                // artifacts with a key to be present.
                if (!adminMode) {
                    // Wrap the command in a crypt container.
                    TapkeyRecord cryptoSubjectRecord;

                    // With an authorization, the command is first packed together with an auth ref
                    // record into one message record, and that message is what gets encrypted.
                    // Without one, the bare command record is encrypted.
                    if (authorization != null) {
                        // Create auth-ref record.
                        byte[] rawAuthRef;
                        AuthRef authRef = new AuthRef(cryptArtifacts.getKey().getKeyRef(), authorization);
                        rawAuthRef = CodecUtils.Serialize(new AuthRefCodec(), authRef);
                        TapkeyRecord authRefRecord = new TapkeyRecord(RecordType.AuthRef, rawAuthRef);

                        // Create the message.
                        TapkeyMessage tapkeyMessage = new TapkeyMessage(Arrays.asList(authRefRecord, commandRecord));
                        byte[] rawTapkeyMessage = CodecUtils.Serialize(new MessageCodec(), tapkeyMessage);

                        // Create the record.
                        commandRecord = new TapkeyRecord(RecordType.Message, rawTapkeyMessage);
                    }

                    // The subject binds the serialized inner record to the key reference and, once
                    // a session exists, to its nonce. The two leading flags are true for every
                    // command built here.
                    CryptSubject cryptSubject = new CryptSubject(
                            true, true, cryptArtifacts.getKey().getKeyRef(), CodecUtils.SerializeRecord(commandRecord),
                            session == null
                                    ? null // No session yet, so there is no session nonce.
                                    : session.getSessionNonce().getNonce());

                    // The codec is given the store above, so encryption uses the key whose
                    // reference matches the one named in the subject.
                    byte[] rawCryptoSubject = CodecUtils.Serialize(new CryptContainerCodec(certificateStore, protocolVersion), cryptSubject);
                    cryptoSubjectRecord = new TapkeyRecord(RecordType.CryptContainer, rawCryptoSubject);
                    commandRecord = cryptoSubjectRecord;
                }

                // The command record is added as the last record.
                records.add(CodecUtils.SerializeRecord(commandRecord));

                Log.d(TAG, "Created command NDEF messages. Crypt artifacts valid before " + (cryptArtifacts == null ? "-" : cryptArtifacts.getValidBefore()));

                // Return all records.
                return records;
            }

            @Override
            public CertificateStore getCertificateStore() {
                return certificateStore;
            }

            @Override
            public Object parseResponses(List<? extends Entity> entities) {

                // Returns data from the first Response that carries trigger-lock or rebind extra
                // data. For a trigger it returns the custom data; for a rebind it returns the
                // whole response data. Any other entities give null.
                for (Entity e : entities) {
                    if (e instanceof Response) {
                        Response response = (Response) e;

                        if (response.getExtraData() instanceof TriggerLockCommand.ResponseData) {
                            TriggerLockCommand.ResponseData responseData = (TriggerLockCommand.ResponseData) response.getExtraData();
                            return responseData.getCustomData();
                        }

                        if (response.getExtraData() instanceof RebindCommand.ResponseData) {
                            return response.getExtraData();
                        }
                    }
                }

                return null;
            }

            @Override
            public void confirmCommand() {
                // Nothing to confirm.
            }
        });

        return ndefMessages;
    }

    /**
     * Executes a command using the providers.
     */
    @Override
    public Promise<CommandResult> executeCommandAsync(final CommandTarget target, final Session session, final Command command, final List<CryptArtifactsProvider> cryptArtifactsProviders, final CancellationToken cancellationToken) {

        // Derived from the session's public state, so the session must already hold one.
        boolean adminMode = session.getPublicState().getLockMode() == 1;

        // A command that needs a specific mode is rejected with WrongLockMode when the lock is in
        // the other mode; nothing is sent to the lock then. A null requirement accepts either
        // mode.
        if (command.getRequiresAdminMode() != null && adminMode != command.getRequiresAdminMode()) {
            return Async.PromiseFromResult(new CommandResult(session.getPublicState().getNow().toDate(), session.getInitiatedTime(), CommandResult.CommandResultCode.WrongLockMode, null, null, session.getPublicState()));
        }

        // In admin mode the providers are ignored and the command runs once, with no artifacts, as
        // the last attempt. Any user result other than Ok becomes LockCommunicationError. No
        // control event is sent on this path.
        if (adminMode) {
            return executeCommandAsyncInner(target, session, command, null, null, true, cancellationToken).continueOnUi(new Func1<CryptArtifactsAndUserCommandResult, CommandResult, Exception>() {
                @Override
                public CommandResult invoke(CryptArtifactsAndUserCommandResult cryptArtifactsAndUserCommandResult) {

                    // The per-user result's response data becomes the command's data, whatever the
                    // outcome.
                    boolean success = cryptArtifactsAndUserCommandResult != null && cryptArtifactsAndUserCommandResult.getUserCommandResult().getUserCommandResultCode() == CommandResult.UserCommandResult.UserCommandResultCode.Ok;

                    return new CommandResult(session.getPublicState().getNow().toDate(), session.getInitiatedTime(), success ? CommandResult.CommandResultCode.Ok : CommandResult.CommandResultCode.LockCommunicationError, cryptArtifactsAndUserCommandResult.getUserCommandResult().getResponseData(), null, session.getPublicState());
                }
            });
        }

        // Outside admin mode each provider is tried in turn by the overload below.
        return executeCommandPerUserAsync(target, session, command, cryptArtifactsProviders, cancellationToken);
    }

    /**
     * Executes a command with the crypt artifacts providers one after another, until one of them succeeds or the last one was tried.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(final CommandTarget target, final Session session, final Command command, final List<CryptArtifactsProvider> cryptArtifactsProviders, final CancellationToken cancellationToken) {

        // The counter is shared by the loop callbacks so each step can tell whether it handles the
        // last provider. The two other holders carry per-user results into the next step and the
        // final result out of the loop.
        final int size = cryptArtifactsProviders.size();
        final Holder<Integer> counter = new Holder<>(0);

        final Holder<Map<String, CommandResult.UserCommandResult>> previousUserCommandResults = new Holder<>();
        final Holder<CommandResult> outResult = new Holder<>();

        //First Execute PUSH RECORDS command(s) (they are not bound to a specific key)
        return Async.foreachAsync(cryptArtifactsProviders, new Func1<CryptArtifactsProvider, Promise<LoopResult>, RuntimeException>() {
            @Override
            public Promise<LoopResult> invoke(final CryptArtifactsProvider cryptArtifactsProvider) {

                // Example with the two default providers: the first step sets the counter to 1,
                // which is not last. The second sets it to 2, which equals size and makes it the
                // last attempt.
                counter.value = counter.value + 1;
                final boolean isLast = counter.value == size;

                Log.d(TAG, "Iterating crypt artifacts: Next");

                List<CommandNdefMessageProvider> pushRecordCommands;

                try {
                    pushRecordCommands = createPushRecordCommands(session, cryptArtifactsProvider);
                } catch (ProtocolException e) {
                    return Async.PromiseFromException(e);
                }

                final Promise<Void> executeCommandPromise;

                // Push records are sent before the command and are not bound to any user's key.
                // Without any, the chain starts from an already completed promise.
                if (pushRecordCommands != null && pushRecordCommands.size() > 0) {

                    executeCommandPromise = target.executeCommandAsync(session, null, pushRecordCommands, cancellationToken).asVoid();

                } else {

                    executeCommandPromise = Async.PromiseFromResult(null);
                }

                return executeCommandPromise.continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>() {
                    @Override
                    public Promise<Void> invoke(Void aVoid) {
                        // Iteration 0 with a maximum of 1 allows at most one query for completed
                        // push records in each provider step.
                        return queryCompletedPushRecordsFromLock(target, session, 0, cancellationToken);
                    }
                }).continueAsyncOnUi(new Func1<Void, Promise<CommandResult>, Exception>() {
                    @Override
                    public Promise<CommandResult> invoke(Void aVoid) {
                        // Passing the previous provider's per-user results lets users whose
                        // artifacts brought nothing new keep their earlier outcome.
                        return executeCommandPerUserAsync(target, session, command, cryptArtifactsProvider, previousUserCommandResults.value, isLast, cancellationToken);
                    }
                }).continueAsyncOnUi(new Func1<CommandResult, Promise<LoopResult>, Exception>() {
                    @Override
                    public Promise<LoopResult> invoke(final CommandResult commandResult) {

                        Log.d(TAG, "Iterating crypt artifacts: result: " + commandResult.getCommandResultCode());

                        // The loop moves on only when the result is neither Ok nor a lock
                        // communication error and more providers remain. A lock communication
                        // error stops the loop at once, as does reaching the last provider.
                        if ((commandResult.getCommandResultCode() != CommandResult.CommandResultCode.Ok) && (commandResult.getCommandResultCode() != CommandResult.CommandResultCode.LockCommunicationError) && !isLast) {
                            //Do next

                            Log.d(TAG, "Iterating crypt artifacts: try next");

                            // Only results with a user id are kept, keyed by that id. The new map
                            // replaces any map from an earlier provider rather than merging with
                            // it.
                            Map<String, CommandResult.UserCommandResult> userCommandResultMap = new HashMap<>();
                            if (commandResult.getUserCommandResults() != null) {
                                for (CommandResult.UserCommandResult ucr : commandResult.getUserCommandResults()) {
                                    if (ucr.getUserId() != null)
                                        userCommandResultMap.put(ucr.getUserId(), ucr);
                                }
                            }
                            previousUserCommandResults.value = userCommandResultMap;

                            return Async.PromiseFromResult(LoopResult.Continue);
                        } else {
                            Log.d(TAG, "Iterating crypt artifacts: completed; sending control event: completed");

                            // The loop ends with Break whether or not sending the event succeeded,
                            // since the continuation ignores its outcome. A pull of push records
                            // is added only for bidirectional sessions.
                            return sendControlEventAsync(session, target, getControlEventType(commandResult), session.isBiDirectional(), cancellationToken).continueOnUiWithAsyncResult(new Func1<AsyncResult<Void>, LoopResult, Exception>() {

                                @Override
                                public LoopResult invoke(AsyncResult<Void> voidAsyncResult) {
                                    Log.d(TAG, "Iterating crypt artifacts: completed; control event sucessfully sent.");
                                    outResult.value = commandResult;
                                    return LoopResult.Break;
                                }
                            });

                        }
                    }
                });
            }
        }).continueOnUi(new Func1<Void, CommandResult, Exception>() {

            @Override
            public CommandResult invoke(Void aVoid) {
                // Holds the result stored when the loop broke. If no provider ran, for example
                // with an empty provider list, this is null.
                return outResult.value;
            }
        });
    }

    /**
     * Executes a command once for each of the user crypt artifacts of the given provider and combines the results.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(final CommandTarget target, final Session session, final Command command, final CryptArtifactsProvider cryptArtifactsProvider, Map<String, CommandResult.UserCommandResult> userCommandResults, boolean lastAttempt, final CancellationToken cancellationToken) {
        try {
            // The provider is asked for its entries using the lock id and the lock's revocation
            // list serial number from the session's public state.
            List<UserCryptArtifacts> userCryptArtifactsList = cryptArtifactsProvider.getUserCryptArtifacts(session.getPublicState().getId(), session.getPublicState().getRevocationListSerialNumber(), session, cancellationToken);

            List<Promise<CryptArtifactsAndUserCommandResult>> executePromises = new ArrayList<>(userCryptArtifactsList.size());
            int size = userCryptArtifactsList.size();
            Iterator<UserCryptArtifacts> iterator = userCryptArtifactsList.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                final UserCryptArtifacts userCryptArtifacts = iterator.next();

                // The result of the previous provider for this user, if any.
                CommandResult.UserCommandResult previousUserCommandResult = userCommandResults != null && userCryptArtifacts.getUser() != null ? userCommandResults.get(userCryptArtifacts.getUser().getId()) : null;

                // Only the last entry of the last provider is marked as the last attempt. Each
                // attempt's user result is checked for binding errors as soon as it completes.
                // Every chain is set up before any of them is awaited.
                executePromises.add(executeCommandAsyncInner(target, session, command, userCryptArtifacts, previousUserCommandResult, lastAttempt && i == size - 1, cancellationToken).continueOnUi(new Func1<CryptArtifactsAndUserCommandResult, CryptArtifactsAndUserCommandResult, Exception>() {
                    @Override
                    public CryptArtifactsAndUserCommandResult invoke(CryptArtifactsAndUserCommandResult cryptArtifactsAndUserCommandResult) {
                        processUserCommandResult(cryptArtifactsProvider, userCryptArtifacts, cryptArtifactsAndUserCommandResult.getUserCommandResult());
                        return cryptArtifactsAndUserCommandResult;
                    }
                }));
                i++;
            }

            // Waits for every attempt and keeps failures as results instead of failing the whole
            // promise. The results are then analyzed one after another, so the shared code and
            // data holders are updated in list order.
            return ((Promise<List<AsyncResult<CryptArtifactsAndUserCommandResult>>>) (Promise<?>) Async.whenAllWithAsyncResults(executePromises)).continueAsyncOnUi(new Func1<List<AsyncResult<CryptArtifactsAndUserCommandResult>>, Promise<CommandResult>, Exception>() {
                @Override
                public Promise<CommandResult> invoke(List<AsyncResult<CryptArtifactsAndUserCommandResult>> asyncResults) {
                    final Holder<CommandResult.CommandResultCode> commandResultCode = new Holder<>();
                    final Holder<Object> data = new Holder<>();
                    final List<CommandResult.UserCommandResult> userCommandResultList = new ArrayList<>();

                    return Async.foreachAsync(asyncResults, new Func1<AsyncResult<CryptArtifactsAndUserCommandResult>, Promise<LoopResult>, RuntimeException>() {
                        @Override
                        public Promise<LoopResult> invoke(AsyncResult<CryptArtifactsAndUserCommandResult> asyncResult) {
                            return analyzeUserAsyncResultAsync(asyncResult, commandResultCode, data, cancellationToken).continueOnUi(new Func1<CommandResult.UserCommandResult, LoopResult, Exception>() {
                                @Override
                                public LoopResult invoke(CommandResult.UserCommandResult userCommandResult) {
                                    userCommandResultList.add(userCommandResult);
                                    return null;
                                }
                            });
                        }
                    }).continueOnUi(new Func1<Void, CommandResult, Exception>() {
                        @Override
                        public CommandResult invoke(Void aVoid) {
                            // With no analyzed code, for example for an empty entry list, the
                            // overall result falls back to UserSpecificError with no data.
                            if (commandResultCode.value == null) {
                                commandResultCode.value = CommandResult.CommandResultCode.UserSpecificError;
                            }

                            return new CommandResult(session.getPublicState().getNow().toDate(), session.getInitiatedTime(), commandResultCode.value, data.value, userCommandResultList, session.getPublicState());
                        }
                    });
                }
            });
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }
    }

    /**
     * Ok maps to completed. Both unauthorized codes map to completed-unauthorized, and every other
     * code maps to completed-with-error.
     */
    private ControlEvent.EventType getControlEventType(CommandResult commandResult) {
        switch (commandResult.getCommandResultCode()) {
            case Ok:
                return ControlEvent.EventType.UserInteractionCompleted;
            case Unauthorized_NotYetValid:
            case Unauthorized:
                return ControlEvent.EventType.UserInteractionCompletedUnauthorized;
            default:
                return ControlEvent.EventType.UserInteractionCompletedWithError;
        }
    }

    /**
     * Sends one message holding a control event record. When asked, and when the lock speaks
     * protocol version 8 or later, a get-push-records command record follows it.
     */
    private Promise<Void> sendControlEventAsync(final Session session, final CommandTarget target, final ControlEvent.EventType eventType, boolean sendPullPackageRequest, CancellationToken cancellationToken) {
        try {
            List<byte[]> records = new ArrayList<>(2);

            byte[] rawControlEvent = CodecUtils.Serialize(new ControlEventCodec(), new ControlEvent(eventType));

            TapkeyRecord commandRecord = new TapkeyRecord(RecordType.ControlEvent, rawControlEvent);

            records.add(CodecUtils.SerializeRecord(commandRecord));

            if (sendPullPackageRequest && session.getPublicState().getProtocolVersion() >= 8) {
                records.add(CodecUtils.SerializeRecord(createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
            }

            // Only failures while building the records are caught below. The returned promise
            // carries the outcome of the send itself.
            return target.executeCommandAsync(session, null, Collections.singletonList(identity(records)), cancellationToken).asVoid();

        } catch (Exception e) {
            Log.e(TAG, "Couldn't send control event " + eventType + ".", e);
        }

        //Sending the control event failed. Log the error but still return success to the caller..

        return Async.PromiseFromResult(null);
    }

    /**
     * Returns null, not an empty list, when the provider has no push records for this lock, so
     * callers check for both.
     */
    private List<CommandNdefMessageProvider> createPushRecordCommands(Session session, CryptArtifactsProvider cryptArtifactsProvider) throws ProtocolException {

        final CryptArtifactsProvider provider = cryptArtifactsProvider;
        final Session session_ = session;
        final List<PushPackage> pushRecords = provider.getPushRecords(session.getPublicState().getId());

        // No push records to transmit.
        if (pushRecords == null || pushRecords.size() == 0)
            return null;

        return Collections.singletonList(new CommandNdefMessageProvider() {

            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer authorization) throws ProtocolException {
                List<byte[]> pushPackageRecords = new ArrayList<>();

                // Prepend push records.
                for (PushPackage pushPackage : pushRecords) {
                    pushPackageRecords.add(pushPackage.getRecord());
                }

                // Append GetPushRecordsCommand.
                if (session.isHasMoreCompletedPushRecords()) {
                    // The get-push-records command is appended only when the session passed to
                    // this call reports more completed push records.
                    pushPackageRecords.add(CodecUtils.SerializeRecord(createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
                }

                return pushPackageRecords;
            }

            @Override
            public CertificateStore getCertificateStore() {
                return null;
            }

            @Override
            public Object parseResponses(List<? extends Entity> entities) {
                // No response data is expected.
                return null;
            }

            @Override
            public void confirmCommand() {
                // Confirms against the lock id of the session the commands were created for. In
                // the default cache provider this deletes the stored push packages for that lock.
                provider.confirmPushRecords(session_.getPublicState().getId());
            }
        });
    }

    /**
     * Turns one attempt's outcome into a user result and updates the shared best code and data. A
     * failure maps to an overriding code. Otherwise the user code is mapped, and that may wait for
     * an async grant lookup first.
     */
    private Promise<CommandResult.UserCommandResult> analyzeUserAsyncResultAsync(AsyncResult<? extends CryptArtifactsAndUserCommandResult> asyncResult, final Holder<CommandResult.CommandResultCode> commandResultCode, final Holder<Object> data, CancellationToken cancellationToken) {
        try {
            CryptArtifacts cryptArtifacts_ = null;
            CommandResult.UserCommandResult userCommandResult_ = null;

            CommandResult.CommandResultCode overrideUserCommandResultCode = null;

            try {
                CryptArtifactsAndUserCommandResult result = asyncResult.get();

                userCommandResult_ = result.getUserCommandResult();
                cryptArtifacts_ = result.getCryptArtifacts();
            } catch (AsyncException e) {
                Log.i(TAG, "communication error: ", e);

                // The source exception decides the override. A CommandExecutionException supplies
                // its own codes and user. A server communication error maps to
                // ServerCommunicationError. Anything else maps to UserSpecificError with a
                // TechnicalError user code.
                Exception innerException = e.getSyncSrcException();
                if (innerException instanceof CommandExecutionException) {
                    CommandExecutionException commandException = (CommandExecutionException) innerException;

                    overrideUserCommandResultCode = commandException.getCommandResultCode();
                    userCommandResult_ = new CommandResult.UserCommandResult(commandException.getUser() != null ? commandException.getUser().getId() : null, commandException.getUserCommandResultCode(), null);
                } else if (innerException instanceof ServerCommunicationException) {

                    if (analyticsManager != null)
                        analyticsManager.logHandledException(e);

                    overrideUserCommandResultCode = CommandResult.CommandResultCode.ServerCommunicationError;
                    userCommandResult_ = new CommandResult.UserCommandResult(null, CommandResult.UserCommandResult.UserCommandResultCode.ServerCommunicationError, null);
                } else {

                    if (analyticsManager != null)
                        analyticsManager.logHandledException(e);

                    overrideUserCommandResultCode = CommandResult.CommandResultCode.UserSpecificError;
                    userCommandResult_ = new CommandResult.UserCommandResult(null, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError, null);
                }
            }

            final CryptArtifacts cryptArtifacts = cryptArtifacts_;
            final CommandResult.UserCommandResult userCommandResult = userCommandResult_;

            final CommandResult.CommandResultCode initialCommandResultCode = overrideUserCommandResultCode;

            final CommandResult.UserCommandResult.UserCommandResultCode commandCode = userCommandResult == null ? null : userCommandResult.getUserCommandResultCode();

            final String userResultId = userCommandResult != null ? userCommandResult.getUserId() : null;

            Promise<Grant> grantPromise;

            // The grant is fetched only for a known user whose artifacts name a grant and whose
            // result was UnauthorizedAtThisTime. Failed attempts carry no artifacts and never
            // trigger it.
            if (userResultId != null && cryptArtifacts != null && cryptArtifacts.getGrantId() != null && commandCode == CommandResult.UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime) {
                //If we were unauthorized at this time, query the grant to check whether it is not yet valid
                grantPromise = keyManager.queryKeyGrantAsync(userResultId, cryptArtifacts.getGrantId(), false, cancellationToken);
            } else {
                grantPromise = Async.PromiseFromResult(null); //NOP
            }

            return grantPromise.continueOnUi(new Func1<Grant, CommandResult.UserCommandResult, Exception>() {

                @Override
                public CommandResult.UserCommandResult invoke(Grant grant) {

                    // An override code from a failure wins over the mapped user code, and no
                    // mapping is done then.
                    CommandResult.CommandResultCode result = initialCommandResultCode;

                    if (result == null && commandCode != null) {
                        switch (commandCode) {
                            case Ok:
                                result = CommandResult.CommandResultCode.Ok;
                                break;
                            case UnauthorizedAtThisTime:

                                // Example: a grant valid from tomorrow and a best server time of
                                // today give Unauthorized_NotYetValid. Without a grant or a start
                                // date, the result is plain Unauthorized.
                                if (grant != null && grant.getValidFrom() != null && serverClock.getTime().getBestTime().before(grant.getValidFrom())) {
                                    //Ups, grant is not yet valid
                                    result = CommandResult.CommandResultCode.Unauthorized_NotYetValid;
                                } else {
                                    result = CommandResult.CommandResultCode.Unauthorized;
                                }
                                break;
                            case Unauthorized:
                                result = CommandResult.CommandResultCode.Unauthorized;
                                break;
                            case TemporarilyUnauthorized:
                                result = CommandResult.CommandResultCode.TemporarilyUnauthorized;
                                break;
                            case LockCommunicationError:
                                result = CommandResult.CommandResultCode.LockCommunicationError;
                                break;
                            case LockDateTimeInvalid:
                                result = CommandResult.CommandResultCode.LockDateTimeInvalid;

                                break;
                            case ServerCommunicationError:
                                result = CommandResult.CommandResultCode.ServerCommunicationError;
                                break;
                            case LockNotFullyAssembled:
                                result = CommandResult.CommandResultCode.LockNotFullyAssembled;
                                break;
                            default:
                                result = CommandResult.CommandResultCode.UserSpecificError;
                                break;
                        }
                    }

                    //Code enum is in order --> keeps the best result
                    if (commandResultCode.value == null || (result != null && result.ordinal() < commandResultCode.value.ordinal())) {
                        // A lower ordinal replaces the stored code, and the stored data always
                        // comes from the result that set the code. The first analyzed result is
                        // always taken, even when its code is null.
                        commandResultCode.value = result;
                        data.value = userCommandResult.getResponseData();
                    }

                    return userCommandResult;
                }
            });
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }
    }

    /**
     * Only a BindingError triggers action: the artifacts used for that entry are invalidated
     * through the provider that supplied them. Null results and null codes are ignored.
     */
    private void processUserCommandResult(CryptArtifactsProvider cryptArtifactsProvider, UserCryptArtifacts userCryptArtifacts, CommandResult.UserCommandResult userCommandResult) {
        if (userCommandResult == null || userCommandResult.getUserCommandResultCode() == null)
            return;

        try {
            // The artifacts promise is read synchronously here. The attempt that produced this
            // result had already waited for that promise. An AsyncException is rethrown as an
            // unchecked exception.
            switch (userCommandResult.getUserCommandResultCode()) {
                case BindingError:
                    //The lock reported a binding error: invalidate the crypt artifacts

                    UserCryptArtifacts.CryptArtifactsResult cryptArtifactsResult = userCryptArtifacts.getCryptArtifactsPromise().getResult().get();
                    // delete key
                    cryptArtifactsProvider.invalidateCryptArtifacts(userCryptArtifacts.getUser(), cryptArtifactsResult.getCryptArtifacts());
                    break;
                default:
                    break;
            }
        } catch (AsyncException e) {
            //The crypt artifacts promise has already completed when the command result is processed
            throw new RuntimeException(e);
        }

    }

    /**
     * Resolves the entry's artifacts, then either returns a result without contacting the lock or
     * builds and runs the command with them. A null entry, as in admin mode, runs the command with
     * no artifacts.
     */
    private Promise<CryptArtifactsAndUserCommandResult> executeCommandAsyncInner(final CommandTarget target, final Session session, final Command command, final UserCryptArtifacts userCryptArtifacts, final CommandResult.UserCommandResult commandResultForUser, final boolean lastAttempt, final CancellationToken cancellationToken) {

        final InternalUser user = userCryptArtifacts == null ? null : userCryptArtifacts.getUser();
        final String userId = user != null ? user.getId() : null;

        // With no entry there is nothing to wait for, so an already completed promise holding null
        // is used.
        Promise<UserCryptArtifacts.CryptArtifactsResult> cryptArtifactsPromise = userCryptArtifacts != null ? userCryptArtifacts.getCryptArtifactsPromise() : Async.PromiseFromResult(null);

        return cryptArtifactsPromise.continueAsyncOnUi(new Func1<UserCryptArtifacts.CryptArtifactsResult, Promise<CryptArtifactsAndUserCommandResult>, Exception>() {

            @Override
            public Promise<CryptArtifactsAndUserCommandResult> invoke(UserCryptArtifacts.CryptArtifactsResult result) {
                CryptArtifacts cryptArtifacts = null;

                if (result != null) {
                    cryptArtifacts = result.getCryptArtifacts();

                    // Nothing new marks a cached result that an earlier provider already tried.
                    // The previous result for this user is returned, or TechnicalError when there
                    // is none, and the lock is not contacted.
                    if (result.isNothingNew()) {
                        return Async.PromiseFromResult(new CryptArtifactsAndUserCommandResultImpl(cryptArtifacts, commandResultForUser != null ? commandResultForUser : new CommandResult.UserCommandResult(userId, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError, null)));
                    }

                    // A result without artifacts means the user has no key for this lock, and it
                    // is reported as Unauthorized without sending anything.
                    if (cryptArtifacts == null) {
                        return Async.PromiseFromResult(new CryptArtifactsAndUserCommandResultImpl(cryptArtifacts, new CommandResult.UserCommandResult(userId, CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized, null)));
                    }
                }

                final CryptArtifacts finalCryptArtifacts = cryptArtifacts;

                CryptArtifactsAndNdefMessages message = createCommandNdef(session.getPublicState(), command, user, cryptArtifacts, lastAttempt);

                if (message == null) {
                    return Async.PromiseFromResult(new CryptArtifactsAndUserCommandResultImpl(finalCryptArtifacts, new CommandResult.UserCommandResult(userId, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError, null)));
                }

                // Runs all messages built for this command against the target for this user. The
                // artifacts are kept next to the result for the later grant check and
                // binding-error invalidation.
                Promise<CommandResult.UserCommandResult> executeCommandPromise = target.executeCommandAsync(session, user, message.getNdefMessages(), cancellationToken);

                return executeCommandPromise.continueOnUi(new Func1<CommandResult.UserCommandResult, CryptArtifactsAndUserCommandResult, Exception>() {
                    @Override
                    public CryptArtifactsAndUserCommandResult invoke(CommandResult.UserCommandResult commandResultForUser) {
                        return new CryptArtifactsAndUserCommandResultImpl(finalCryptArtifacts, commandResultForUser);
                    }
                });
            }
        });
    }

    /**
     * Transfers any pending push packages to the lock and queries the completed push records from it.
     */
    @Override
    public Promise<Void> syncLockAsync(final CommandTarget target, final Session session, final List<CryptArtifactsProvider> cryptArtifactsProviders, final CancellationToken cancellationToken) {

        //First collect all user's and/or device's pending push records

        List<CommandNdefMessageProvider> pushRecordCommands = new ArrayList<>();

        // A null provider list sends nothing and only queries completed push records. Push records
        // of all providers are gathered and sent together in one call.
        if (cryptArtifactsProviders != null) {
            try {
                for (CryptArtifactsProvider cryptArtifactsProvider : cryptArtifactsProviders) {

                    List<CommandNdefMessageProvider> providerCommands = createPushRecordCommands(session, cryptArtifactsProvider);
                    if (providerCommands != null) {
                        pushRecordCommands.addAll(providerCommands);
                    }
                }
            } catch (ProtocolException e) {
                return Async.PromiseFromException(e);
            }
        }

        final Promise<Void> executeCommandPromise;

        if (pushRecordCommands.size() > 0) {
            executeCommandPromise = target.executeCommandAsync(session, null, pushRecordCommands, cancellationToken).asVoid();
        } else {
            executeCommandPromise = Async.PromiseFromResult(null);
        }

        return executeCommandPromise.continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>() {
            @Override
            public Promise<Void> invoke(Void aVoid) {
                // A null iteration sets no limit, so querying goes on while the lock answers Ok
                // and the session still reports more.
                return queryCompletedPushRecordsFromLock(target, session, null, cancellationToken);
            }
        });

    }

    /**
     * Asks the lock for completed push records only on a bidirectional session that reports more
     * of them. The query is repeated while each answer is Ok and the iteration limit allows it.
     */
    private Promise<Void> queryCompletedPushRecordsFromLock(final CommandTarget target, final Session session, final Integer iteration, final CancellationToken cancellationToken) {

        if (session.isBiDirectional() && session.isHasMoreCompletedPushRecords()) {
            // Create and send a command requesting the lock to transmit the completed push records.
            return target.executeCommandAsync(session, null, Collections.singletonList(new CommandNdefMessageProvider() {


                @Override
                public List<byte[]> getCommandMessageRecords(Session session, Integer authorization) throws ProtocolException {
                    return Collections.singletonList(CodecUtils.SerializeRecord(createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
                }

                @Override
                public CertificateStore getCertificateStore() {
                    return null;
                }

                @Override
                public Object parseResponses(List<? extends Entity> entities) {
                    return null;
                }

                @Override
                public void confirmCommand() {
                    //Nothing to confirm
                }

            }), cancellationToken).continueAsyncOnUi(new Func1<CommandResult.UserCommandResult, Promise<Void>, Exception>() {
                                @Override
                                public Promise<Void> invoke(CommandResult.UserCommandResult userCommandResult) {

                                    // A non-Ok answer ends the loop quietly, as a success.
                                    if (userCommandResult.getUserCommandResultCode() != CommandResult.UserCommandResult.UserCommandResultCode.Ok) {
                                        return Async.PromiseFromResult(null);
                                    }

                                    final int maxIterations = MAX_PRE_COMMAND_QUERY_ITERATIONS;

                                    //Check if we should query again (without an iteration, there is no limit)
                                    Integer nextIteration = null;
                                    if (iteration != null) {
                                        // Example: iteration 0 gives 1, which is not below the
                                        // maximum of 1, so no second query is sent.
                                        if (iteration + 1 < maxIterations) {
                                            nextIteration = iteration + 1;
                                        } else {
                                            //Don't sync again
                                            return Async.PromiseFromResult(null);
                                        }
                                    }

                                    return queryCompletedPushRecordsFromLock(target, session, nextIteration, cancellationToken);
                                }
                            }
            );
        } else {
            return Async.PromiseFromResult(null);
        }
    }


    /**
     * Pairs the artifacts used in one attempt with its user result; the artifacts may be null.
     */
    private class CryptArtifactsAndUserCommandResultImpl implements CryptArtifactsAndUserCommandResult {
        private final CryptArtifacts cryptArtifacts;
        private final CommandResult.UserCommandResult userCommandResult;

        public CryptArtifactsAndUserCommandResultImpl(CryptArtifacts cryptArtifacts, CommandResult.UserCommandResult userCommandResult) {
            this.cryptArtifacts = cryptArtifacts;
            this.userCommandResult = userCommandResult;
        }

        @Override
        public CryptArtifacts getCryptArtifacts() {
            return cryptArtifacts;
        }

        @Override
        public CommandResult.UserCommandResult getUserCommandResult() {
            return userCommandResult;
        }
    }


    /**
     * Pairs the artifacts with the ordered message providers built for one command; the artifacts
     * may be null.
     */
    private class CryptArtifactsAndNdefMessagesImpl implements CryptArtifactsAndNdefMessages {
        private final CryptArtifacts cryptArtifacts;
        private final List<CommandNdefMessageProvider> ndefMessages;

        public CryptArtifactsAndNdefMessagesImpl(CryptArtifacts cryptArtifacts, List<CommandNdefMessageProvider> ndefMessages) {
            this.cryptArtifacts = cryptArtifacts;
            this.ndefMessages = ndefMessages;
        }

        @Override
        public CryptArtifacts getCryptArtifacts() {
            return cryptArtifacts;
        }

        @Override
        public List<CommandNdefMessageProvider> getNdefMessages() {
            return ndefMessages;
        }
    }

}
