/*
 * Runs one session with a lock. Once the authenticator reports success, it walks through master
 * PIN entry, detector info, battery info, config parameters and the key list. After that it serves
 * one request at a time: key association and removal, device config, codes, master PIN,
 * statistics, battery and flash commands. Each outgoing command sets a sub-state, and
 * handleResponse matches the reply or ACK against that sub-state and a set of boolean flags to
 * choose the next command or broadcast, setting IDLE when a chain ends. Most public requests
 * return false unless the session is AUTHENTICATED_WITH_PIN and IDLE. Key lists, code lists and
 * gateway code fields are cached from replies and reused by later chains, such as deleting a
 * removed gateway's codes one ACK at a time.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.api.IntEventListener;
import com.dalvora.sweblelocksystem.dkeysdk.api.IntStatusListener;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.DeviceIdFormatter;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.ClearMode;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.CodeType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigParams;
import com.dalvora.sweblelocksystem.dkeysdk.model.DetectorSide;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.command.BatteryInfoReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.ChangeMasterPinCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.ChangeModeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.CreateClearFlashCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.CreateDeviceConfigCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.CreateDeviceConfigCmd2;
import com.dalvora.sweblelocksystem.dkeysdk.command.CreateDeviceConfigFullCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.CreatePendingAssociationCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetAllKeysCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetAllKeysReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.KeyParams;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetBattInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetCodesCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetCodesReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetCodesWithFilterCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetConfigParamsMaskCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetKeyInformationOverviewCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetStatisticsCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.MasterPinReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.PrepareKeyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.PrepareKeyReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.ReadConfigParamsCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetBatteryChangedCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetBoughtKeysCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetBoughtKeysCmd2;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetBoughtKeysExtCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetCodeCmdLegacy;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetCodeCmdV23;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetDetectorInsideCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnassociateByIdCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnassociateWithKeyTypeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.WriteConfigParamsCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.CreatePendingAssociationResponseV4;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetConfigParamsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetStatisticsBasicResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetStatisticsResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetStatisticsV23Response;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.ReadConfigParamsResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnassociateRspV23;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnassociateRspV5;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Of the callback methods, accepts takes the typed master PIN, onStart asks the lock to prepare a
 * key, onDone pushes unsynced bought keys, and onEvent sends a bought-key count with a fob code.
 * onStart, onDone and onEvent each act only when the session is AUTHENTICATED_WITH_PIN and IDLE,
 * and do nothing otherwise.
 */
public class DoorLockProcedure extends Procedure implements Acceptor, DoneListener, EventListener, StartListener {

    private static final String TAG = "e";

    /**
     * Top-level session phase, which notifyStatus maps to the reported service state. It reaches
     * AUTHENTICATED_WITH_PIN only through a SUCCESS ACK to the master PIN reply or through a
     * detector info reply.
     */
    private State state = State.AUTHENTICATING;
    /**
     * Which command is in flight during AUTHENTICATED_WITH_PIN. Most request methods refuse to
     * send unless this is IDLE. Several ACK and reply handlers return false when it does not match
     * the command they answer.
     */
    private SubState subState = SubState.IDLE;

    /**
     * Device type from the last accepted createAssociation call. The pending association reply
     * reads it to decide whether the finished broadcast carries the association PIN.
     */
    private DeviceType deviceType;

    /**
     * deviceId, keyType, doorType, friendlyName and keyFeatures record the target of the last
     * device config request, so the CREATE_DEVICE_CONFIG ACK can apply the same values to the
     * cached keys. setManualCode and createAssociation also overwrite deviceId.
     */
    private long deviceId;
    private KeyType keyType;
    private DoorType doorType;
    private String friendlyName;
    private KeyFeatures keyFeatures;

    /**
     * Set by accepts when the entered master PIN is all zeros. While true, a successful bought-key
     * ACK and the key list step broadcast a request to change the master PIN. Any non-SUCCESS
     * master PIN ACK and every change-master-PIN ACK clear it.
     */
    private boolean mIsUsingDefaultMasterPin;

    /**
     * Receives the change-master-PIN outcome: 0 for a SUCCESS ACK, 1 for any other ACK status, and
     * 2 when updateMasterPin rejects the request before sending.
     */
    private IntEventListener masterPinCallback;
    /**
     * Called with status 0 by both unassociate response versions, after the key lists and
     * broadcasts have been updated.
     */
    private IntStatusListener unassociateCallback;

    /**
     * codeList holds the last code list reply that was not a gateway code request. pendingCode is
     * the code last sent, which the ordinary SET_CODE ACK adds to or removes from codeList.
     */
    private GetCodesReplyCmd codeList;
    private SweCode pendingCode;

    /**
     * Raised by updateDeviceConfig for a normal key that needs a lock hash on a protocol above 23.
     * The CREATE_DEVICE_CONFIG ACK then sends the default lock hash, and the SET_CODE ACK after it
     * clears the flag and sends the finished broadcasts.
     */
    private boolean mSendDefaultLockHash = false;

    /**
     * Bought keys not yet enabled. It is loaded from the key list, raised by a successful
     * SET_BOUGHT_KEYS ACK, lowered by each new pending association, and replaced by the value in
     * unassociate responses. countKeys uses it for the not-enabled and not-bought totals.
     */
    private int mNotEnabledKeys = 0;
    /**
     * True only between the key list reply and its updateMasterPin call. It lets that call pass
     * the state guard while subState is still RETRIEVING_KEYS.
     */
    private boolean mCheckingZeroMasterPin = false;
    /**
     * Set by sendCode and sendCodeBytes from the code type. The ordinary SET_CODE ACK uses it to
     * choose between removing pendingCode from codeList and adding it.
     */
    private boolean mDeletingCode = false;
    /**
     * While true, the next GET_CODES_REPLY_CMD goes to mGwCodeList and handleGwCodes instead of
     * replacing codeList. The reply handler clears it.
     */
    private boolean mRetrievingGwCodesForSettingMasterPin = false;
    private GetCodesReplyCmd mGwCodeList = null;
    /**
     * These three flags mark which gateway code write is in flight. Each lets createCode run
     * outside IDLE, and the SET_CODE ACK clears whichever is set after storing mFullGwCode in the
     * database.
     */
    private boolean mCreatingInitialGwCode = false;
    private boolean mUpdatingInitialGwCode = false;
    private boolean mAddingInitialGwCodeForKey = false;
    /**
     * Ten-character code string built by setManualCode. storeCode turns it into the hex stored for
     * the detector.
     */
    private String mFullGwCode = null;
    /**
     * True while gateway codes are being deleted one SET_CODE per ACK through mListDeleteCodes. It
     * also lets deleteCode pass its guard outside IDLE.
     */
    private boolean mDeletingCodesAfterKeyDelete = false;
    /**
     * mGwIdList holds gateway key holder ids, and only its first entry is read: for code requests,
     * code deletions and to recognise a removed gateway. mListDeleteCodes is the queue of gateway
     * codes still to delete, consumed from the front.
     */
    private List<Long> mGwIdList = new ArrayList<>();
    private List<SweCode> mListDeleteCodes = new ArrayList<>();
    /**
     * Gateway codes as sorted by handleGwCodes. mGwCode is the code named after this app's own
     * formatted key holder id; mOtherAdminGwCode is the last code with any other name.
     * setManualCode also replaces mGwCode.
     */
    private SweCode mGwCode = null;
    private SweCode mOtherAdminGwCode = null;
    /**
     * Device id sent with the last code command. The SET_CODE ACK stores the gateway code under
     * it.
     */
    private long mCodeDeviceId = -1;

    /**
     * When set, the SET_CODE ACK stores mNonSetBytes instead of mFullGwCode and then goes IDLE.
     */
    private boolean mStoreesCode = false;
    private String mNonSetBytes = null;

    /**
     * Key lists from the last key list reply, split by status. retrieveKeys clears all three
     * before each request so replies do not pile up. Unassociate responses, device config ACKs and
     * new pending associations edit them in place.
     */
    private List<DoorKey> pendingKeys = new ArrayList<>();
    private List<DoorKey> pendingKeysNoPin = new ArrayList<>();
    private List<DoorKey> enabledKeys = new ArrayList<>();

    /**
     * Passes 60000 to the base class together with the authenticator and the lock context that
     * every command below is sent to.
     */
    public DoorLockProcedure(AuthenticationManager2 authenticator, SweDevice centralLockContext) {
        super(TAG, authenticator, centralLockContext, 60000);
    }

    @Override
    public void start(Procedure.Listener listener) {
        // If the lock is not yet authenticated, authentication starts. If it already is, the state
        // jumps to AUTHENTICATED. Any other reported value leaves state at its initial
        // AUTHENTICATING.
        super.start(listener);

        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED) {
            setState(State.AUTHENTICATED);
        }
    }

    @Override
    public void stop(SessionResult result) {
        // Whatever result is passed in, the stored result becomes STOPPED once the base class has
        // stopped, and disconnect hands that stored result to the authenticator.
        super.stop(result);

        this.result = SessionResult.STOPPED;
        disconnect();
    }

    @Override
    public void onStart2() {
        stop(SessionResult.STOPPED);
    }

    @Override
    public void onFinish() {
    }

    @Override
    protected boolean canSendInOut() {
        return false;
    }

    @Override
    public void continueProcedure() {
        // Starts the post-login sequence: config parameter mask, then config read, then the key
        // list. Below protocol 4 it goes straight to the key list.
        retrieveConfigParams();
    }

    @Override
    public void finishAfterTimeout() {
        disconnect();
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState authState) {
        // A successful login stops the procedure timer before moving on. A failed one ends the
        // procedure: with the stored result if this session was disconnecting on purpose,
        // otherwise with FAILURE.
        switch (authState) {
            case AUTHENTICATED:
                stopProcedureTimer();
                setState(State.AUTHENTICATED);
                break;
            case NOT_AUTHENTICATED:
                if (state == State.DISCONNECTING) {
                    finishProcedure(result);
                } else {
                    finishProcedure(SessionResult.FAILURE);
                }
                break;
        }
    }

    /**
     * Builds a ten-character gateway code from zero padding plus the hashed part and writes it for
     * the key's holder. With a six-character hashed part, the zero array has four bytes and its
     * hex form is cut to four characters, giving 4 + 6 = 10. A hashed part longer than ten
     * characters makes the array size negative, so the allocation throws.
     */
    public void setManualCode(DoorKey key, long deviceId, String newCodeHexHashedPart, SweCode existingCode) {
        // Zero bytes pad the manual part up to ten characters
        byte[] nonSetBytes = new byte[10 - newCodeHexHashedPart.length()];
        Logger2.logDebug(TAG, "FALSE: GATEWAY_SUPPORTS_MULTIPLE_CODES, set non-set bytes to zeros");
        String nonSetBytesInHex = LockUtils2.toHex(nonSetBytes).substring(0, 10 - newCodeHexHashedPart.length());
        String fullCodeHex = nonSetBytesInHex + newCodeHexHashedPart;

        Logger2.logDebug(TAG, "Generated random part: " + nonSetBytesInHex);

        String code = DeviceIdFormatter.formatDeviceId(key.getKeyHolderId());
        // Index and group both default to 4 for a new code. When an existing code is given they
        // are copied from it, so the write replaces that code.
        int id = 4;
        int group = 4;

        if (existingCode != null) {
            id = existingCode.getIndex();
            group = existingCode.getGroup();
        }

        // The device name is the formatted key holder id. handleGwCodes later compares names in
        // the same format to tell this admin's code from other admins' codes.
        SweCode newGwCode = new SweCode();
        newGwCode.setDeviceName(code);
        newGwCode.setIndex(id);
        newGwCode.setGroup(group);
        newGwCode.setCodeType(CodeType.CODE_TYPE_HASH);

        this.mGwCode = newGwCode;
        mFullGwCode = fullCodeHex;

        // Exactly one of the create and update flags is raised. It lets createCode pass while not
        // IDLE, and it tells the SET_CODE ACK which path has finished.
        if (existingCode == null) {
            mCreatingInitialGwCode = true;
        } else {
            mUpdatingInitialGwCode = true;
        }

        mNonSetBytes = nonSetBytesInHex;
        // this.deviceId records the key holder id. The createCode call below receives the deviceId
        // parameter, which shadows the field, so that is the device the code command targets.
        this.deviceId = key.getKeyHolderId();

        createCode(newGwCode, deviceId, fullCodeHex, KeyType.GW_KEY);
    }

    private enum State {
        AUTHENTICATING,
        AUTHENTICATED,
        ENTER_MASTER_PIN,
        AUTHENTICATED_WITH_PIN,
        DISCONNECTING,
    }

    /**
     * Most public requests are accepted only in IDLE, so each command chain has to end by setting
     * IDLE again before the next request can start.
     */
    private enum SubState {
        IDLE,
        RETRIEVING_CONFIG_PARAMS,
        SETTING_BOUGHT_KEYS,
        SETTING_PREPARE_KEY,
        RETRIEVING_KEYS,
        CREATE_PENDING_ASSOCIATION,
        CHANGING_MASTER_PIN,
        UNASSOCIATING,
        CREATE_DEVICE_CONFIG,
        MODE_CHANGE,
        CLEAR_FLASH,
        BATT_INFO,
        WRITING_CONFIG_PARAMS,
        NOTIFICATION_CONFIG,
        GET_STATISTICS,
        SET_DETECTOR_SIDE,
        SET_CHANGE_BATTERY,
        RETREIVING_CODES,
        SETTING_CODE,
    }

    /**
     * Null until a code list reply has arrived outside the gateway code flow.
     */
    public GetCodesReplyCmd getCodeList() {
        return codeList;
    }

    public boolean hasGwCode() {
        return mGwCode != null;
    }

    public boolean hasOtherGwCode() {
        return mOtherAdminGwCode != null;
    }

    public SweCode getGwCode() {
        return mGwCode;
    }

    /**
     * Null until processGwKeys has requested gateway codes and the reply has arrived.
     */
    public GetCodesReplyCmd getGwCodeList() {
        return mGwCodeList;
    }

    /**
     * Writes a LockHash token-hash code with index and group 9 for device id -2 through the
     * byte-array command. Nothing is sent at protocol 23 or lower, and then subState is not
     * changed. updateDeviceConfig raises mSendDefaultLockHash only above protocol 23, which
     * matches this check.
     */
    public void sendDefaultLockHash() {
        SweCode code = new SweCode();
        code.setDeviceName("LockHash");
        code.setIndex(9);
        code.setGroup(9);
        code.setCodeType(CodeType.CODE_TYPE_TOKEN_HASH);

        byte[] codeData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        if (lockContext.getProtocolVersion() > 23) {
            sendCodeBytes(code, CodeType.CODE_TYPE_TOKEN_HASH, -2, codeData, KeyType.NORMAL_KEY);
        }
    }

    /**
     * Every state or sub-state change re-reports the service status through notifyStatus, so
     * listeners see each step of a chain.
     */
    private void setState(State state) {
        this.state = state;
        notifyStatus();
    }

    private void setSubState(SubState subState) {
        this.subState = subState;
        notifyStatus();
    }

    /**
     * Reports STARTING until the PIN step is done, then IDLE or BUSY depending on the sub-state,
     * and STOPPING while disconnecting. For example, AUTHENTICATED_WITH_PIN with RETRIEVING_KEYS
     * reports BUSY.
     */
    private void notifyStatus() {
        switch (state) {
            case AUTHENTICATING:
            case AUTHENTICATED:
            case ENTER_MASTER_PIN:
                updateStatus(ServiceState.STARTING);
                break;
            case AUTHENTICATED_WITH_PIN:
                if (subState == SubState.IDLE) {
                    updateStatus(ServiceState.IDLE);
                } else {
                    updateStatus(ServiceState.BUSY);
                }
                break;
            case DISCONNECTING:
                updateStatus(ServiceState.STOPPING);
                break;
        }
    }

    private void restartAuthentication() {
        // State is set before authentication starts, so listeners see STARTING before any
        // authentication callback can arrive.
        setState(State.AUTHENTICATING);
        authenticator.startAuthentication(lockContext, false);
    }

    private void disconnect() {
        // DISCONNECTING is set before the authenticator disconnects. The NOT_AUTHENTICATED
        // callback that follows therefore finishes with the stored result rather than FAILURE.
        setState(State.DISCONNECTING);
        authenticator.disconnect(lockContext, result);
    }

    @Override
    public boolean handleResponse(final CmdResponse response) {
        EventBroadcaster br = EventBroadcaster.getInstance();
        Logger2.logDebug(TAG, "Received data: " + response.getResponse().name());
        switch (response.getResponse()) {
            // Statistics layout depends on protocol. Below 13 there are only unlocks and stucks;
            // 13 to 22 add hardware and software restarts; 23 and up add incomplete startups. The
            // cast must match the response class for that protocol, and each long counter is
            // narrowed to int for the broadcast.
            case GET_STATISTICS_RSP:
                setSubState(SubState.IDLE);
                BroadcastIntent bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATISTICS_UPDATE");
                if (lockContext.getProtocolVersion() < 13) {
                    GetStatisticsBasicResponse resp = (GetStatisticsBasicResponse) response;
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_UNLOCKS", (int) resp.getNoUnlocks());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_STUCKS", (int) resp.getNoStucks());
                } else if (lockContext.getProtocolVersion() < 23) {
                    GetStatisticsResponse resp = (GetStatisticsResponse) response;
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_UNLOCKS", (int) resp.getNoUnlocks());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_STUCKS", (int) resp.getNoStucks());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_RESTARTS", (int) resp.getRestarts());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_SWRESTARTS", (int) resp.getSwRestarts());
                } else {
                    GetStatisticsV23Response resp = (GetStatisticsV23Response) response;
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_UNLOCKS", (int) resp.getNoUnlocks());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_STUCKS", (int) resp.getNoStucks());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_RESTARTS", (int) resp.getRestarts());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_SWRESTARTS", (int) resp.getSwRestarts());
                    bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_NUM_INC_STARTUPS", (int) resp.getNumIncompleteStartups());
                }
                br.sendMessage(bi);
                break;
            case MASTER_PIN_REQ_CMD:
                // ENTER_MASTER_PIN is the only state in which accepts forwards a PIN. The request
                // is acknowledged and the app is told to prompt for the PIN.
                setState(State.ENTER_MASTER_PIN);
                sendAck(ResponseCode.SUCCESS, PacketType.MASTER_PIN_REQ_CMD);
                br = EventBroadcaster.getInstance();
                br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.MASTER_PIN_REQUESTED");
                break;
            case DISCONNECT_REQ_CMD:
                disconnect();
                break;
            case GET_IDENTIFICATION_CMD:
                break;
            case DET_TYPE_NAME_CMD:
                // Detector info completes login on this path. Below protocol 8 it carries name and
                // door type only. Later protocols also carry detector side, key features and the
                // initialized flag.
                if (lockContext.getProtocolVersion() < 8) {
                    DetectorNameCmd cmd = (DetectorNameCmd) response;
                    // A non-empty name always replaces the device name. An empty name is stored
                    // only when the local name is also empty, because equalsIgnoreCase then
                    // matches.
                    if (!cmd.getName().equalsIgnoreCase("") || cmd.getName().equalsIgnoreCase(lockContext.getLocalName())) {
                        lockContext.setDeviceName(cmd.getName());
                    }
                    lockContext.setDoorType(cmd.getDetectorType());
                } else {
                    DetectorInfoCmd cmd = (DetectorInfoCmd) response;
                    if (!cmd.getName().equalsIgnoreCase("") || cmd.getName().equalsIgnoreCase(lockContext.getLocalName())) {
                        lockContext.setDeviceName(cmd.getName());
                    }
                    lockContext.setDoorType(cmd.getDetectorType());
                    lockContext.setDetectorSide(cmd.getKeyType());
                    lockContext.setKeyFeatures(cmd.getAccessLevel());
                    Logger2.logDebug(TAG, "TEST123 GOT IS INITIALIZED: " + cmd.isEnabled());
                    lockContext.setInitialized(cmd.isEnabled());
                    Logger2.logDebug(TAG, "DET_TYPE_NAME_CMD features: " + lockContext.getKeyFeatures());
                }
                Logger2.logDebug(TAG, "TEST123 Saving device to DB: " + lockContext);

                // The detector is saved before AUTH_SUCCESS is broadcast, and the session is
                // marked AUTHENTICATED_WITH_PIN in between.
                DatabaseHelper.getInstance().updateDetector(lockContext);
                setSubState(SubState.IDLE);

                Logger2.logDebug(TAG, String.format("PROTOCOL_VERSION SUPPORTED %d", lockContext.getProtocolVersion()));
                setState(State.AUTHENTICATED_WITH_PIN);
                br = EventBroadcaster.getInstance();
                br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AUTH_SUCCESS");
                // Protocol 9 and up ask for battery info first, and its reply then starts the
                // notification step. Older locks go straight to requestAuthentication under
                // NOTIFICATION_CONFIG.
                if (lockContext.getProtocolVersion() >= 9) {
                    Logger2.logError(TAG, "Get Bat info ");
                    requestBattInfoDate(lockContext.getDeviceId());
                } else {
                    setSubState(SubState.NOTIFICATION_CONFIG);
                    requestAuthentication();
                }
                break;
            case GET_BATT_INFO_REPLY_CMD:
            case GET_BATT_INFO_RSP:
                // Both battery reply types are read as BatteryInfoReplyCmd. Only a SUCCESS status
                // updates the stored battery level and change date and broadcasts the level. Any
                // status still moves on to the notification step.
                BatteryInfoReplyCmd cmds = (BatteryInfoReplyCmd) response;
                switch (cmds.getLockStatus()) {
                    case SUCCESS:
                        int batInfo = LockUtils2.batteryPercent(cmds.getBatteryState());

                        // The battery change date is narrowed to int before it is stored on the
                        // lock context.
                        lockContext.setBattChangeDate((int) cmds.getBatteryValue());
                        Logger2.logDebug(TAG, String.format("BATT change date %d", cmds.getBatteryValue()));

                        lockContext.setBattInfo(batInfo);
                        DatabaseHelper.getInstance().updateDetector(lockContext);
                        Logger2.logDebug(TAG, String.format("Device ID get bat info %d", lockContext.getBattInfo()));

                        br = EventBroadcaster.getInstance();
                        bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SWE_LOCK_SYSTEM_BATT_INFO");
                        bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.BATT_INFO", lockContext.getBattInfo());
                        br.sendMessage(bi);

                        break;
                }
                Logger2.logError(TAG, "Get Notif");
                setSubState(SubState.NOTIFICATION_CONFIG);
                requestAuthentication();
                break;
            case ACK_RSP:
                // ACKs are routed by the request type they answer. Each branch below handles one
                // command family.
                final AckResponse resp = (AckResponse) response;
                if (resp.getRequestType() == PacketType.SET_CHANGE_BATTERY) {
                    setSubState(SubState.IDLE);
                } else if (resp.getRequestType().equals(PacketType.CHANGE_MODE_CMD)) {
                    setSubState(SubState.IDLE);
                    Logger2.logError(TAG, "CHANGE MODE ACK");
                    if (resp.getStatus() == ResponseCode.AUTHENTICATION_FAILED) {
                        Logger2.logDebug(TAG, "Received AUTH FAILED!");
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_ALLOWED");
                    } else if (resp.getStatus() == ResponseCode.PARAM_NOT_SUPPORTED) {
                        Logger2.logDebug(TAG, "Received PARAM_NOT_SUPPORTED!");
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_SUPPORTED");
                    } else if (resp.getStatus() == ResponseCode.SUCCESS) {
                        Logger2.logDebug(TAG, "Received SUCCESS!");
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_ENABLED");
                    } else {
                        Logger2.logDebug(TAG, "Received ANOTHER ERROR! " + resp.getStatus());
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_ALLOWED");
                    }
                } else if (resp.getRequestType() == PacketType.MASTER_PIN_REQ_REPLY_CMD) {
                    // SUCCESS completes login; protocol 2 then asks for battery info and others
                    // start the notification step. WRONG_PIN leaves state at ENTER_MASTER_PIN so
                    // accepts can take another PIN. Any other status fails the procedure.
                    if (resp.getStatus() == ResponseCode.SUCCESS) {
                        setState(State.AUTHENTICATED_WITH_PIN);
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.WRONG_MASTER_PIN");
                        if (lockContext.getProtocolVersion() == 2) {
                            requestBattInfoDate(lockContext.getDeviceId());
                        } else {
                            setSubState(SubState.NOTIFICATION_CONFIG);
                            requestAuthentication();
                        }
                    } else if (resp.getStatus() == ResponseCode.WRONG_PIN) {
                        mIsUsingDefaultMasterPin = false;
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.MASTER_PIN_SUCCESS");

                    } else {
                        mIsUsingDefaultMasterPin = false;
                        finishProcedure(SessionResult.FAILURE);
                    }
                } else if (resp.getRequestType() == PacketType.CREATE_PENDING_ASSOCIATION_CMD) {
                    // For a refused pending association, the finished broadcast carries 1 to 4 for
                    // the four capacity errors. Any other status is broadcast without a result
                    // extra.
                    setSubState(SubState.IDLE);
                    br = EventBroadcaster.getInstance();
                    bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.CREATE_PENDING_ASSOCIATION_FINISHED");
                    if (resp.getStatus() == ResponseCode.MAX_KEY_FOBS_PENDING) {
                        bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 1);
                    } else if (resp.getStatus() == ResponseCode.MAX_PENDING_KEYS) {
                        bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 2);
                    } else if (resp.getStatus() == ResponseCode.MAX_ADMINS) {
                        bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 3);
                    } else if (resp.getStatus() == ResponseCode.NO_AVAILABLE_KEYS) {
                        bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 4);
                    }
                    br.sendMessage(bi);
                } else if (resp.getRequestType() == PacketType.CREATE_DEVICE_CONFIG_CMD) {
                    // The door type is kept unless NO_DOOR was requested. Cached copies of the
                    // key, matched on holder id and key type in pendingKeys and enabledKeys, get
                    // the new name and features; pendingKeysNoPin is not touched.
                    if (doorType != DoorType.NO_DOOR) {
                        lockContext.setDoorType(doorType);
                    }

                    for (DoorKey key : pendingKeys) {
                        if (key.getKeyHolderId() == deviceId && key.getKeyType() == keyType) {
                            key.setKeyHolderName(friendlyName);
                            key.setKeyFeatures(keyFeatures);
                        }
                    }
                    for (DoorKey key : enabledKeys) {
                        if (key.getKeyHolderId() == deviceId && key.getKeyType() == keyType) {
                            key.setKeyHolderName(friendlyName);
                            key.setKeyFeatures(keyFeatures);
                        }
                    }

                    // With a lock hash pending, the chain continues with a SET_CODE, and that ACK
                    // sends the finished broadcasts. subState stays busy until then.
                    if (mSendDefaultLockHash) {
                        Logger2.logDebug(TAG, "Updated key had lockhash, SEND DEFAULT LOCK HASH CODE");
                        sendDefaultLockHash();
                    } else {
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_DET_CONFIG_UPDATE_DEVICE_FINISHED");
                        setSubState(SubState.IDLE);
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");
                    }
                } else if (resp.getRequestType() == PacketType.CREATE_CLEAR_FLASH_CMD) {
                    setSubState(SubState.IDLE);
                } else if (resp.getRequestType() == PacketType.SET_CODE_CMD) {
                    // The SET_CODE ACK is handled in priority order: the default lock hash write,
                    // a gateway code write, a gateway code deletion chain, and finally an ordinary
                    // code change that updates codeList.
                    if (mSendDefaultLockHash) {
                        Logger2.logDebug(TAG, "DEFAULT lock hash code set, broadcast det config updated!");
                        mSendDefaultLockHash = false;
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_DET_CONFIG_UPDATE_DEVICE_FINISHED");
                        setSubState(SubState.IDLE);
                        br = EventBroadcaster.getInstance();
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");
                    } else if (mCreatingInitialGwCode || mAddingInitialGwCodeForKey || mStoreesCode || mUpdatingInitialGwCode) {

                        // Gateway writes store to the database before going IDLE. mStoreesCode
                        // stores only the generated padding; the other paths store the full
                        // ten-character code.
                        if (mStoreesCode) {
                            Logger2.logDebug(TAG, "Storing generated manual code part: " + mNonSetBytes);
                            storeCode(mNonSetBytes, mCodeDeviceId);

                            setSubState(SubState.IDLE);

                        } else {
                            storeCode(mFullGwCode, mCodeDeviceId);

                            Logger2.logDebug(TAG, "CODE SET FOR GATEWAY");

                            if (mCreatingInitialGwCode) {
                                mCreatingInitialGwCode = false;

                                Logger2.logDebug(TAG, "Was creating initial GW code, go to IDLE");
                                setSubState(SubState.IDLE);
                            } else if (mAddingInitialGwCodeForKey) {
                                mAddingInitialGwCodeForKey = false;

                                Logger2.logDebug(TAG, "Added GW code for KEY");

                                // After a key's gateway code is added, any codes queued in
                                // mListDeleteCodes are deleted next, one per ACK, against the
                                // first gateway id.
                                if (mListDeleteCodes.isEmpty()) {
                                    Logger2.logDebug(TAG, "No codes to remove, GO TO IDLE");
                                    setSubState(SubState.IDLE);
                                } else {
                                    Logger2.logDebug(TAG, "Found codes to remove, start deleting!");
                                    mDeletingCodesAfterKeyDelete = true;
                                    deleteCode(mListDeleteCodes.get(0), mGwIdList.get(0), KeyType.GW_KEY);
                                }
                            } else if (mUpdatingInitialGwCode) {
                                mUpdatingInitialGwCode = false;
                                Logger2.logDebug(TAG, "Was updating GW code, go to IDLE");
                                setSubState(SubState.IDLE);
                            }
                        }
                    } else if (mDeletingCodesAfterKeyDelete) {
                        Logger2.logDebug(TAG, "Deleted GW code");
                        if (mListDeleteCodes.size() <= 1) {
                            Logger2.logDebug(TAG, "No more GW codes to delete, go to IDLE");
                            mDeletingCodesAfterKeyDelete = false;
                            mListDeleteCodes.clear();

                            Logger2.logDebug(TAG, "Also remove dx gw door code in DB");
                            DatabaseHelper.getInstance().updateDetectorGwCode(lockContext, null);
                            setSubState(SubState.IDLE);
                        } else {
                            mListDeleteCodes.remove(0);
                            Logger2.logDebug(TAG, "Deleting next GW code: " + mListDeleteCodes.get(0));
                            deleteCode(mListDeleteCodes.get(0), mGwIdList.get(0), KeyType.GW_KEY);
                        }
                    } else {
                        // Update code list
                        if (mDeletingCode) {
                            int i = 0;
                            int indexToRemove = -1;
                            for (SweCode iSweCode : codeList.getCodes()) {
                                if (iSweCode.getDeviceName().equals(pendingCode.getDeviceName()) && iSweCode.getIndex() == pendingCode.getIndex()) {
                                    indexToRemove = i;
                                    break;
                                }
                                i++;
                            }

                            if (indexToRemove >= 0) {
                                codeList.getCodes().remove(indexToRemove);
                                codeList.consumeCode();
                            }
                        } else {
                            codeList.getCodes().add(pendingCode);
                            codeList.releaseCode();

                            br.sendAction("com.dalvora.sweblelocksystem.ACTION_CODE_CREATED");
                        }

                        br.sendAction("com.dalvora.sweblelocksystem.action_code_list_updated");
                        setSubState(SubState.IDLE);
                    }
                } else if (resp.getRequestType() == PacketType.GET_KEY_INFORMATION_OVERVIEW_RSP
                        || resp.getRequestType() == PacketType.GET_KEY_INFORMATION_RSP) {
                    // An ACK that answers a key information reply ends the procedure with FAILURE.
                    finishProcedure(SessionResult.FAILURE);
                } else if (resp.getRequestType() == PacketType.SET_BOUGHT_KEYS_CMD) {
                    // The bought-keys result extra is 8 for SUCCESS and REPEAT, 10 for
                    // INC_PREPARE, 11 for NO_AVAILABLE_KEYS and 9 otherwise. Only SUCCESS raises
                    // the not-enabled count and, while the default master PIN is in use, asks for
                    // a PIN change.
                    DatabaseHelper.getInstance().updateDetector(lockContext);
                    BroadcastIntent intent;

                    br = EventBroadcaster.getInstance();
                    intent = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SET_BOUGHT_KEY_FINISHED");

                    setSubState(SubState.IDLE);

                    if (resp.getStatus() == ResponseCode.SUCCESS) {
                        mNotEnabledKeys++;
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");
                        intent.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SET_BOUGHT_KEY_RESULT", 8);
                        if (mIsUsingDefaultMasterPin) {
                            br = EventBroadcaster.getInstance();
                            br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.CHANGE_MASTER_PIN_REQUESTED");
                        }
                    } else if (resp.getStatus() == ResponseCode.REPEAT) {
                        intent.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SET_BOUGHT_KEY_RESULT", 8);
                    } else if (resp.getStatus() == ResponseCode.INC_PREPARE) {
                        intent.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SET_BOUGHT_KEY_RESULT", 10);
                    } else if (resp.getStatus() == ResponseCode.NO_AVAILABLE_KEYS) {
                        intent.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SET_BOUGHT_KEY_RESULT", 11);
                    } else {
                        intent.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SET_BOUGHT_KEY_RESULT", 9);
                    }
                    br.sendMessage(intent);
                } else if (resp.getRequestType() == PacketType.CHANGE_MASTER_PIN_CMD) {
                    // The default-PIN flag is cleared before the sub-state check, so even a
                    // mismatched ACK clears it. On a match, the callback gets 0 or 1, and the
                    // gateway keys are scanned for codes whatever the status.
                    mIsUsingDefaultMasterPin = false;
                    if (subState != SubState.CHANGING_MASTER_PIN) {
                        Logger2.logError(TAG, String.format("Received AckRsp on ChangeMasterPinCmd in wrong state: %s, sub state: %s", state.toString(), subState.toString()));
                        return false;
                    }

                    if (resp.getStatus() == ResponseCode.SUCCESS) {
                        if (masterPinCallback != null) {
                            masterPinCallback.onEvent(0);
                        }
                    } else {
                        if (masterPinCallback != null) {
                            masterPinCallback.onEvent(1);
                        }
                    }
                    processGwKeys();
                } else if (resp.getRequestType() == PacketType.WRITE_CONFIG_PARAMS_CMD) {
                    // The config write ACK returns to IDLE whatever its status. writeConfigParams
                    // has already merged the values into the cached parameters.
                    if (subState != SubState.WRITING_CONFIG_PARAMS) {
                        Logger2.logError(TAG, String.format("Received AckRsp on WriteConfigParamsCmd in wrong state: %s, sub state: %s", state.toString(), subState.toString()));
                        return false;
                    }

                    setSubState(SubState.IDLE);
                } else if (resp.getRequestType() == PacketType.GET_ALL_KEYS_CMD) {

                } else if (resp.getRequestType() == PacketType.CHANGE_MODE_CMD) {
                    setSubState(SubState.IDLE);
                } else if (resp.getRequestType() == PacketType.PREPARE_KEY_CMD) {
                    // A successful prepare-key ACK keeps SETTING_PREPARE_KEY until
                    // PREPARE_KEY_REPLY_CMD arrives. A failure ends the request here, with result
                    // 6 only for NO_AVAILABLE_KEYS.
                    if (resp.getStatus() != ResponseCode.SUCCESS) {
                        setSubState(SubState.IDLE);
                        br = EventBroadcaster.getInstance();
                        bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PREPARE_KEY_FINISHED");
                        if (resp.getStatus() == ResponseCode.NO_AVAILABLE_KEYS) {
                            bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PREPARE_KEY_RESULT", 6);
                        }
                        br.sendMessage(bi);
                    }
                }
                break;
            case PREPARE_KEY_REPLY_CMD:
                Logger2.logError(TAG, "Prepare key reply cmd");
                // The reply is acknowledged first. Then result 5 is broadcast with the slot as key
                // id, plus the key and code strings from the reply.
                PrepareKeyReplyCmd prepareKeyReplyCmd = (PrepareKeyReplyCmd) response;
                sendAck(ResponseCode.SUCCESS, PacketType.PREPARE_KEY_REPLY_CMD);

                setSubState(SubState.IDLE);
                br = EventBroadcaster.getInstance();
                bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PREPARE_KEY_FINISHED");
                bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PREPARE_KEY_RESULT", 5);
                bi.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_KEY_ID", prepareKeyReplyCmd.getSlot());
                bi.addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN", prepareKeyReplyCmd.getKey());
                bi.addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN_HASH", prepareKeyReplyCmd.getCode());
                br.sendMessage(bi);
                break;
            case UNASSOCIATE_RSP_V5: {
                // Version 5 matches keys by holder id only. Lists are searched in the order
                // pending, pending without PIN, enabled; a later list is searched only if no
                // earlier one matched. Within a list, every matching key is removed and the last
                // one is kept as keyToRemove.
                if (subState != SubState.UNASSOCIATING) {
                    Logger2.logError(TAG, String.format("Received UnassociateRsp in wrong state: %s, sub state: %s", state.toString(), subState.toString()));
                    return false;
                }

                UnassociateRspV5 unassociateRspV5 = (UnassociateRspV5) response;
                setSubState(SubState.IDLE);
                boolean found = false;
                DoorKey keyToRemove = null;

                // KEYS PENDING
                for (Iterator<DoorKey> iter = pendingKeys.iterator(); iter.hasNext(); ) {
                    final DoorKey key = iter.next();
                    if (key.getKeyHolderId() == unassociateRspV5.getSerial()) {
                        iter.remove();
                        keyToRemove = key;
                        found = true;
                    }
                }
                // KEYS PENDING NO PIN
                if (!found) {
                    for (Iterator<DoorKey> iter = pendingKeysNoPin.iterator(); iter.hasNext(); ) {
                        final DoorKey key = iter.next();
                        if (key.getKeyHolderId() == unassociateRspV5.getSerial()) {
                            iter.remove();
                            keyToRemove = key;
                            found = true;
                        }
                    }
                }
                // KEYS ENABLED
                if (!found) {
                    for (Iterator<DoorKey> iter = enabledKeys.iterator(); iter.hasNext(); ) {
                        final DoorKey key = iter.next();
                        if (key.getKeyHolderId() == unassociateRspV5.getSerial()) {
                            iter.remove();
                            keyToRemove = key;
                        }
                    }
                }

                // The lock's reported count replaces the local not-enabled count.
                mNotEnabledKeys = unassociateRspV5.getLockId();

                br = EventBroadcaster.getInstance();
                bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");
                bi.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_KEY_LIST_UPDATED_REASON", 100);
                bi.addLong("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_KEY_LIST_UPDATED_REASON_KEY_HOLDER_ID", unassociateRspV5.getSerial());
                br.sendMessage(bi);

                if (unassociateCallback != null) {
                    unassociateCallback.onStatus(0);
                }

                // Removing the first known gateway queues all of mGwCodeList for deletion.
                // Otherwise, removing an admin queues only the gateway codes named after that
                // admin's formatted id. Both run through the SET_CODE ACK chain.
                if (!mGwIdList.isEmpty() && unassociateRspV5.getSerial() == mGwIdList.get(0)) {
                    Logger2.logDebug(TAG, "Removing Gateway, will remove codes also");

                    if (mGwCodeList != null) {
                        mListDeleteCodes = mGwCodeList.getCodes();

                        if (mListDeleteCodes.size() <= 0) {
                            Logger2.logDebug(TAG, "Found no GW code for gw, going to IDLE");

                            setSubState(SubState.IDLE);
                        } else {
                            mDeletingCodesAfterKeyDelete = true;
                            deleteCode(mListDeleteCodes.get(0), mGwIdList.get(0), KeyType.GW_KEY);
                        }
                    } else {
                        setSubState(SubState.IDLE);
                    }
                } else if (keyToRemove != null && keyToRemove.getKeyType() != null && keyToRemove.getKeyType() == KeyType.ADMIN_KEY) {
                    // A removed admin also loses that admin's gateway code
                    if (mGwCodeList != null) {
                        Logger2.logDebug(TAG, "Removing ADMIN key and have GW codes, will remove that admins GW code also");
                        mListDeleteCodes.clear();

                        for (SweCode sweCode : mGwCodeList.getCodes()) {
                            if (sweCode.getDeviceName().equals(DeviceIdFormatter.formatDeviceId(keyToRemove.getKeyHolderId()))) {
                                mListDeleteCodes.add(sweCode);
                            }
                        }

                        if (mListDeleteCodes.size() <= 0) {
                            Logger2.logDebug(TAG, "Found no GW code for admin, going to IDLE");

                            setSubState(SubState.IDLE);
                        } else {
                            mDeletingCodesAfterKeyDelete = true;
                            deleteCode(mListDeleteCodes.get(0), mGwIdList.get(0), KeyType.GW_KEY);
                        }
                    } else {
                        setSubState(SubState.IDLE);
                    }
                }

                // Removing this app's own key returns false after all of the updates above.
                if (unassociateRspV5.getSerial() == lockContext.getKey().getKeyHolderId()) {
                    return false;
                }
                break;
            }
            case UNASSOCIATE_RSP_V23: {
                // Version 23 matches holder id together with the key type carried in the status
                // field. All matches are removed from the two pending lists, but at most one from
                // enabledKeys, because that loop stops once found is set.
                if (subState != SubState.UNASSOCIATING) {
                    Logger2.logError(TAG, String.format("Received UnassociateRsp in wrong state: %s, sub state: %s", state.toString(), subState.toString()));
                    return false;
                }

                UnassociateRspV23 unassociateRspV23 = (UnassociateRspV23) response;
                setSubState(SubState.IDLE);
                boolean found = false;

                // KEYS PENDING
                for (Iterator<DoorKey> iter = pendingKeys.iterator(); iter.hasNext(); ) {
                    final DoorKey key = iter.next();
                    if (key.getKeyHolderId() == unassociateRspV23.getSerial() && key.getKeyType() == unassociateRspV23.getStatus()) {
                        iter.remove();
                        found = true;
                    }
                }
                // KEYS PENDING NO PIN
                if (!found) {
                    for (Iterator<DoorKey> iter = pendingKeysNoPin.iterator(); iter.hasNext(); ) {
                        final DoorKey key = iter.next();
                        if (key.getKeyHolderId() == unassociateRspV23.getSerial() && key.getKeyType() == unassociateRspV23.getStatus()) {
                            iter.remove();
                            found = true;
                        }
                    }
                }
                // KEYS ENABLED
                if (!found) {
                    for (Iterator<DoorKey> iter = enabledKeys.iterator(); iter.hasNext() && !found; ) {
                        final DoorKey key = iter.next();
                        if (key.getKeyHolderId() == unassociateRspV23.getSerial() && key.getKeyType() == unassociateRspV23.getStatus()) {
                            iter.remove();
                            found = true;
                        }
                    }
                }

                mNotEnabledKeys = unassociateRspV23.getLockId();

                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");

                br = EventBroadcaster.getInstance();
                bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");
                bi.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_KEY_LIST_UPDATED_REASON", 100);
                bi.addLong("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_KEY_LIST_UPDATED_REASON_KEY_HOLDER_ID", unassociateRspV23.getSerial());
                br.sendMessage(bi);

                if (unassociateCallback != null) {
                    unassociateCallback.onStatus(0);
                }

                // Unlike the version 5 path, only a removed gateway triggers code deletion here;
                // removing an admin queues none of its gateway codes.
                if (!mGwIdList.isEmpty() && unassociateRspV23.getSerial() == mGwIdList.get(0)) {
                    Logger2.logDebug(TAG, "Removing Gateway, will remove codes also");

                    if (mGwCodeList != null) {
                        mListDeleteCodes = mGwCodeList.getCodes();

                        if (mListDeleteCodes.size() <= 0) {
                            Logger2.logDebug(TAG, "Found no GW code for gw, going to IDLE");

                            setSubState(SubState.IDLE);
                        } else {
                            mDeletingCodesAfterKeyDelete = true;
                            deleteCode(mListDeleteCodes.get(0), mGwIdList.get(0), KeyType.GW_KEY);
                        }
                    } else {
                        setSubState(SubState.IDLE);
                    }
                }

                // When the removed key is this app's own holder id and type, the detector's stored
                // gateway code is cleared and false is returned.
                if (unassociateRspV23.getSerial() == lockContext.getKey().getKeyHolderId() && unassociateRspV23.getStatus() == lockContext.getKey().getKeyType()) {
                    Logger2.logDebug(TAG, "Removing own key, also remove gw door code in DB");
                    DatabaseHelper.getInstance().updateDetectorGwCode(lockContext, null);
                    return false;
                }
                break;
            }
            case GET_CONFIG_PARAMS_MASK_RSP:
                // The mask's four enabled flags feed straight into ReadConfigParamsCmd. subState
                // stays RETRIEVING_CONFIG_PARAMS so the read reply passes the same check.
                if (subState != SubState.RETRIEVING_CONFIG_PARAMS) {
                    Logger2.logError(TAG, String.format("Received GetConfigParamsMaskRsp in wrong state: %s, sub state: %s", state.toString(), subState.toString()));
                    return false;
                }
                GetConfigParamsMaskResponse getConfigParamsMaskResponse = (GetConfigParamsMaskResponse) response;
                sendConfigMask(getConfigParamsMaskResponse.getLockingTimeoutEnabled(),
                        getConfigParamsMaskResponse.getLockingTimeoutDcEnabled(),
                        getConfigParamsMaskResponse.getAutoLockEnabled(),
                        getConfigParamsMaskResponse.getShbDelayedLockingTimeoutEnabled());
                break;
            case READ_CONFIG_PARAMS_RSP:
                if (subState != SubState.RETRIEVING_CONFIG_PARAMS) {
                    Logger2.logError(TAG, String.format("Received ReadConfigParamsRsp in wrong state: %s, sub state: %s", state.toString(), subState.toString()));
                    return false;
                }
                ReadConfigParamsResponse readConfigParamsResponse = (ReadConfigParamsResponse) response;
                // The read parameters are cached on the lock context, and then the key list is
                // requested, which moves subState to RETRIEVING_KEYS.
                lockContext.setConfigParams(readConfigParamsResponse.getConfigParams());
                retrieveKeys();
                break;
            case GET_ALL_KEYS_REPLY_CMD:
                Logger2.logError(TAG, "Get all keys");
                boolean firstAdmin;
                // Below protocol 23, GetAllKeysReplyCmd is used and this app always counts as
                // first admin. From 23, KeyParams is used and firstAdmin becomes false if any
                // enabled admin key belongs to another holder. retrieveKeys cleared the lists, so
                // addAll rebuilds them.
                if (lockContext.getProtocolVersion() < 23) {
                    GetAllKeysReplyCmd cmd = (GetAllKeysReplyCmd) response;
                    mNotEnabledKeys = cmd.getBoughtCount();
                    pendingKeys.addAll(cmd.getPendingKeys());
                    pendingKeysNoPin.addAll(cmd.getPendingNoPinKeys());
                    enabledKeys.addAll(cmd.getEnabledKeys());
                    firstAdmin = true;

                } else {
                    KeyParams cmd = (KeyParams) response;
                    mNotEnabledKeys = cmd.getBoughtKeyCount();
                    pendingKeys.addAll(cmd.getPendingKeys());
                    pendingKeysNoPin.addAll(cmd.getPendingNoPinKeys());
                    enabledKeys.addAll(cmd.getEnabledKeys());
                    Logger2.logDebug(TAG, "Got enabled keys: ");
                    firstAdmin = true;
                    for (DoorKey key : enabledKeys) {
                        Logger2.logDebug(TAG, key + "");
                        // Another admin key means this is not the first admin
                        if (key.getKeyType() == KeyType.ADMIN_KEY && key.getKeyHolderId() != lockContext.getKey().getKeyHolderId()) {
                            firstAdmin = false;
                        }
                    }
                }

                sendAck(ResponseCode.SUCCESS, PacketType.GET_ALL_KEYS_REPLY_CMD);
                // Non-empty holder names are saved to the database for this lock. Empty ones are
                // shown as Device followed by the holder id, for example Device 42, without being
                // saved.
                for (DoorKey k : pendingKeys) {
                    if (!k.getKeyHolderName().equalsIgnoreCase("")) {
                        DatabaseHelper.getInstance().setFriendlyName(lockContext.getDeviceId(), k.getKeyHolderId(), k.getKeyHolderName());
                    } else {
                        k.setKeyHolderName("Device " + k.getKeyHolderId());
                    }
                }
                for (DoorKey k : pendingKeysNoPin) {
                    if (!k.getKeyHolderName().equalsIgnoreCase("")) {
                        DatabaseHelper.getInstance().setFriendlyName(lockContext.getDeviceId(), k.getKeyHolderId(), k.getKeyHolderName());
                    } else {
                        k.setKeyHolderName("Device " + k.getKeyHolderId());
                    }
                }
                for (DoorKey k : enabledKeys) {
                    if (!k.getKeyHolderName().equalsIgnoreCase("")) {
                        DatabaseHelper.getInstance().setFriendlyName(lockContext.getDeviceId(), k.getKeyHolderId(), k.getKeyHolderName());
                    } else {
                        k.setKeyHolderName("Device " + k.getKeyHolderId());
                    }
                }

                // Unsynced bought keys take priority. Otherwise the default master PIN check runs.
                if (lockContext.getNumMobKeysNotSynced() > 0 || lockContext.getNumAdminKeysNotSynced() > 0) {
                    setBoughtKeys();
                } else {
                    Logger2.logDebug(TAG, "IS FIRST ADMIN AND GOT ALL KEYS, WILL CHECK IF MASTER PIN IS ZEROS, mIsUsingDefaultMasterPin: " + mIsUsingDefaultMasterPin);
                    // Set just before updateMasterPin so its guard accepts the call while subState
                    // is still RETRIEVING_KEYS; updateMasterPin clears it again.
                    mCheckingZeroMasterPin = true;

                    // Changing zeros to zeros only succeeds while the master PIN is still all zeros
                    final boolean broadcastOnSuccess = firstAdmin;
                    updateMasterPin("00000000", "00000000", new IntEventListener() {
                        @Override
                        public void onEvent(int result) {

                            // For the first admin, result 0 marks both the default activation code
                            // and the default PIN and broadcasts this; any other result marks
                            // neither. Other admins only record whether the PIN is still the
                            // default.
                            if (broadcastOnSuccess) {
                                if (result == 0) {
                                    Logger2.logDebug(TAG, "Got success in changing zeros to zeros, will broadcast!");
                                    EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_USING_DEFAULT_MASTER_ACTIVATION_CODE");
                                    lockContext.setUsingDefaultActivationCode(true);
                                    lockContext.setHasDefaultMasterPin(true);
                                } else {
                                    Logger2.logDebug(TAG, "Did not get success in changing zeros, will not broadcast!");
                                    lockContext.setUsingDefaultActivationCode(false);
                                    lockContext.setHasDefaultMasterPin(false);

                                }
                            } else {

                                lockContext.setHasDefaultMasterPin(false);
                                if (result == 0) {
                                    lockContext.setHasDefaultMasterPin(true);
                                }
                            }
                        }
                    });

                    if (mIsUsingDefaultMasterPin) {
                        br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.CHANGE_MASTER_PIN_REQUESTED");
                    }
                }


                // These broadcasts go out on both branches, after the next command has already
                // been sent.
                br = EventBroadcaster.getInstance();
                br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");
                bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
                bi.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
                br.sendMessage(bi);
                break;
            case UNASSOCIATE_RSP:
            case UNASSOCIATE_RSP_V4:
                return super.handleResponse(response);
            case CREATE_PENDING_ASSOCIATION_RSP_V4:
                // A pending key is added with the returned id, role and owner type, and the
                // not-enabled count drops by one.
                CreatePendingAssociationResponseV4 responseV4 = (CreatePendingAssociationResponseV4) response;
                br = EventBroadcaster.getInstance();
                pendingKeys.add(new DoorKey(999, "Device " + responseV4.getDeviceId(), responseV4.getDeviceId(), responseV4.getStatus(), responseV4.getKeyRole(), responseV4.getOwnerType()));
                mNotEnabledKeys--;
                br.sendAction("com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED");

                if (responseV4.getKeyRole() == KeyType.GW_KEY) {
                    // A gateway that needs a code becomes the only entry of mGwIdList, and the app
                    // is asked to set its master PIN. subState stays CREATE_PENDING_ASSOCIATION on
                    // this branch.
                    if (responseV4.getOwnerType().isCodeRequired()) {
                        mGwIdList.clear();
                        mGwIdList.add(responseV4.getDeviceId());

                        responseV4.getHexId();

                        bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SET_MASTER_PIN_FOR_GW");
                        bi.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", responseV4.getDeviceId());
                        br.sendMessage(bi);
                    } else {
                        Logger2.logDebug(TAG, "GW key was created WITHOUT code required. Do nothing!");
                        setSubState(SubState.IDLE);

                        // Fobs and smart home buttons get a finished broadcast without
                        // ASSOCIATION_PIN. Other devices also receive the hex id as that PIN.
                        if (deviceType == DeviceType.FOB || deviceType == DeviceType.SMART_HOME_BTN) {
                            bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.CREATE_PENDING_ASSOCIATION_FINISHED");
                            bi.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", responseV4.getDeviceId());
                            bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 0);
                            br.sendMessage(bi);
                        } else {
                            bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.CREATE_PENDING_ASSOCIATION_FINISHED");
                            bi.addString("com.dalvora.sweblelocksystem.centrallib.extra.ASSOCIATION_PIN", responseV4.getHexId());
                            bi.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", responseV4.getDeviceId());
                            bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 0);
                            br.sendMessage(bi);
                        }
                    }
                } else {
                    // Non-gateway keys finish the same way as a gateway that needs no code.
                    setSubState(SubState.IDLE);
                    if (deviceType == DeviceType.FOB || deviceType == DeviceType.SMART_HOME_BTN) {
                        bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.CREATE_PENDING_ASSOCIATION_FINISHED");
                        bi.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", responseV4.getDeviceId());
                        bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 0);
                        br.sendMessage(bi);
                    } else {
                        bi = br.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.CREATE_PENDING_ASSOCIATION_FINISHED");
                        bi.addString("com.dalvora.sweblelocksystem.centrallib.extra.ASSOCIATION_PIN", responseV4.getHexId());
                        bi.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", responseV4.getDeviceId());
                        bi.addInt("com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT", 0);
                        br.sendMessage(bi);
                    }
                }
                break;
            case CREATE_PENDING_ASSOCIATION_RSP:
            case GET_KEY_INFORMATION_OVERVIEW_RSP:
            case GET_KEY_INFORMATION_RSP:
                return super.handleResponse(response);
            case GET_CODES_REPLY_CMD:
                // The reply goes to codeList and the code list broadcast unless processGwKeys
                // asked for it. In that case it fills mGwCodeList and is split into this admin's
                // code and another admin's code.
                if (!mRetrievingGwCodesForSettingMasterPin) {
                    codeList = (GetCodesReplyCmd) response;
                    br.sendAction("com.dalvora.sweblelocksystem.action_code_list_updated");
                    sendAck(ResponseCode.SUCCESS, PacketType.GET_CODES_REPLY_CMD);
                    setSubState(SubState.IDLE);
                } else {
                    mRetrievingGwCodesForSettingMasterPin = false;
                    mGwCodeList = (GetCodesReplyCmd) response;
                    Logger2.logDebug(TAG, "Got gw codes: " + mGwCodeList.getCodes());
                    sendAck(ResponseCode.SUCCESS, PacketType.GET_CODES_REPLY_CMD);
                    handleGwCodes(mGwCodeList);
                }
                break;
            default:
                return super.handleResponse(response);
        }
        return true;
    }

    @Override
    public void onStart() {
        // A prepare-key request is sent only when idle after login; otherwise the call does
        // nothing.
        if (state == State.AUTHENTICATED_WITH_PIN && subState == SubState.IDLE) {
            sendPrepareKey();
        }
    }

    public boolean createCode(SweCode code, long deviceId, String codeString, KeyType keyType) {
        // Returns false outside AUTHENTICATED_WITH_PIN, when busy without a gateway-code flag set,
        // or when the code has no type. Otherwise it sends the code with its own type and returns
        // true before any ACK.
        if (state != State.AUTHENTICATED_WITH_PIN || (subState != SubState.IDLE && !mCreatingInitialGwCode && !mUpdatingInitialGwCode && !mAddingInitialGwCodeForKey)) {
            return false;
        }

        if (code.getCodeType() == null) {
            Logger2.logDebug(TAG, "Codetype is null");
            return false;
        }

        sendCode(code, code.getCodeType(), deviceId, codeString, keyType);
        return true;
    }

    public boolean deleteCode(SweCode code, long deviceId, KeyType keyType) {
        // Sends the code with CODE_TYPE_DELETE, so sendCode sets mDeletingCode. The ACK then
        // removes the code from codeList, or advances the gateway deletion chain when
        // mDeletingCodesAfterKeyDelete is set, which also lets this pass while not IDLE.
        if (state != State.AUTHENTICATED_WITH_PIN || (subState != SubState.IDLE && !mDeletingCodesAfterKeyDelete)) {
            return false;
        }

        sendCode(code, CodeType.CODE_TYPE_DELETE, deviceId, "123ABC", keyType);
        return true;
    }

    public boolean setDetectorSideChecked(long deviceId, boolean insideDetector) {
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }

        // The side command carries only the inside flag.
        setDetectorSide(deviceId, insideDetector);
        return true;
    }

    public boolean updateDeviceConfig(long deviceId, DoorType doorType, DetectorSide side, String name, KeyFeatures keyFeatures, KeyType keyType) {
        // Features are forced by key type. SHB and gateway keys change the caller's object in
        // place. Keypads get fresh features with only code required. Other types keep the caller's
        // features. A true return means only that the command was sent.
        Logger2.logDebug(TAG, "updateDeviceConfig with friendlyName: " + name);
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }

        // keyType must not be null, because switching on a null enum throws NullPointerException.
        switch (keyType) {
            case SHB_KEY:
                keyFeatures.setAwayMode(true);
                keyFeatures.setShellProtection(true);

                Logger2.logDebug(TAG, "Setting hardcoded keyfeatures for SHB to: " + keyFeatures.toString());
                break;
            case KEYPAD_KEY:
                keyFeatures = new KeyFeatures();
                keyFeatures.setCodeRequired(true);

                Logger2.logDebug(TAG, "Setting hardcoded keyfeatures for KEYPAD to: " + keyFeatures.toString());

                break;
            case GW_KEY:
                keyFeatures.setAwayMode(true);
                keyFeatures.setShellProtection(true);
                keyFeatures.setCodeRequired(false);
                Logger2.logDebug(TAG, "Setting hardcoded keyfeatures for GATEWAY to: " + keyFeatures.toString());
                break;
        }

        Logger2.logDebug(TAG, "Updating device config with keyFeatures: " + keyFeatures);
        this.keyFeatures = keyFeatures;

        this.deviceId = deviceId;
        this.keyType = keyType;
        this.doorType = doorType;
        this.friendlyName = name;

        // Only a normal key on a protocol above 23 raises the lock hash flag. sendDefaultLockHash
        // sends nothing at 23 or lower, so the flag would never be cleared there.
        if(keyType == KeyType.NORMAL_KEY){
            // sendDefaultLockHash sends nothing to locks of protocol 23 or lower.
            if(keyFeatures.isLockHashRequired() && lockContext.getProtocolVersion() > 23){
                mSendDefaultLockHash = true;
            }
        }

        sendDeviceConfig(deviceId, doorType, side, name, keyFeatures, keyType);
        return true;
    }

    /**
     * Gateway variant: it always sends GW_KEY with fresh features, with away mode and shell
     * protection on and code required following createdWithCode.
     */
    public boolean updateDeviceConfig(boolean createdWithCode, long deviceId, DoorType doorType, DetectorSide side, String name) {
        Logger2.logDebug(TAG, "updateDeviceConfig with friendlyName: " + name);
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }
        KeyFeatures keyFeatures = new KeyFeatures();

        keyFeatures.setAwayMode(true);
        keyFeatures.setShellProtection(true);
        keyFeatures.setCodeRequired(createdWithCode);
        this.keyFeatures = keyFeatures;
        Logger2.logDebug(TAG, "Updating device config with keyFeatures: " + keyFeatures.toString());

        this.deviceId = deviceId;
        this.keyType = KeyType.GW_KEY;
        this.doorType = doorType;
        this.friendlyName = name;

        sendDeviceConfig(deviceId, doorType, side, name, keyFeatures, KeyType.GW_KEY);
        return true;
    }

    public boolean updateMasterPin(String oldMasterPin, String newMasterPin, IntEventListener listener) {
        // The listener is stored before any check, so it also receives the later ACK result. Each
        // local rejection calls it with 2 and returns false without sending anything.
        masterPinCallback = listener;
        // Besides IDLE, RETRIEVING_KEYS is accepted only for the zero-PIN check started by the key
        // list reply.
        if (state != State.AUTHENTICATED_WITH_PIN || (subState != SubState.IDLE && !(mCheckingZeroMasterPin && subState == SubState.RETRIEVING_KEYS))) {
            Logger2.logError(TAG, "updateMasterPin: wrong state " + state + ", subState: " + subState);
            listener.onEvent(2);
            return false;
        }

        mCheckingZeroMasterPin = false;
        if (oldMasterPin == null || newMasterPin == null) {
            Logger2.logError(TAG, "updateMasterPin: PIN is null");
            listener.onEvent(2);
            return false;
        }
        if (!DeviceIdFormatter.isDigitsOnly(oldMasterPin) || !DeviceIdFormatter.isDigitsOnly(newMasterPin)) {
            Logger2.logError(TAG, "updateMasterPin: PIN contains non-digit characters");
            listener.onEvent(2);
            return false;
        }
        // Both PINs must be digits only and at most eight characters long; "00000000" is the
        // longest allowed.
        if (oldMasterPin.length() > 8 || newMasterPin.length() > 8) {
            Logger2.logError(TAG, "updateMasterPin: PIN is not correct size");
            listener.onEvent(2);
            return false;
        }

        changeMasterPin(oldMasterPin, newMasterPin);
        return true;
    }

    public boolean changeMode(ChangeModeCmd.Mode mode) {
        // Sends without any state check and always returns true. The ACK sets IDLE and broadcasts
        // the away-mode result.
        sendChangeMode(mode);
        return true;
    }

    /**
     * epochDate is in days since the epoch, the same unit as now below. The unlock estimate is 25
     * per elapsed day: a change ten days ago gives 250, while today or a future date gives 0.
     */
    public boolean setBatteryChanged(long epochDate) {
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }

        long now = (new Date().getTime() / 86400000); // ms to days
        long daysSinceChanged = now - epochDate;
        long estUnlocks = 0;
        if (daysSinceChanged > 0) {
            estUnlocks = daysSinceChanged * 25;
            Logger2.logDebug(TAG, "Battery change was set to " + daysSinceChanged + " days ago, will set estimated num unlocks to: " + estUnlocks);
        }

        sendSetChangeBattery(epochDate, estUnlocks);
        return true;
    }

    public boolean clearFlash(ClearMode clearMode) {
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }

        sendClearFlash(clearMode);
        return true;
    }

    @Override
    public void onDone() {
        // Pushes unsynced bought keys only when idle after login.
        if (state == State.AUTHENTICATED_WITH_PIN && subState == SubState.IDLE) {
            if (lockContext.getNumMobKeysNotSynced() > 0 || lockContext.getNumAdminKeysNotSynced() > 0) {
                setBoughtKeys();
            }
        }
    }

    @Override
    public void onEvent(int boughtKeys, String fobCode) {
        if (state == State.AUTHENTICATED_WITH_PIN && subState == SubState.IDLE) {
            // The SET_BOUGHT_KEYS ACK reports the result of this command, as for setBoughtKeys.
            setSubState(SubState.SETTING_BOUGHT_KEYS);
            try {
                authenticator.sendCommand(lockContext, new SetBoughtKeysCmd(boughtKeys, fobCode));
            } catch (NotAuthenticatedException e) {
                Logger2.logException(e, TAG, "");
            }
        }
    }

    public boolean requestStatistics(long lockId) {
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }
        // The lock id is not sent; the statistics command has no arguments. The reply sets IDLE.
        getStatistics(lockId);
        return true;
    }

    public boolean fetchCodes(long keyHolderId, KeyType keyType) {
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }
        requestCodes(keyHolderId, keyType);
        return true;
    }

    public void unassociateWithCallback(long keyHolderId, KeyType keyType, IntStatusListener intStatusListener) {
        // The callback is stored before sending and is called with 0 by either unassociate
        // response. No state check is made here.
        unassociateCallback = intStatusListener;
        unassociate(keyHolderId, keyType);
    }

    /**
     * The id range is validated per device type before the state check, so a bad id returns false
     * even when busy. Fobs, smart home buttons, gateways and keypads need 1 to 0xFFFFFFFD
     * (4294967293); the four app types must use exactly 0xFFFFFFFE. Smart home buttons, gateways
     * and keypads get fixed features in place of the caller's.
     */
    public boolean createAssociation(long deviceId, DeviceType deviceType, KeyFeatures keyFeatures, boolean noPin) {
        // Check if serial nbr is correct for type and also give it hardcode keyfeatures
        long maxId = Long.parseLong("FFFFFFFE", 16);
        long minId = Long.parseLong("1", 16);
        switch (deviceType) {
            case FOB:
                if (deviceId < minId || deviceId > maxId - 1) {
                    Logger2.logDebug(TAG, String.format("Device ID %d not allowed for fob", deviceId));
                    return false;
                }
                break;
            case SMART_HOME_BTN:
                if (deviceId < minId || deviceId > maxId - 1) {
                    Logger2.logDebug(TAG, String.format("Device ID %d not allowed for accessory", deviceId));
                    return false;
                }
                keyFeatures = new KeyFeatures();
                keyFeatures.setAwayMode(true);
                keyFeatures.setShellProtection(true);
                Logger2.logDebug(TAG, "Setting hardcoded keyfeatures for SHB to: " + keyFeatures.toString());
                break;
            case GATEWAY:
                if (deviceId < minId || deviceId > maxId - 1) {
                    Logger2.logDebug(TAG, String.format("Device ID %d not allowed for accessory", deviceId));
                    return false;
                }
                keyFeatures = new KeyFeatures();
                keyFeatures.setAwayMode(true);
                keyFeatures.setShellProtection(true);
                keyFeatures.setCodeRequired(false);
                Logger2.logDebug(TAG, "Setting hardcoded keyfeatures for GATEWAY to: " + keyFeatures.toString());
                break;
            case KEYPAD:
                if (deviceId < minId || deviceId > maxId - 1) {
                    Logger2.logDebug(TAG, String.format("Device ID %d not allowed for accessory", deviceId));
                    return false;
                }
                keyFeatures = new KeyFeatures();
                keyFeatures.setCodeRequired(true);
                Logger2.logDebug(TAG, "Setting hardcoded keyfeatures for KEYPAD to: " + keyFeatures.toString());
                break;
            case ANDROID_ADMIN_APP:
            case ANDROID_KEY_APP:
            case IOS_KEY_APP:
            case IOS_ADMIN_APP:
                if (deviceId != maxId) {
                    Logger2.logError(TAG, String.format("Device ID %d not allowed for key app and admin app", deviceId));
                    return false;
                }
                break;
            default:
                Logger2.logError(TAG, String.format("Device type %s not allowed when enabling keys", deviceType.toString()));
                return false;
        }

        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            return false;
        }
        // Device type and id are kept so the association reply can pick its broadcast form.
        this.deviceType = deviceType;
        this.deviceId = deviceId;

        Logger2.logDebug(TAG, "sendCreatePendingAssociation for deviceType: " + deviceType + " and keyFeatures: " + keyFeatures);
        sendCreatePendingAssociation(deviceId, deviceType, keyFeatures, noPin);
        return true;
    }

    /**
     * Public entry for a battery query. It sets BATT_INFO without a state check, and the reply
     * moves on to the notification step.
     */
    public void requestBattInfo(long deviceId) {
        requestBattInfoDate(deviceId);

    }

    // CREATE PENDING KEY:
    private void sendCreatePendingAssociation(long deviceId, DeviceType deviceType, KeyFeatures keyFeatures, boolean noPin) {
        // The send helpers set the sub-state before sending, so the reply handler finds it. A
        // NotAuthenticatedException is only logged, and the sub-state stays set.
        try {
            setSubState(SubState.CREATE_PENDING_ASSOCIATION);
            authenticator.sendCommand(lockContext, new CreatePendingAssociationCmd(deviceId, deviceType, keyFeatures, noPin));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    // CHANGE MASTER PIN:
    private void changeMasterPin(String oldMasterPin, String newMasterPin) {
        try {
            setSubState(SubState.CHANGING_MASTER_PIN);
            authenticator.sendCommand(lockContext, new ChangeMasterPinCmd(oldMasterPin, newMasterPin));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    // UNASSOCIATE DEVICE
    private void unassociate(long keyHolderId, KeyType keyType) {
        // Below protocol 23 a key is removed by holder id alone. From 23 the key type is also
        // sent, and the version 23 reply matches on both.
        try {
            setSubState(SubState.UNASSOCIATING);
            if (lockContext.getProtocolVersion() < 23) {
                authenticator.sendCommand(lockContext, new UnassociateByIdCmd(keyHolderId));
            } else {
                authenticator.sendCommand(lockContext, new UnassociateWithKeyTypeCmd(keyHolderId, keyType));
            }
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    // GET KEY LIST
    private void retrieveKeys() {
        // The three lists are cleared first because the reply appends to them. Protocol 4 and up
        // ask for all keys; older locks ask for the overview, whose reply is handled by the base
        // class.
        try {
            pendingKeys.clear();
            pendingKeysNoPin.clear();
            enabledKeys.clear();
            setSubState(SubState.RETRIEVING_KEYS);
            if (lockContext.getProtocolVersion() >= 4) {
                authenticator.sendCommand(lockContext, new GetAllKeysCmd());
            } else {
                authenticator.sendCommand(lockContext, new GetKeyInformationOverviewCmd());
            }
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * A null keyStatus counts across all three lists. KEY_NOT_ENABLED, KEY_TOTAL_MAX and
     * KEY_NOT_BOUGHT return totals that ignore keyType. Not bought is 22 minus every other key: 3
     * not enabled, 2 pending, 0 pending without PIN and 5 enabled give 12.
     */
    public int countKeys(KeyType keyType, KeyStatus keyStatus) {
        int count = 0;
        List<DoorKey> keysList;
        if (keyStatus == null) {
            keysList = new ArrayList<>();
            keysList.addAll(pendingKeys);
            keysList.addAll(pendingKeysNoPin);
            keysList.addAll(enabledKeys);
        } else {
            switch (keyStatus) {
                case KEY_PENDING:
                    keysList = pendingKeys;
                    break;
                case KEY_PENDING_AND_NO_PIN:
                    keysList = pendingKeysNoPin;
                    break;
                case KEY_NOT_ENABLED:
                    return mNotEnabledKeys;
                case KEY_ENABLED:
                    keysList = enabledKeys;
                    break;
                case KEY_TOTAL_MAX:
                    return 22;
                case KEY_NOT_BOUGHT:
                    return 22 - (mNotEnabledKeys + pendingKeys.size() + pendingKeysNoPin.size() + enabledKeys.size());
                default:
                    return 0;
            }
        }

        // Filter in which keyType categories should be counted
        if (keyType == null) {
            count = keysList.size();
        } else {
            for (DoorKey key : keysList) {
                if (key.getKeyType() == keyType) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * With a null keyType the internal list itself is returned, so changes by the caller alter the
     * cache. Statuses other than the three list statuses return null, and a null keyStatus throws
     * NullPointerException in the switch.
     */
    public List<DoorKey> getKeysByType(KeyType keyType, KeyStatus keyStatus) {
        List<DoorKey> respList = new ArrayList<>();
        List<DoorKey> sourceList;
        switch (keyStatus) {
            case KEY_PENDING:
                sourceList = pendingKeys;
                break;
            case KEY_PENDING_AND_NO_PIN:
                sourceList = pendingKeysNoPin;
                break;
            case KEY_ENABLED:
                sourceList = enabledKeys;
                break;
            default:
                return null;
        }

        // Filter in which keyType categories should be returned
        if (keyType == null) {
            respList = sourceList;
        } else {
            for (DoorKey key : sourceList) {
                if (key.getKeyType() == keyType) {
                    respList.add(key);
                }
            }
        }
        return respList;
    }

    /**
     * Same rules as getKeysByType, but a key is kept when its type is contained in keyTypes.
     */
    public List<DoorKey> getKeysOfTypes(KeyStatus keyStatus, List<KeyType> keyTypes) {
        List<DoorKey> respList = new ArrayList<>();
        List<DoorKey> sourceList;

        switch (keyStatus) {
            case KEY_PENDING:
                sourceList = pendingKeys;
                break;
            case KEY_PENDING_AND_NO_PIN:
                sourceList = pendingKeysNoPin;
                break;
            case KEY_ENABLED:
                sourceList = enabledKeys;
                break;
            default:
                return null;
        }

        // Filter in which keyType categories should be returned
        if (keyTypes == null) {
            respList = sourceList;
        } else {
            for (DoorKey key : sourceList) {
                if (keyTypes.contains(key.getKeyType())) {
                    respList.add(key);
                }
            }
        }
        return respList;
    }

    /**
     * Returns true once the PIN is sent; the verdict arrives later as an ACK to
     * MASTER_PIN_REQ_REPLY_CMD. Digits only, at most eight characters.
     */
    @Override
    public boolean accepts(String data) {
        if (state != State.ENTER_MASTER_PIN) {
            Logger2.logError(TAG, "masterPin: wrong state " + state);
            return false;
        }
        if (data == null) {
            Logger2.logError(TAG, "masterPin: PIN is null");
            return false;
        }
        if (!DeviceIdFormatter.isDigitsOnly(data)) {
            Logger2.logError(TAG, "masterPin: PIN contains non-digit characters");
            return false;
        }
        if (data.length() > 8) {
            Logger2.logError(TAG, "masterPinEntry: PIN is not correct size");
            return false;
        }

        // An all-zero PIN is remembered so that later steps can ask the user to change it.
        if (DeviceIdFormatter.isAllZeros(data)) {
            mIsUsingDefaultMasterPin = true;
        } else {
            mIsUsingDefaultMasterPin = false;
        }

        verifyMasterPin(data);
        return true;
    }

    // MASTER PIN
    private void verifyMasterPin(String masterPIN) {
        // The sub-state is not changed here; the state check in accepts guards this send instead.
        try {
            authenticator.sendCommand(lockContext, new MasterPinReplyCmd(masterPIN));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    // PREPARE KEY
    private void sendPrepareKey() {
        try {
            setSubState(SubState.SETTING_PREPARE_KEY);
            authenticator.sendCommand(lockContext, new PrepareKeyCmd());
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    // STATISTICS
    private void getStatistics(long keyHolderID) {
        try {
            setSubState(SubState.GET_STATISTICS);
            authenticator.sendCommand(lockContext, new GetStatisticsCmd());
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    // ACK
    private void sendAck(ResponseCode status, PacketType packetType) {
        // Acknowledges a packet the lock sent, without touching the sub-state.
        try {
            authenticator.sendCommand(lockContext, new AckResponse(status, packetType));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    // SET DET SIDE
    private void setDetectorSide(long deviceId, boolean insideDetector) {
        try {
            setSubState(SubState.SET_DETECTOR_SIDE);
            authenticator.sendCommand(lockContext, new SetDetectorInsideCmd(insideDetector));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }


    // DEVICE CONFIG:
    private void sendDeviceConfig(long keyHolderId, DoorType doorType, DetectorSide detectorSide, String keyHolderName, KeyFeatures keyFeatures, KeyType keyType) {
        // The command format depends on protocol: below 8 without detector side, 8 to 22 with
        // side, 23 and up with side and key type.
        try {
            setSubState(SubState.CREATE_DEVICE_CONFIG);
            if (lockContext.getProtocolVersion() < 8) {
                authenticator.sendCommand(lockContext, new CreateDeviceConfigCmd(keyHolderId, doorType, keyHolderName, keyFeatures));
            } else if (lockContext.getProtocolVersion() < 23) {
                authenticator.sendCommand(lockContext, new CreateDeviceConfigCmd2(keyHolderId, doorType, detectorSide, keyHolderName, keyFeatures));
            } else {
                authenticator.sendCommand(lockContext, new CreateDeviceConfigFullCmd(keyHolderId, doorType, detectorSide, keyHolderName, keyFeatures, keyType));
            }
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void sendChangeMode(ChangeModeCmd.Mode mode) {
        try {
            setSubState(SubState.MODE_CHANGE);
            authenticator.sendCommand(lockContext, new ChangeModeCmd(mode));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void retrieveConfigParams() {
        // Below protocol 4 the config steps are skipped, and the key list is fetched directly.
        if (lockContext.getProtocolVersion() >= 4) {
            try {
                setSubState(SubState.RETRIEVING_CONFIG_PARAMS);
                authenticator.sendCommand(lockContext, new GetConfigParamsMaskCmd());
            } catch (NotAuthenticatedException e) {
                Logger2.logException(e, TAG, "");
            }
        } else {
            retrieveKeys();
        }
    }

    private void sendConfigMask(boolean lockingTimeoutEnabled,
                                boolean lockingTimeoutDcEnabled,
                                boolean autoLockEnabled,
                                boolean shbDelayedLockingTimeoutEnabled) {
        try {
            authenticator.sendCommand(lockContext, new ReadConfigParamsCmd(lockingTimeoutEnabled,
                    lockingTimeoutDcEnabled,
                    autoLockEnabled,
                    shbDelayedLockingTimeoutEnabled));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void sendWriteConfigParams(ConfigParams configParams) {
        try {
            setSubState(SubState.WRITING_CONFIG_PARAMS);
            authenticator.sendCommand(lockContext, new WriteConfigParamsCmd(configParams));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * Public and unguarded; fetchCodes adds the idle check. Below protocol 23 codes are filtered
     * by device id only; from 23 also by key type.
     */
    public void requestCodes(long deviceId, KeyType keyType) {
        try {
            setSubState(SubState.RETREIVING_CODES);
            if (lockContext.getProtocolVersion() < 23) {
                authenticator.sendCommand(lockContext, new GetCodesCmd(deviceId));
            } else {
                authenticator.sendCommand(lockContext, new GetCodesWithFilterCmd(deviceId, keyType));
            }
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * pendingCode, mDeletingCode and mCodeDeviceId are set before sending because the SET_CODE ACK
     * reads all three. The legacy command is used below protocol 23.
     */
    private void sendCode(SweCode code, CodeType codeType, long deviceId, String codeString, KeyType keyType) {
        try {
            setSubState(SubState.SETTING_CODE);
            pendingCode = code;
            if (codeType == CodeType.CODE_TYPE_DELETE) {
                mDeletingCode = true;
            } else {
                mDeletingCode = false;
            }
            mCodeDeviceId = deviceId;
            if (lockContext.getProtocolVersion() < 23) {
                SetCodeCmdLegacy setCodeCmdLegacy = new SetCodeCmdLegacy(code, codeType, codeString, deviceId);
                authenticator.sendCommand(lockContext, setCodeCmdLegacy);
            } else {
                SetCodeCmdV23 setCodeCmdV23 = new SetCodeCmdV23(code, codeType, codeString, deviceId, keyType);
                authenticator.sendCommand(lockContext, setCodeCmdV23);
            }
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * Same bookkeeping as sendCode, but it always uses the version 23 command with raw bytes. Its
     * only caller sends only above protocol 23.
     */
    private void sendCodeBytes(SweCode code, CodeType codeType, long deviceId, byte[] codeBytes, KeyType keyType) {
        try {
            setSubState(SubState.SETTING_CODE);
            pendingCode = code;
            if (codeType == CodeType.CODE_TYPE_DELETE) {
                mDeletingCode = true;
            } else {
                mDeletingCode = false;
            }
            mCodeDeviceId = deviceId;

            SetCodeCmdV23 setCodeCmdV23 = new SetCodeCmdV23(code, codeType, codeBytes, deviceId, keyType);
            authenticator.sendCommand(lockContext, setCodeCmdV23);

        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void requestBattInfoDate(long deviceId) {
        try {
            setSubState(SubState.BATT_INFO);
            authenticator.sendCommand(lockContext, new GetBattInfoCmd(deviceId));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void sendClearFlash(ClearMode clearMode) {
        try {
            setSubState(SubState.CLEAR_FLASH);
            authenticator.sendCommand(lockContext, new CreateClearFlashCmd(clearMode));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * Protocol 5 and up send only the mobile key count. Older locks get both the admin and mobile
     * counts.
     */
    private void setBoughtKeys() {
        try {
            setSubState(SubState.SETTING_BOUGHT_KEYS);
            if (lockContext.getProtocolVersion() >= 5) {
                authenticator.sendCommand(lockContext, new SetBoughtKeysCmd2(lockContext.getNumMobKeysNotSynced()));
            } else {
                authenticator.sendCommand(lockContext, new SetBoughtKeysExtCmd(lockContext.getNumAdminKeysNotSynced(), lockContext.getNumMobKeysNotSynced()));
            }
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void sendSetChangeBattery(long date, long nbrUnlocks) {
        try {
            setSubState(SubState.SET_CHANGE_BATTERY);
            Logger2.logDebug(TAG, "Sending SetchangeBattery for date " + date + " with unlocks: " + nbrUnlocks);
            authenticator.sendCommand(lockContext, new SetBatteryChangedCmd(date, nbrUnlocks));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * The given values are merged into the cached parameters before sending, so the cache shows
     * them whatever the ACK status turns out to be.
     */
    public boolean writeConfigParams(ConfigParams configParams) {
        if (state != State.AUTHENTICATED_WITH_PIN || subState != SubState.IDLE) {
            Logger2.logError(TAG, String.format("writeConfigParams: wrong state: %s, sub state: %s", state.toString(), subState.toString()));
            return false;
        }

        lockContext.getConfigParams().merge(configParams);
        sendWriteConfigParams(configParams);
        return true;
    }

    /**
     * Gateway holder ids are collected from enabled keys, then pending keys, and appended to what
     * mGwIdList already holds. If any are found, the first id's gateway codes are requested and
     * the reply goes to handleGwCodes. If none are, the detector's stored gateway code is cleared
     * and the session goes IDLE.
     */
    private void processGwKeys() {
        for (DoorKey key : enabledKeys) {
            if (key.getKeyType() == KeyType.GW_KEY) {
                mGwIdList.add(key.getKeyHolderId());
            }
        }
        for (DoorKey key : pendingKeys) {
            if (key.getKeyType() == KeyType.GW_KEY) {
                mGwIdList.add(key.getKeyHolderId());
            }
        }

        if (!mGwIdList.isEmpty()) {
            mRetrievingGwCodesForSettingMasterPin = true;
            requestCodes(mGwIdList.get(0), KeyType.GW_KEY);
        } else {
            Logger2.logDebug(TAG, "Found no GW key, will make sure gw door code is null in DB");
            DatabaseHelper.getInstance().updateDetectorGwCode(lockContext, null);
            setSubState(SubState.IDLE);
        }
    }

    /**
     * Builds the stored gateway code: four big-endian bytes from the low 32 bits of deviceId, two
     * zero bytes, then one byte per character. For deviceId 0x01020304 and a ten-character string,
     * the array is 16 bytes: 01 02 03 04 00 00 followed by the character bytes.
     */
    private void storeCode(String newGwCodeHash, long deviceId) {
        Logger2.logDebug(TAG, "createAndStore code");
        Logger2.logDebug(TAG, "with deviceId: " + deviceId);

        // Device id as four big-endian bytes, followed by two zero bytes
        byte[] deviceIdArray = new byte[6];

        byte deviceIdByte1 = (byte) ((deviceId >> 24) & 0xFF);
        byte deviceIdByte2 = (byte) ((deviceId >> 16) & 0xFF);
        byte deviceIdByte3 = (byte) ((deviceId >> 8) & 0xFF);
        byte deviceIdByte4 = (byte) (deviceId & 0xFF);

        deviceIdArray[0] = deviceIdByte1;
        deviceIdArray[1] = deviceIdByte2;
        deviceIdArray[2] = deviceIdByte3;
        deviceIdArray[3] = deviceIdByte4;

        deviceIdArray[4] = (byte) 0;
        deviceIdArray[5] = (byte) 0;

        // ISO-8859-1 turns each character into its own byte, so a hex string is stored as its
        // characters; "0A" becomes 0x30 0x41.
        byte[] codeData = newGwCodeHash.getBytes(StandardCharsets.ISO_8859_1);


        int zeros = 10 - newGwCodeHash.length();

        // 16 - (10 - length) is always 6 plus the string length. A four-character string therefore
        // gives a 10-byte array.
        byte[] fullData = new byte[16 - zeros];
        System.arraycopy(deviceIdArray, 0, fullData, 0, 6);
        System.arraycopy(codeData, 0, fullData, 6, codeData.length);

        String fullCodeAsHex = LockUtils2.toHex(fullData);

        DatabaseHelper.getInstance().updateDetectorGwCode(lockContext, fullCodeAsHex);
    }

    /**
     * A code whose device name equals this app's formatted key holder id becomes mGwCode; any
     * other becomes mOtherAdminGwCode. The last match wins for each, and a field with no match
     * keeps its earlier value. This ends the master-PIN chain in IDLE.
     */
    private void handleGwCodes(GetCodesReplyCmd codeList) {
        Logger2.logDebug(TAG, "handleGottenGwCodes - FALSE: GATEWAY_SUPPORTS_MULTIPLE_CODES");

        for (SweCode code : codeList.getCodes()) {
            if (DeviceIdFormatter.formatDeviceId(lockContext.getKey().getKeyHolderId()).equals(code.getDeviceName())) {
                Logger2.logDebug(TAG, "Found gwCode for this admin (he must be creator of GW activation");
                mGwCode = code;
            } else {
                Logger2.logDebug(TAG, "Found gwCode for other admin (he must NOT be creator of GW activation");
                mOtherAdminGwCode = code;
            }
        }

        setSubState(SubState.IDLE);
    }
}
