/*
 * Keeps the list of associated lock detectors and acts as the single entry point between callers,
 * the Bluetooth layer and the per-detector procedures. initialize() loads the detectors from
 * DatabaseHelper and creates the AuthenticationManager, so it must run before any method that
 * touches the detector list or Bluetooth. Each detector holds at most one running Procedure in its
 * own slot; the start* helpers either fill an empty slot or wait behind the running procedure with
 * a result listener plus a 2000 ms timer. Most public methods forward a user action to the running
 * procedure only when it has the right type, and drop it otherwise. Detector responses come in
 * through mAuthenticationCb, which offers each one to the running procedure first and passes
 * anything unhandled to processCmdRsp. Procedure results and statuses leave as EventBroadcaster
 * messages built from the action, extra and code constants declared here.
 */
package com.dalvora.sweblelocksystem.dkeysdk.api;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationListener;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.ble.ConnectionStateListener;
import com.dalvora.sweblelocksystem.dkeysdk.ble.ScanCallback2;
import com.dalvora.sweblelocksystem.dkeysdk.ble.ScanRecordData;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.DeviceInfo;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.ClearMode;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigParams;
import com.dalvora.sweblelocksystem.dkeysdk.model.DetectorSide;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.HouseInfo;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyEventSamples;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketCodec;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.UnlockMode;
import com.dalvora.sweblelocksystem.dkeysdk.command.ChangeModeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetCodesReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.InOutUpdateCmd;
import com.dalvora.sweblelocksystem.dkeysdk.event.GenericEvent;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.Acceptor;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.AssociationHandler;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.AssociationHandler2;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.AutoUnlockProcedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.CalibrationProcedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.DoneListener;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.DoorLockProcedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.EventListener;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.GatewayController;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.ModeChangeHandler;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.Procedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.ServiceState;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.SessionResult;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.SimpleUnlockProcedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.StartListener;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.UnlockProcedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.UnlockProcedure2;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.Verifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The detector list, auth manager and scan callbacks belong to each instance, but
 * APP_CURRENT_STATE, SW_VERSION, DEVICE_TYPE, the ready check and the scheduler are static. A
 * second instance therefore overwrites the first one's version and device type and shares the same
 * foreground/background flag.
 */
public class LockSystem implements ApiStateMarker, ApiResponseMarker, ApiNotifyMarker, ApiSessionMarker, ApiStatusMarker,
        ApiConfigMarker, ApiDataMarker, ApiRequestMarker, ApiCallbackMarker,  ApiEventMarker,
		ApiResultMarker, ApiCommandMarker {

    public static String RANDOM_TEST_STRING = "d1a374ab70e042ac0761bb2bfadcd8b1";

    /**
     * Chooses which procedure unlockDetector starts: DIRECT starts UnlockProcedure, AUTO starts
     * AutoUnlockProcedure, BACKGROUND starts SimpleUnlockProcedure (only while the app is in
     * background), MODE_CHANGE_CONNECTION starts ModeChangeHandler and HANDSFREE starts
     * UnlockProcedure2.
     */
    public enum UnlockRequest {
        DIRECT,
        AUTO,
        BACKGROUND,
        MODE_CHANGE_CONNECTION,
        HANDSFREE
    }

    /**
     * Log tag for every Logger2 call in this class; mDiscoveryCb also returns it as its
     * getAddress() value.
     */
    private static final String TAG = "LockSystem";

    // Intents
    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED";
    public static final String EXTRA_CONNECTION_STATE = "com.dalvora.sweblelocksystem.centrallib.extra.CONNECTION_STATE";

    /**
     * The action and extra strings below are keys for BroadcastIntent messages sent through
     * EventBroadcaster. A receiver matches on the exact text, so changing a value breaks every
     * listener that still uses the old one.
     */
    public static final String ACTION_SEND_CONNECTED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SEND_CONNECTED";
    public static final String ACTION_SEND_KICKOUT = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SEND_KICKOUT";
    public static final String ACTION_BONDED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_BONDED";
    public static final String ACTION_LOGGED_OUT = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_LOGGED_OUT";
    public static final String ACTION_AUTH_SUCCESS = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_AUTH_SUCCESS";
    public static final String ACTION_CONNECTION_STATE_133_RESTART_BT =
            "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CONNECTION_STATE_133_RESTART_BT";

    public static final String ACTION_SWE_LOCK_SYSTEM_CONNECTION_STATE_ACL_STATE_DISCONNECTED =
            "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SWE_LOCK_SYSTEM_CONNECTION_STATE_ACL_STATE_DISCONNECTED";

    /**
     * Action for a detector disconnect report; the DISCONNECT_DETECTOR_EXTRA_* keys that follow
     * name the values that travel with it.
     */
    public static final String ACTION_DISCONNECT_DETECTOR =
            "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DISCONNECT_DETECTOR";
    public static final String DISCONNECT_DETECTOR_EXTRA_DEVICEID =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_deviceid";
    public static final String DISCONNECT_DETECTOR_EXTRA_APP_TYPE =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_app_type";
    public static final String DISCONNECT_DETECTOR_EXTRA_APP_DEV_ID =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_app_dev_id";
    public static final String DISCONNECT_DETECTOR_EXTRA_PROCEDURETYPE =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_proceduretype";
    public static final String DISCONNECT_DETECTOR_EXTRA_INOUT =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_inout";
    public static final String DISCONNECT_DETECTOR_EXTRA_RSSI =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_rssi";
    public static final String DISCONNECT_DETECTOR_EXTRA_REMOTE_DATE =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_remote_date";
    public static final String DISCONNECT_DETECTOR_EXTRA_SERVER_DATE =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_server_date";
    public static final String DISCONNECT_DETECTOR_EXTRA_MY_LOCAL_TIME =
            "com.dalvora.sweblelocksystem.disconnect_detector_extra_my_local_time";

    /**
     * Separate from ACTION_DISCONNECT_DETECTOR: that one reports a disconnect, while this one asks
     * for one, and receivers tell them apart only by these strings.
     */
    public static final String ACTION_REQUEST_DISCONNECT_DETECTOR =
            "com.dalvora.sweblelocksystem.action_request_disconnect_detector";

    public static final String KICKOUT_DOOR_POSITION_EXTRA_DETECTOR_ID =
            "com.dalvora.sweblelocksystem.kickout_door_opened_extra_detector_id";
    public static final String KICKOUT_DOOR_POSITION_EXTRA_POSITION =
            "com.dalvora.sweblelocksystem.kickout_door_opened_extra_position";
    /**
     * Door-position report after a kickout, carrying the detector id and position under the two
     * KICKOUT_DOOR_POSITION_EXTRA_* keys above.
     */
    public static final String ACTION_KICKOUT_DOOR_POSITION =
            "com.dalvora.sweblelocksystem.action_kickout_door_opened";

    public static final String SEND_OPEN_TO_KICKOUT_RSP_EXTRA_APP_TYPE =
            "com.dalvora.sweblelocksystem.send_open_to_kickout_rsp_extra_app_typet";
    public static final String SEND_OPEN_TO_KICKOUT_RSP_EXTRA_APP_DEV_ID =
            "com.dalvora.sweblelocksystem.send_open_to_kickout_rsp_extra_app_dev_id";
    public static final String ACTION_SEND_OPEN_TO_KICKOUT_RSP =
            "com.dalvora.sweblelocksystem.action_send_open_to_kickout_rsp";

    public static final String ACTION_DISCONNECT_DETECTOR_EXTRA_KICKOUT_REASON =
            "com.dalvora.sweblelocksystem.extra_kickout_reason";

    /**
     * Extra for ACTION_AUTH_STATE_CHANGED; its value is meant to be one of the AUTH_STATE_* codes
     * declared further down.
     */
    public static final String EXTRA_AUTH_STATE = "com.dalvora.sweblelocksystem.centrallib.extra.AUTH_STATE";
    public static final String ACTION_AUTH_STATE_CHANGED = "com.dalvora.sweblelocksystem.centrallib.action.AUTH_STATE_CHANGED";

    /**
     * Sent by processCmdRsp with EXTRA_IN_OUT_STATUS and EXTRA_DEVICE_ID when a detector reports
     * an in/out mode, and by updateDetector with no extras after it syncs other detectors of the
     * same house. A receiver must handle both forms.
     */
    public static final String ACTION_IN_OUT_UPDATE = "com.dalvora.sweblelocksystem.centrallib.action.IN_OUT_UPDATE";
    public static final String ACTION_IN_OUT_UPDATE_HANDSFREE = "com.dalvora.sweblelocksystem.centrallib.action.IN_OUT_UPDATE_HANDSFREE";
    public static final String ACTION_IN_OUT_MRSSI_UPDATE = "com.dalvora.sweblelocksystem.centrallib.action.IN_OUT_MRSSI_UPDATE";
    public static final String ACTION_UNLOCK_MODE_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_MODE_UPDATED";

    public static final String ACTION_DETECTOR_NAME_TYPE_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED";
    public static final String ACTION_DETECTOR_SETTING_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DETECTOR_SETTING_UPDATED";
    /**
     * Extra holding DETECTOR_SETTING_RESULT_SUCCESS or DETECTOR_SETTING_RESULT_FAIL, sent with
     * ACTION_DETECTOR_SETTING_UPDATED.
     */
    public static final String EXTRA_DETECTOR_SETTING_RESULT = "com.dalvora.sweblelocksystem.centrallib.extra.DETECTOR_SETTING_SUCCESS";
    public static final String EXTRA_DETECTOR_SETTING_TYPE = "com.dalvora.sweblelocksystem.centrallib.extra.DETECTOR_SETTING_TYPE";
    /**
     * The setting result codes start at 1 rather than 0, so neither of them matches a zero value.
     */
    public static final int DETECTOR_SETTING_RESULT_SUCCESS = 1;
    public static final int DETECTOR_SETTING_RESULT_FAIL = 2;

    /**
     * Carries the detector's device id as a long; the procedure result, procedure status and
     * in/out broadcasts all add it with addLong.
     */
    public static final String EXTRA_DEVICE_ID = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID";
    public static final String EXTRA_DEVICE_ADDR = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ADDR";
    /**
     * Holds the code of an in/out mode, read through getInOutMode().getCode() when processCmdRsp
     * builds the broadcast.
     */
    public static final String EXTRA_IN_OUT_STATUS = "com.dalvora.sweblelocksystem.centrallib.extra.IN_OUT_STATUS";
    public static final String ACTION_INOUT_CORRECT = "com.dalvora.sweblelocksystem.centrallib.action_inout_correct";
    public static final String ACTION_INOUT_INCORRECT = "com.dalvora.sweblelocksystem.centrallib.action_inout_incorrect";
    public static final String ACTION_INOUT_EXTRA_DXID = "com.dalvora.sweblelocksystem.centrallib.action_inout_extra_dxid";
    public static final String EXTRA_IN_OUT_WAS_CHANGED = "com.dalvora.sweblelocksystem.centrallib.extra.IN_OUT_WAS_CHANGED";
    /**
     * Every result broadcast carries EXTRA_DEVICE_ID, EXTRA_PROCEDURE (one of the PROCEDURE_* kind
     * codes) and, for each SessionResult that broadcastProcedureResult maps,
     * EXTRA_PROCEDURE_RESULT.
     */
    public static final String ACTION_PROCEDURE_RESULT = "com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_RESULT";
    public static final String EXTRA_PROCEDURE_RESULT = "com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_RESULT";
    public static final String EXTRA_PROCEDURE = "com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE";

    /**
     * Status broadcasts carry the same device and kind extras as results, plus
     * EXTRA_PROCEDURE_STATUS holding a PROCEDURE_STATUS_* code.
     */
    public static final String ACTION_PROCEDURE_STATUS = "com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_STATUS";
    public static final String EXTRA_PROCEDURE_STATUS = "com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_STATUS";
    /**
     * Statistics update action; the five EXTRA_PROCEDURE_STATUS_STATISTICS_* keys below name the
     * counters a sender attaches to it.
     */
    public static final String ACTION_STATISTICS_UPDATE = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATISTICS_UPDATE";
    public static final String EXTRA_PROCEDURE_STATUS_STATISTICS_UNLOCKS = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_UNLOCKS";
    public static final String EXTRA_PROCEDURE_STATUS_STATISTICS_NUM_INC_STARTUPS = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_NUM_INC_STARTUPS";
    public static final String EXTRA_PROCEDURE_STATUS_STATISTICS_SWRESTARTS = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_SWRESTARTS";
    public static final String EXTRA_PROCEDURE_STATUS_STATISTICS_RESTARTS = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_RESTARTS";
    public static final String EXTRA_PROCEDURE_STATUS_STATISTICS_STUCKS = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PROCEDURE_STATUS_STATISTICS_STUCKS";

    public static final String ACTION_PROCESSING_START = "com.dalvora.sweblelocksystem.centrallib.action.PROCESSING_START";
    public static final String ACTION_PROCESSING_STOP = "com.dalvora.sweblelocksystem.centrallib.action.PROCESSING_STOP";

    public static final String ACTION_USER_ACTION_DURING_MODE_CHANGE = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_USER_ACTION_DURING_MODE_CHANGE";


    /**
     * Cookie renewal and removal actions; the MFA variant below is a separate string, so a
     * receiver that wants both removals has to register for both.
     */
    public static final String COOKIE_WAS_RENEWED = "com.dalvora.sweblelocksystem.centrallib.action.COOKIE_WAS_RENEWED";
    public static final String COOKIE_WAS_REMOVED = "com.dalvora.sweblelocksystem.centrallib.action.COOKIE_WAS_REMOVED";

    public static final String COOKIE_WAS_REMOVED_MFA = "com.dalvora.sweblelocksystem.centrallib.action.COOKIE_WAS_REMOVED_MFA";


    public static final String ACTION_WRONG_MASTER_PIN = "com.dalvora.sweblelocksystem.centrallib.action.MASTER_PIN_SUCCESS";
    public static final String ACTION_MASTER_PIN_SUCCESS = "com.dalvora.sweblelocksystem.centrallib.action.WRONG_MASTER_PIN";
    /**
     * Association PIN request, with the PIN itself travelling under EXTRA_ASSOCIATION_PIN,
     * declared further down.
     */
    public static final String ACTION_ASSOCIATION_PIN_REQUESTED = "com.dalvora.sweblelocksystem.centrallib.action.ASSOCIATION_PIN_REQUESTED";
    public static final String ACTION_WRONG_ASSOCIATION_PIN = "com.dalvora.sweblelocksystem.centrallib.action.WRONG_ASSOCIATION_PIN";
    public static final String SHOW_AUTO_LOCK_WARNING = "com.dalvora.sweblelocksystem.centrallib.action.SHOW_AUTO_LOCK_WARNING";

    /**
     * Low-battery notice for a mode change; EXTRA_HAS_SUPER_POWER is the flag that goes with it.
     */
    public static final String ACTION_MODE_CHANGE_LOW_BATT = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_MODE_CHANGE_LOW_BATT";
    public static final String EXTRA_HAS_SUPER_POWER = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_HAS_SUPER_POWER";

    public static final String ACTION_AWAY_NOT_SUPPORTED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_SUPPORTED";

    public static final String ACTION_AWAY_NOT_ALLOWED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_ALLOWED";

    public static final String ACTION_AWAY_MODE_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_MODE_UPDATED";
    public static final String ACTION_AWAY_ENABLED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_ENABLED";

    /**
     * Reports a Bluetooth problem; BLE_ISSUE_SCANFAIL, 0, is the only issue type declared here.
     */
    public static final String ACTION_BLE_ISSUE = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_BLE_ISSUE";

    public static final String EXTRA_BLE_ISSUE_TYPE = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_BLE_ISSUE_SCANFAIL";
    public static final int BLE_ISSUE_SCANFAIL = 0;

    public static final String ACTION_BLE_ISSUE_RESOLVED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_BLE_ISSUE_RESOLVED";


    /**
     * The BLE_SCAN_STARTED, BLE_SCAN_STOPPED and BLE_SCAN_STOPPED_NO_BT actions below are sent by
     * the reset, disconnect and release methods of every ScanCallback2 built in this class.
     */
    public static final String ACTION_INITIAL_NOTIFICATIONS_SET = "com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET";
    public static final String ACTION_BLE_BT_ON = "com.dalvora.sweblelocksystem.centrallib.action.BLE_BT_ON";
    public static final String ACTION_BLE_BT_OFF = "com.dalvora.sweblelocksystem.centrallib.action.BLE_BT_OFF";
    public static final String ACTION_BLE_SCAN_STARTED = "com.dalvora.sweblelocksystem.centrallib.action.BLE_SCAN_STARTED";
    public static final String ACTION_BLE_SCAN_STOPPED = "com.dalvora.sweblelocksystem.centrallib.action.BLE_SCAN_STOPPED";
    public static final String ACTION_BLE_SCAN_STOPPED_NO_BT = "com.dalvora.sweblelocksystem.centrallib.action.BLE_SCAN_STOPPED_NO_BT";

    /**
     * Location services state change, with EXTRA_LOCATION_SERVICES_STATUS holding 0 for disabled
     * or 1 for enabled.
     */
    public static final String ACTION_LOCATION_SERVICES_STATUS_CHANGED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_LOCATION_SERVICES_STATUS_CHANGED";
    public static final String EXTRA_LOCATION_SERVICES_STATUS = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_LOCATION_SERVICES_STATUS";
    public static final int LOCATION_SERVICES_STATUS_DISABLED = 0;
    public static final int LOCATION_SERVICES_STATUS_ENABLED = 1;


    public static final String ACTION_SHELL_PROTECTION_STATUS_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SHELL_PROTECTION_STATUS_UPDATED";

    public static final String ACTION_LOCKING_TIMEOUT_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.LOCKING_TIMEOUT_UPDATED";

    public static final String ACTION_DOOR_LOCKED_AFTER_INITIAL_TO = "com.dalvora.sweblelocksystem.centrallib.action.DOOR_LOCKED_AFTER_INITIAL_TO";


    public static final String ACTION_SHB_DELAYED_TIMEOUT_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SHB_DELAYED_TIMEOUT_UPDATED";

    public static final String ACTION_ENTERED_W4_DISC = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_ENTERED_W4_DISC";
    public static final String ACTION_BATT_CHANGE_DATE_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_BATT_CHANGE_DATE_UPDATED";


    /**
     * Server verification and key preparation actions; the prepare-key result travels in
     * EXTRA_PREPARE_KEY_RESULT using the codes just below.
     */
    public static final String ACTION_DEVICE_SERVER_VERIFIED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DEVICE_SERVER_VERIFIED";
    public static final String ACTION_PREPARE_KEY_FINISHED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_PREPARE_KEY_FINISHED";
    public static final String EXTRA_PREPARE_KEY_RESULT = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_PREPARE_KEY_RESULT";
    /**
     * DX_TOKEN_HASH_SUCCESS and DX_TOKEN_HASH_FAILURE reuse the same numbers 5 and 6, so a
     * receiver must tell these results apart by action, not by value.
     */
    public static final int PREPARE_KEY_RES_SUCCESS = 5;
    public static final int PREPARE_KEY_RES_NO_AVAILABLE_KEYS = 6;

    public static final String ACTION_SET_BOUGHT_KEY_FINISHED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SET_BOUGHT_KEY_FINISHED";
    public static final String EXTRA_SET_BOUGHT_KEY_RESULT = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SET_BOUGHT_KEY_RESULT";
    /**
     * Result codes for EXTRA_SET_BOUGHT_KEY_RESULT, numbered 8 to 11 so they follow on from the
     * prepare-key codes.
     */
    public static final int SET_BOUGHT_KEY_RES_SUCCESS = 8;
    public static final int SET_BOUGHT_KEY_RES_FAILURE = 9;
    public static final int SET_BOUGHT_KEY_RES_INC_PREP = 10;
    public static final int SET_BOUGHT_KEY_RES_FULL = 11;

    /**
     * Geofence actions carry no extras defined in this class.
     */
    public static final String ACTION_GEOFENCE_ENTERED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GEOFENCE_ENTERED";
    public static final String ACTION_GEOFENCE_EXITED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GEOFENCE_EXITED";

    public static final String ACTION_HANDSFREE_RESULT_DISTANCE = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_HANDSFREE_RESULT_DISTANCE";
    public static final String ACTION_HANDSFREE_STATUS_CHANGED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_HANDSFREE_STATUS_CHANGED";

    public static final String ACTION_HANDSFREE_UNLOCK_SENT = "com.dalvora.sweblelocksystem.centrallib.action.HANDSFREE_UNLOCK_SENT";

    /**
     * The create-pending-association result uses EXTRA_CREATE_PENDING_KEY_RESULT with the
     * CR_PEND_KEY_RES_* codes declared further down.
     */
    public static final String ACTION_CREATE_PENDING_ASSOCIATION_FINISHED = "com.dalvora.sweblelocksystem.centrallib.action.CREATE_PENDING_ASSOCIATION_FINISHED";
    public static final String EXTRA_CREATE_PENDING_KEY_RESULT = "com.dalvora.sweblelocksystem.centrallib.extra.CREATE_PENDING_KEY_RESULT";

    /**
     * Internet status extra, with 0 for no internet and 1 for internet available, as declared just
     * below.
     */
    public final static String EXTRA_INTERNET_STATUS =
            "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_INTERNET_STATUS";

    public final static int EXTRA_INTERNET_STATUS_HAS_NO_INTERNET = 0;
    public final static int EXTRA_INTERNET_STATUS_HAS_INTERNET = 1;

    public static final String ACTION_INTERNET_CONNECTED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_INTERNET_CONNECTED";
    public static final String ACTION_INTERNET_DISCONNECTED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_INTERNET_DISCONNECTED";

    /**
     * Phone-state extra that goes with ACTION_PHONE_STATE.
     */
    public static final String EXTRA_PHONE_STATE = "com.dalvora.sweblelocksystem.centrallib.action.extra_phone_state";

    public static final String ACTION_PHONE_STATE = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_PHONE_STATE";

    /**
     * Extras for ACTION_GW_LOCK_STATE_CHANGED: shell protection, door position, away mode and
     * unlock status of the lock, plus the detector and gateway ids.
     */
    public static final String EXTRA_GW_LOCKSTATE_SHELL_PROTECTION =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_LOCKSTATE_SHELL_PROTECTION";
    public static final String EXTRA_GW_LOCKSTATE_DOORPOSITION =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_LOCKSTATE_DOORPOSITION";
    public static final String EXTRA_GW_LOCKSTATE_AWAYMODE =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_LOCKSTATE_AWAYMODE";
    public static final String EXTRA_GW_LOCKSTATE_UNLOCKSTATUS =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_LOCKSTATE_UNLOCKSTATUS";
    public static final String EXTRA_GW_LOCKSTATE_DX_ID =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_LOCKSTATE_DX_ID";
    public static final String EXTRA_GW_LOCKSTATE_GW_ID =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_LOCKSTATE_GW_ID";

    /**
     * Extras for ACTION_GW_STATE_CHANGED: the gateway state, a disconnect reason and the same pair
     * of detector and gateway ids.
     */
    public static final String EXTRA_GW_STATE_STATE =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_STATE_STATE";

    public static final String EXTRA_GW_STATE_DISC_REASON =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_STATE_DISC_REASON";

    public static final String EXTRA_GW_STATE_DX_ID =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_STATE_DX_ID";

    public static final String EXTRA_GW_STATE_GW_ID =
            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_STATE_GW_ID";



    /**
     * Association success, battery info and HTTP 401 notifications; battery data travels under
     * EXTRA_BATT_INFO.
     */
    public static final String ACTION_ASSOCIATED_SUCCESS = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_ASSOCIATED_SUCCESS";

    public static final String ACTION_BATT_INFO = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SWE_LOCK_SYSTEM_BATT_INFO";

    public static final String ACTION_HTTP_UNAUTHORIZED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_HTTP_UNAUTHORIZED";

    // Intent extras
    public static final String EXTRA_BATT_INFO = "com.dalvora.sweblelocksystem.centrallib.extra.BATT_INFO";
    /**
     * In/out codes: IN is 1 and OUT is 0. The WAS_CHANGED pair below reuses 0 and 1 for a separate
     * flag, so the extra key tells them apart.
     */
    public static final int IN_OUT_STATUS_IN = 1;
    public static final int IN_OUT_STATUS_OUT = 0;
    public static final int IN_OUT_WAS_NOT_CHANGED = 0;
    public static final int IN_OUT_WAS_CHANGED = 1;
    /**
     * Extra holding the association PIN that goes with ACTION_ASSOCIATION_PIN_REQUESTED.
     */
    public static final String EXTRA_ASSOCIATION_PIN = "com.dalvora.sweblelocksystem.centrallib.extra.ASSOCIATION_PIN";

    /**
     * Authentication state codes for EXTRA_AUTH_STATE, ordered from not authenticated through
     * authenticating to authenticated, with disconnecting last.
     */
    public static final int AUTH_STATE_NOT_AUTHENTICATED = 0;
    public static final int AUTH_STATE_AUTHENTICATING = 1;
    public static final int AUTH_STATE_AUTHENTICATED = 2;
    public static final int AUTH_STATE_DISCONNECTING = 3;

    /**
     * Connection state codes. The check_* helpers compare localConnectionState against them, and
     * each helper acts only in the states it names.
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_DISCONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTING_BUSY = 3;
    public static final int CONNECTION_STATE_CONNECTED_CONFIGURING = 4;
    public static final int CONNECTION_STATE_CONNECTED = 5;
    public static final int CONNECTION_STATE_REPAIR = 6;


    /**
     * Extra carrying RSSI values as a single string, as the name says, with no structured form.
     */
    public static final String EXTRA_DRSSI_VALUES_STRING = "com.dalvora.sweblelocksystem.centrallib.extra.DRSSI_VALUES_STRING";


    /**
     * Codes compared against scanStats[index][4]. A value equal to ADV_CONNECTING_OR_CONNECTED for
     * the associating device stops its procedure with MITM_ATTACK in
     * check_not_connecting_or_connected_before_connecting.
     */
    public static final int ADV_NORMAL = 0;
    public static final int ADV_CONNECTING_OR_CONNECTED = 1 ;

    /**
     * Calibration progress actions; the quality actions carry the two
     * EXTRA_CALIBRATION_RSSI_QUALITY_* values declared below.
     */
    public static final String ACTION_CALIBRATION_RECEIVED_DRSSI = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_RECEIVED_DRSSI";
    public static final String ACTION_CALIBRATION_STARTING_SCAN = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_STARTING_SCAN";
    public static final String ACTION_CALIBRATION_SCAN_UP = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_SCAN_UP";
    public static final String ACTION_CALIBRATION_SCAN_QUALITY = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_SCAN_QUALITY";
    public static final String ACTION_CALIBRATION_QUALITY = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_QUALITY";
    public static final String ACTION_CALIBRATION_FAILED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_FAILED";
    public static final String ACTION_CALIBRATION_TIMED_OUT = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_TIMED_OUT";
    public static final String ACTION_CALIBRATION_MID_FINISHED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_MID_FINISHED";
    public static final String ACTION_CALIBRATION_CLOSE_FINISHED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_CLOSE_FINISHED";
    public static final String ACTION_CALIBRATION_READY = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_READY";
    public static final String ACTION_CALIBRATION_PROCEDURE_READY = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_PROCEDURE_READY";

    public static final String EXTRA_CALIBRATION_RSSI_QUALITY_VALUE = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_CALIBRATION_RSSI_QUALITY_VALUE";
    public static final String EXTRA_CALIBRATION_RSSI_QUALITY_WORST_VALUE = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_CALIBRATION_RSSI_QUALITY_WORST_VALUE";




    /**
     * Result codes for EXTRA_CREATE_PENDING_KEY_RESULT: 0 means success and 1 to 4 name which
     * limit stopped the pending key.
     */
    public static final int CR_PEND_KEY_RES_SUCCESS = 0;
    public static final int CR_PEND_KEY_RES_MAX_KEY_FOBS_PENDING = 1;
    public static final int CR_PEND_KEY_RES_MAX_PENDING_KEYS = 2;
    public static final int CR_PEND_KEY_RES_MAX_ADMINS = 3;
    public static final int CR_PEND_KEY_RES_NO_AVAILABLE_KEYS = 4;

    /**
     * Scan result broadcast carrying the scanned device id and its RSSI.
     */
    public static final String ACTION_SCAN_RESULT = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SCAN_RESULT";
    public static final String EXTRA_SCAN_RESULT_DEVICE_ID = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SCAN_RESULT_DEVICE_ID";
    public static final String EXTRA_SCAN_RESULT_RSSI = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_SCAN_RESULT_RSSI";


    public static final String ACTION_DOOR_POS_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.DOOR_POS_UPDATED";

    /**
     * Kind codes for EXTRA_PROCEDURE. Each start* helper passes one of them to both broadcast
     * helpers: DET_CONFIG goes with DoorLockProcedure, HANDSFREE with UnlockProcedure2, CALIBRATE
     * with CalibrationProcedure and GW_CONNECT with GatewayController.
     */
    public static final int PROCEDURE_DIRECT_UNLOCK = 0;
    public static final int PROCEDURE_AUTO_UNLOCK = 1;
    public static final int PROCEDURE_BACKGROUND_UNLOCK = 2;
    public static final int PROCEDURE_ADMIN_ASSOCIATE = 3;
    public static final int PROCEDURE_DET_CONFIG = 4;
    public static final int PROCEDURE_KEY_APP_ASSOCIATE = 5;
    public static final int PROCEDURE_MODE_CHANGE = 6;
    public static final int PROCEDURE_HANDSFREE = 7;
    public static final int PROCEDURE_CALIBRATE = 8;
    public static final int PROCEDURE_GW_CONNECT = 9;


    /**
     * DX token hash actions; the result travels in EXTRA_DX_TOKEN_HASH_RESULT as
     * DX_TOKEN_HASH_SUCCESS or DX_TOKEN_HASH_FAILURE.
     */
    public static final String ACTION_PROCEDURE_READY_CMDS  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS";
    public static final String ACTION_DX_TOKEN_HASH_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DX_TOKEN_HASH_RECEIVED";
    public static final String EXTRA_DX_TOKEN_HASH_RESULT = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DX_TOKEN_HASH_RESULT";

    public static final int DX_TOKEN_HASH_SUCCESS = 5;
    public static final int DX_TOKEN_HASH_FAILURE = 6;

    /**
     * Busy/idle notices for server authentication, with the token hash itself under
     * EXTRA_TOKEN_HASH.
     */
    public static final String ACTION_DX_SERVER_AUTH_BUSY  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DX_SERVER_AUTH_BUSY";
    public static final String ACTION_DX_SERVER_AUTH_IDLE  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DX_SERVER_AUTH_IDLE";
    public static final String EXTRA_TOKEN_HASH = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN_HASH";

    // Gateway
    public static final String ACTION_GW_STATE_ACKED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_STATE_ACKED";

    /**
     * Gateway actions. Most come in pairs of a received or success action and a failed action, and
     * the matching EXTRA_GW_* keys hold JSON payloads, progress or the GSS value.
     */
    public static final String ACTION_GW_LOCK_STATE_CHANGED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_LOCK_STATE_CHANGED";

    public static final String ACTION_GW_STATE_CHANGED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_STATE_CHANGED";

    public static final String ACTION_GW_TOKEN_HASH_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_TOKEN_HASH_RECEIVED";

    public static final String ACTION_GW_ASSOCIATED_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_ASSOCIATED_RECEIVED";
    public static final String ACTION_GW_ASSOCIATED_FAILED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_ASSOCIATED_FAILED";

    public static final String ACTION_GW_KEYS_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_KEYS_RECEIVED";
    public static final String EXTRA_GW_KEYS_RECEIVED_JSON  = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_GW_KEYS_RECEIVED_JSON";

    public static final String ACTION_GW_ALL_PARAMS_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_ALL_PARAMS_RECEIVED";
    public static final String ACTION_GW_ALL_PARAMS_FAILED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_ALL_PARAMS_FAILED";
    public static final String ACTION_GW_PARAM_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_PARAM_RECEIVED";
    public static final String EXTRA_GW_PARAM_TYPE  = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_PARAM_TYPE";
    public static final String EXTRA_GW_PROGRESS  = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_PROGRESS";

    public static final String ACTION_GW_GSS_UPDATED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_GSS_UPDATED";
    public static final String ACTION_GW_GSS_UPDATE_FAILED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_GSS_UPDATE_FAILED";
    public static final String EXTRA_GW_GSS_UPDATED_GSS = "com.dalvora.sweblelocksystem.extra_gss_updated_gss";

    public static final String ACTION_GW_PROGRESS  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_PROGRESS";

    public static final String ACTION_GW_CONFIGURE_FINISHED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_CONFIGURE_FINISHED";
    public static final String ACTION_GW_KEY_DELETED_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_KEY_DELETED_RECEIVED";
    public static final String EXTRA_GW_KEY_DELETED_RECEIVED_JSON  = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_KEY_DELETED_RECEIVED_JSON";

    public static final String ACTION_GW_KEY_CREATED_RECEIVED  = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_KEY_CREATED_RECEIVED";
    public static final String EXTRA_GW_KEY_CREATED_RECEIVED_JSON  = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_KEY_CREATED_RECEIVED_JSON";

    public static final String EXTRA_GW_ASSOCIATED_RECEIVED_JSON  = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_ASSOCIATED_RECEIVED_JSON";
    public static final String EXTRA_ACTION_GW_ASSOCIATED_FAILED_DX_ID  = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_ACTION_GW_ASSOCIATED_FAILED_DX_ID";

    public static final String EXTRA_GW_CONFIGURE_GSS = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_CONFIGURE_GSS";
    public static final String EXTRA_GW_CONFIGURE_RESULT = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_CONFIGURE_RESULT";

    /**
     * Asks for the master PIN to be set on a gateway.
     */
    public static final String ACTION_SET_MASTER_PIN_FOR_GW = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_SET_MASTER_PIN_FOR_GW";



    /**
     * Gateway and network status extras; the network status uses the three codes 1 wifi, 2 WWAN
     * and 3 not reachable declared below.
     */
    public static final String EXTRA_TOKEN  = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN";
    public static final String EXTRA_GW_STATUS  = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_GW_STATUS";
    public static final String ACTION_GW_STATUS = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_STATUS";
    public static final String ACTION_NETWORK_STATUS = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_NETWORK_STATUS";
    public static final String EXTRA_NETWORK_STATUS = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_NETWORK_STATUS";

    public final static int EXTRA_NETWORK_STATUS_WIFI = 1;
    public final static int EXTRA_NETWORK_STATUS_WWAN = 2;
    public final static int EXTRA_NETWORK_STATUS_NOT_REACHABLE = 3;

    /**
     * Status report action, whose data and type travel under the two keys that follow.
     */
    public static final String ACTION_STATUS_REPORT = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_REPORT";
    public static final String ACTION_STATUS_REPORT_EXTRA_DATA = "com.dalvora.sweblelocksystem.status_report_extra_data" ;
    public static final String ACTION_STATUS_REPORT_EXTRA_TYPE= "com.dalvora.sweblelocksystem.status_report_extra_type" ;

    /**
     * Battery status actions; the level travels under ACTION_STATUS_BATTERY_EXTRA_LEVEL.
     */
    public static final String ACTION_STATUS_BATTERY_EXTRA_LEVEL = "com.dalvora.sweblelocksystem.status_battery_extra_level" ;

    public static final String ACTION_STATUS_BATTERY = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY";

    public static final String ACTION_STATUS_BATTERY_WARNING = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY_WARNING";


    public static final String ACTION_STATUS_BATTERY_ACCEPT = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY_ACCEPT";
    public static final String ACTION_STATUS_BATTERY_ACCEPT_MODE = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY_ACCEPT_MODE";

    public static final String ACTION_NEW_KEY_RECEIVED = "com.dalvora.sweblelocksystem.action_new_key_received" ;

    /**
     * Static counter of busy advertisements from the associating device seen while in CONNECTING.
     * The first one is tolerated; once the counter is 1 or more, the next one stops the procedure
     * with MITM_ATTACK. Being static, it is shared by all instances.
     */
    private static int no_connecting_adv_in_state_connecting = 0 ;

    /**
     * Key list update action; for unassociations it carries EXTRA_KEY_LIST_UPDATED_REASON set to
     * KEY_LIST_UPDATED_REASON_UNASSOCIATE and the key holder id.
     */
    public static final String ACTION_KEY_LIST_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.KEY_LIST_UPDATED";

    public static final String ACTION_DOOR_HANDLE_STATE_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.DOOR_HANDLE_STATE_UPDATED";

    public static final String ACTION_KEY_ADMIN_DELETED = "com.dalvora.sweblelocksystem.action_key_admin_deleted";
    /**
     * Key activation, password and session-key requests; the session-key request carries its token
     * under EXTRA_ACTION_KEY_REQUEST_SESSIONSKEY_TOKEN.
     */
    public static final String ACTION_KEY_ACTIVATION_REQUESTED = "com.dalvora.sweblelocksystem.action_key_activation_requested";
    public static final String ACTION_KEY_REQUEST_PASSWORD = "com.dalvora.sweblelocksystem.action_key_request_password";
    public static final String ACTION_KEY_REQUEST_SESSIONSKEY = "com.dalvora.sweblelocksystem.action_key_request_sessionkey";
    public static final String EXTRA_ACTION_KEY_REQUEST_SESSIONSKEY_TOKEN = "com.dalvora.sweblelocksystem.extra_sessionkey_token";

    public static final String ACTION_KEY_DOORBELL = "com.dalvora.sweblelocksystem.action_key_admin_deleted";


    public static final String EXTRA_KEY_ADMIN_DELETED_KEY_HOLDER_ID = "com.dalvora.sweblelocksystem.extra_key_admin_deleted_key_holder_id";
    public static final String EXTRA_KEY_DOORBELL_KEY_HOLDER_ID = "com.dalvora.sweblelocksystem.extra_key_admin_deleted_key_holder_id";
    /**
     * Key id extra and code-created action, used by callers of the code management methods further
     * down.
     */
    public static final String EXTRA_KEY_ID = "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_KEY_ID";
    public static final String ACTION_CODE_CREATED = "com.dalvora.sweblelocksystem.ACTION_CODE_CREATED";

/**
 * Sent when a detector's code list changes.
 */
public static final String ACTION_CODE_LIST_UPDATED = "com.dalvora.sweblelocksystem.action_code_list_updated";


    /**
     * Detector configuration and master PIN actions for the DoorLockProcedure flow.
     */
    public static final String ACTION_DET_CONFIG_UPDATE_DEVICE_FINISHED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DET_CONFIG_UPDATE_DEVICE_FINISHED";
    public static final String ACTION_CHANGE_MASTER_PIN_REQUESTED = "com.dalvora.sweblelocksystem.centrallib.action.CHANGE_MASTER_PIN_REQUESTED";
    public static final String ACTION_MASTER_PIN_REQUESTED = "com.dalvora.sweblelocksystem.centrallib.action.MASTER_PIN_REQUESTED";
    public static final String ACTION_USING_DEFAULT_MASTER_ACTIVATION_CODE = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_USING_DEFAULT_MASTER_ACTIVATION_CODE";

    /**
     * Sent by processCmdRsp after an UNASSOCIATE_RSP_V5 removes a detector from the database and
     * the in-memory list.
     */
    public static final String ACTION_DEVICE_LIST_CHANGED = "com.dalvora.sweblelocksystem.centrallib.action.DEVICE_LIST_CHANGED";

    public static final String ACTION_DETECTOR_PROT_VERSION_TOO_LOW = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DETECTOR_PROT_VERSION_TOO_LOW";


    /**
     * Numeric values of EXTRA_PROCEDURE_RESULT. broadcastProcedureResult maps each named
     * SessionResult to one of these; the numbering is fixed, so receivers can compare against the
     * constants.
     */
    public static final int PROCEDURE_RESULT_SUCCESS = 0;
    public static final int PROCEDURE_RESULT_STOPPED = 1;
    public static final int PROCEDURE_RESULT_TIMEOUT = 2;
    public static final int PROCEDURE_RESULT_DISCONNECTED = 3;
    public static final int PROCEDURE_RESULT_FAILURE = 4;
    public static final int PROCEDURE_RESULT_FAILURE_NOT_ASSOCIATED = 5;
    public static final int PROCEDURE_RESULT_NO_KEYS_AVAILABLE = 6;
    public static final int PROCEDURE_RESULT_MITM_ATTACK = 7;
    public static final int PROCEDURE_RESULT_KICKED_OUT = 8;
    public static final int PROCEDURE_RESULT_STOPPED_NO_INTERNET = 9;
    public static final int PROCEDURE_RESULT_SUCCESS_NO_INTERNET = 10;
    public static final int PROCEDURE_RESULT_PROT_VERSION_TOO_LOW = 11;
    public static final int PROCEDURE_RESULT_STOPPED_LOW_BATTERY = 12;
    public static final int PROCEDURE_RESULT_STOPPED_NEED_LOGIN = 13;
    public static final int PROCEDURE_RESULT_STOPPED_SERVER_AUTH_FAILED = 14;
    public static final int PROCEDURE_RESULT_FAILURE_BAD_PASSWORD = 15;






    /**
     * Values of EXTRA_PROCEDURE_STATUS, one per ServiceState case that broadcastProcedureStatus
     * handles.
     */
    public static final int PROCEDURE_STATUS_STARTING = 0;
    public static final int PROCEDURE_STATUS_IDLE = 1;
    public static final int PROCEDURE_STATUS_BUSY = 2;
    public static final int PROCEDURE_STATUS_STOPPING = 3;

    /**
     * Reason code 100 for EXTRA_KEY_LIST_UPDATED_REASON; it sits well above the other small codes
     * here.
     */
    public static final int KEY_LIST_UPDATED_REASON_UNASSOCIATE = 100;

    public static final String EXTRA_KEY_LIST_UPDATED_REASON = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_KEY_LIST_UPDATED_REASON";
    public static final String EXTRA_KEY_LIST_UPDATED_UNASSOCIATE_KEY_HOLDER_ID = "com.dalvora.sweblelocksystem.centrallib.action.EXTRA_KEY_LIST_UPDATED_REASON_KEY_HOLDER_ID";


    /**
     * Static, and written only by appEnteredBackground and appEnteredForeground. It starts as
     * null, so until one of them runs, every queued restart that tests for FOREGROUND or
     * BACKGROUND is skipped and a BACKGROUND unlock request is dropped.
     */
    public static AppState APP_CURRENT_STATE;

    /**
     * Static and set by each constructor call, so the most recently constructed instance decides
     * the value.
     */
    public static SwVersion SW_VERSION;

    /**
     * Static ReadyCheck behind isLoggedIn; null until setIAppCurrentState is called.
     */
    private static ReadyCheck mAppCurrentState;

    /**
     * Null until initialize() runs, and every method that iterates it throws NullPointerException
     * before then. initialize, deleteDetector and refreshAllDetectors replace it with a fresh
     * database load, while processCmdRsp removes entries in place. The association handlers
     * receive it as a constructor argument.
     */
    private ArrayList<SweDevice> mAssociatedDetectors;

    /**
     * Receivers of scan results. startScan and startScanForService set the device one; startGwScan
     * sets the gateway one. mDiscoveryCb and mGWDiscoveryCb forward to them, so each scan start
     * replaces the previous receiver.
     */
    private LockConnection mDeviceDiscoveryCallback;
    private LockConnectionBase mGwDiscoveryCallback;


    /**
     * Set by startScan. When true, mDiscoveryCb drops every advertisement that PacketCodec does
     * not flag as association mode.
     */
    private boolean mOnlyAssociationMode = false;

    /**
     * Rows are chosen by get_index: column 0 holds a device id, or -1 for a free row. Column 3 is
     * checked against ADV_INTERVAL_MITM_PROTECTION and column 4 against
     * ADV_CONNECTING_OR_CONNECTED. Java fills a new array with zeros, so every column starts at 0.
     */
    private long[][] scanStats = new long[100][5];

    /**
     * State tested by the check_* helpers; it starts at CONNECTION_STATE_DISCONNECTED.
     */
    private int localConnectionState = CONNECTION_STATE_DISCONNECTED;
    /**
     * Lower bound for scanStats[index][3]. A value below it for the associating device stops that
     * detector's procedure with MITM_ATTACK.
     */
    private static final int ADV_INTERVAL_MITM_PROTECTION = 900;


    public static final String ACTION_DISCONNECTED_KEY_DISABLED = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DISCONNECTED_KEY_DISABLED" ;
    public static final String ACTION_UNLOCK_STATUS_UPDATED = "com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_STATUS_UPDATED" ;

    /**
     * Static like SW_VERSION and also overwritten by every constructor call.
     */
    public static DeviceType DEVICE_TYPE;

    /**
     * -1 until an associate or unlock call sets it. The check_* helpers compare a device id
     * against it, so they act only on the detector most recently passed to one of those calls.
     */
    private long associatingDeviceId = -1;

    private List<KeyEventSamples> mLogs;

    /**
     * associatingDetector is set together with associatingDeviceId, and the check_* helpers stop
     * its procedure. configGwDetector is set by setConfGwDevice, and both app-state methods notify
     * its procedure.
     */
    SweDevice associatingDetector = null;
    SweDevice configGwDetector = null;
    /**
     * Created only in initialize(). Every scan, address update and sendData call goes through it.
     */
    private AuthenticationManager2 mAuthManager;

    /**
     * One shared thread runs every queued-procedure timeout from all detectors and instances, so
     * the timers fire one at a time and never on the caller's thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private static int count =0;

    /**
     * Only stores the version and device type in the static fields and creates the log list. The
     * detector list and auth manager stay null until initialize() is called.
     */
    public LockSystem(SwVersion sw_version, DeviceType device_type)
    {
        SW_VERSION = sw_version;
        DEVICE_TYPE = device_type;
        mLogs = new ArrayList<>();
    }

    /**
     * Static, so it can be called without an instance. Without a ReadyCheck set through
     * setIAppCurrentState it returns false; otherwise the check's own isReady answer is returned.
     */
    public static boolean isLoggedIn()
    {
        if (mAppCurrentState == null)
        {
            return false;
        }
        else
        {
            return mAppCurrentState.isReady();
        }
    }

    /**
     * An instance method that writes a static field, so the last call on any instance decides what
     * isLoggedIn reports for all of them.
     */
    public void setIAppCurrentState(ReadyCheck appCurrentState)
    {
        mAppCurrentState = appCurrentState;
    }

    public void disconnectDevice(SweDevice detector)
    {
    }


    public void connectDevice(SweDevice detector)
    {
    }

    /**
     * Returns the field itself, so a caller that adds or removes entries changes what the scan
     * callbacks and lookups see. It is null before initialize().
     */
    public ArrayList<SweDevice> getAllDetectors()
    {
        return mAssociatedDetectors;
    }



    /**
     * Linear search by device id that returns the first match, or null when no detector has that
     * id. Same logic as the private deviceForId.
     */
    public SweDevice getDetectorForDeviceId(long deviceId)
    {
        for (SweDevice detector : getAllDetectors()) {
            if (detector.getDeviceId() ==deviceId)
            {
                return detector ;
            }
        }
        return null;
    }

    /**
     * Looks the detector up by id and deletes the list's own object rather than the argument.
     * Afterwards the list is reloaded from the database and the Bluetooth layer gets the new
     * address list. An unknown id only logs and changes nothing.
     */
    public void deleteDetector(SweDevice detector)
    {
        SweDevice existing = deviceForId(detector.getDeviceId());
        if (existing == null) {
            Logger2.logError(TAG, String.format("Device with id %d does not exist", detector.getDeviceId()));
            return;
        }

        DatabaseHelper.getInstance().deleteDetector(existing);
        mAssociatedDetectors = internalGetAllDetectors();
        mAuthManager.getBluetooth().updateAddresses(getAssociatedAddresses());
    }


    /**
     * Sets the shared state first, so queued background restarts that check it can fire, then
     * calls onStart2 on each associated detector's running procedure and on the gateway-config
     * detector's procedure. Detectors without a procedure are skipped.
     */
    public void appEnteredBackground()
    {
        APP_CURRENT_STATE = AppState.BACKGROUND;

        for (SweDevice detector : mAssociatedDetectors)
        {
            Procedure procedure =  detector.getProcedure();
            if (procedure != null)
            {
                procedure.onStart2();
            }
        }

        if (configGwDetector != null)
        {
            Procedure procedure =  configGwDetector.getProcedure();
            if (procedure != null)
            {
                procedure.onStart2();
            }

        }
    }

    /**
     * Sets FOREGROUND, which the queued restarts of the foreground procedures check, then calls
     * onFinish on each associated detector's running procedure before notifying the gateway-config
     * detector's procedure.
     */
    public void appEnteredForeground()
    {
        APP_CURRENT_STATE = AppState.FOREGROUND;
        for (SweDevice detector : mAssociatedDetectors)
        {
            Procedure procedure =  detector.getProcedure();
            if (procedure != null)
            {
                procedure.onFinish();
            }
        }

        if (configGwDetector != null)
        {
            Procedure procedure =  configGwDetector.getProcedure();
            if (procedure != null)
            {
                procedure.onStart2();
            }
        }
    }

    /**
     * Only a running DoorLockProcedure can request codes. With no procedure, or a procedure of
     * another kind, the request is dropped after a log entry and the caller gets no signal.
     */
    public void sendGetCodes(SweDevice detector, long id, KeyType keyType)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "sendGetCodes called when not in any procedure");
            return;
        }

        else if (procedure instanceof DoorLockProcedure)
        {
            ((DoorLockProcedure)procedure).requestCodes(id, keyType);
        }
        else
            Logger2.logError(TAG, "procedure not instance of DetConfigProcedure: " +
                    procedure.getName());
    }

    /**
     * Same routing as sendGetCodes: only a DoorLockProcedure deletes the code; any other state
     * just logs.
     */
    public void sendDeleteCode(SweDevice detector, SweCode fromCode, long id, KeyType keyType)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "sendSetCode called when not in any procedure");
            return;
        }

        if (procedure instanceof DoorLockProcedure)
        {
            ((DoorLockProcedure)procedure).deleteCode(fromCode, id, keyType);
        }
        else
            Logger2.logError(TAG, "procedure not instance of DetConfigProcedure: " +
                    procedure.getName());
    }

    /**
     * Same routing again. The master PIN goes to DoorLockProcedure.createCode together with the
     * code and key type, and any other state just logs.
     */
    public void sendSetCode(SweDevice detector, SweCode fromCode, long id, String master_pin, KeyType keyType)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "sendSetCode called when not in any procedure");
            return;
        }

        if (procedure instanceof DoorLockProcedure)
        {
            ((DoorLockProcedure)procedure).createCode(fromCode, id, master_pin, keyType);
        }
        else
            Logger2.logError(TAG, "procedure not instance of DetConfigProcedure: " +
                    procedure.getName());
    }

    /**
     * Matches with String.equals, so the address must match the stored one exactly, including
     * letter case. Returns null when no detector has it.
     */
    private SweDevice deviceForAddress(String address)
    {
        for (SweDevice detector : mAssociatedDetectors) {
            if (detector.getBleAddress().equals(address)) {
                return detector;
            }
        }
        return null;
    }

    /**
     * Same search as getDetectorForDeviceId. deleteDetector, updateDetector and
     * updateDetectorPosition use it to confirm a detector is in the list.
     */
    private SweDevice deviceForId(long deviceId)
    {
        for (SweDevice detector : mAssociatedDetectors) {
            if (detector.getDeviceId() ==deviceId)
            {
                return detector ;
            }
        }
        return null;
    }

    /**
     * Returns true as soon as the key's state equals an entry of states, compared with ==. An
     * empty array gives false.
     */
    private boolean keyHasState(DoorKey key, KeyStatus[] states)
    {
        for (KeyStatus state : states) {
            if (key.getKeyState() == state) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only UnlockProcedure and AutoUnlockProcedure react, by sending their unlock command. Other
     * kinds, and no procedure at all, are ignored without a log.
     */
    public void sendUnlockForce(SweDevice detector)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure instanceof UnlockProcedure)
        {
            ((UnlockProcedure)procedure).sendUnlock();
        }
        else if (procedure instanceof AutoUnlockProcedure)
        {
            ((AutoUnlockProcedure)procedure).sendUnlock();
        }
    }

    /**
     * Returns false unless the detector is running a DoorLockProcedure; otherwise the procedure's
     * setDetectorSideChecked answer is returned.
     */
    public boolean setDetectorSide(SweDevice detector,long id, boolean right)
    {
        boolean update = false;

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            update = ((DoorLockProcedure)procedure).setDetectorSideChecked(id, right);
        }

        return update;
    }



    /**
     * Works only during a DoorLockProcedure and passes the detector's own key along with the ids
     * and code. In any other state nothing happens and nothing is logged.
     */
    public void updateManualGwCode(SweDevice sweDevice, long dxId,
                                   String gatewayId, SweCode code)
    {
        Procedure procedure = sweDevice.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            ((DoorLockProcedure)procedure).setManualCode(sweDevice.getKey(), dxId, gatewayId, code);
        }
    }

    /**
     * Uses the five-argument updateDeviceConfig of DoorLockProcedure, which takes the accept flag
     * and activation code; the seven-argument form further down is a separate call.
     */
    public boolean setGwKeyCode(SweDevice detector, boolean accept, long dxId,
                                DoorType doorType, DetectorSide detectorSide,
                                String activationCode )
    {
        boolean update = false;

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            update = ((DoorLockProcedure)procedure).updateDeviceConfig(accept, dxId, doorType, detectorSide, activationCode);
        }

        return update;
    }

    /**
     * False means no DoorLockProcedure was running; true or false from the procedure is passed
     * through unchanged.
     */
    public boolean clearFlash(SweDevice detector, ClearMode clearMode)
    {

        boolean ok = false;
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            ok = ((DoorLockProcedure)procedure).clearFlash(clearMode);
        }
        return ok;
    }

    /**
     * Accepts any procedure kind. True only means the password was handed to a procedure, not that
     * it was accepted.
     */
    public boolean sendPassword(SweDevice detector,  String password)
    {

        Procedure procedure =  detector.getProcedure();
        if (procedure != null )
        {
            procedure.sendPassword(password);
            return true;
        }
        return false;
    }

    /**
     * Hands the session key bytes to whatever procedure is running; with no procedure they are
     * dropped silently.
     */
    public void setSessionKeys(SweDevice detector,  byte[] bytes)
    {

        Procedure procedure =  detector.getProcedure();
        if (procedure != null )
        {
            procedure.setSessionKeys(bytes);
        }
    }

    /**
     * Adds the bought count to the unsynced mobile-key counter and saves it before looking for a
     * procedure, so the counter grows even when no procedure receives onDone. Example: 2 unsynced
     * plus 3 bought stores 5. processCmdRsp resets it to 0 only on a successful ACK for
     * SET_BOUGHT_KEYS_CMD or PREPARE_KEY_CMD.
     */
    public void normalKeysBought(SweDevice detector, int normal_keys)
    {
        detector.setNumMobKeysNotSynced(detector.getNumMobKeysNotSynced() + normal_keys);
        DatabaseHelper.getInstance().updateDetector(detector);

        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "normalKeysBought called when not in any procedure");
            return;
        }

        if (procedure instanceof DoneListener) {
            DoneListener keysBought = (DoneListener) procedure;
            keysBought.onDone();
        } else {
            Logger2.logError(TAG, "IKeysBought interface not implemented in " +
                    procedure.getName());
        }
    }

    /**
     * Saves the detector as given, then passes keysByAdmin and the bar code to the procedure's
     * onEvent. The count is not stored on the detector here.
     */
    public void setBoughtKey(SweDevice detector, int keysByAdmin, String  barCode)
    {
        DatabaseHelper.getInstance().updateDetector(detector);

        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "setBoughtKey called when not in any procedure");
            return;
        }

        if (procedure instanceof EventListener) {
            EventListener setBoughtKeys = (EventListener) procedure;
            setBoughtKeys.onEvent(keysByAdmin, barCode);
        } else {
            Logger2.logError(TAG, "ISetBoughtKeys interface not implemented in " +
                    procedure.getName());
        }
    }

    /**
     * Needs a running procedure that implements StartListener; otherwise the call only logs.
     */
    public void prepareKey(SweDevice detector)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "prepareKey called when not in any procedure");
            return;
        }

        if (procedure instanceof StartListener) {
            StartListener prepareKey = (StartListener) procedure;
            prepareKey.onStart();
        } else {
            Logger2.logError(TAG, "IPrepareKey interface not implemented in " +
                    procedure.getName());
        }

    }

    /**
     * Clears the stats, starts the procedure, then records the detector as the associating one.
     * These fields are set after the start call, whereas unlockDetector sets them before the
     * switch.
     */
    public void adminAssociateDetector(SweDevice detector)
    {
        clear_preipherel_stats();

        startAdminAssociateProcedure(detector);
        this.associatingDeviceId = detector.getDeviceId();
        this.associatingDetector = detector ;
    }

    /**
     * Same order as adminAssociateDetector, but with the key-app association procedure.
     */
    public void keyAppAssociateDetector(SweDevice detector)
    {
        clear_preipherel_stats();

        startKeyAppAssociateProcedure(detector);
        this.associatingDeviceId = detector.getDeviceId();
        this.associatingDetector = detector ;
    }

    /**
     * Records the detector as the associating one before the switch, so every request kind marks
     * it, including a BACKGROUND request that ends up starting nothing.
     */
    public void unlockDetector(SweDevice detector, UnlockRequest unlockRequest) {
        clear_preipherel_stats();

        this.associatingDeviceId = detector.getDeviceId();
        this.associatingDetector = detector ;
        switch(unlockRequest) {
            case MODE_CHANGE_CONNECTION:
            {
                startModeChangeProcedure(detector);
                break;
            }
            case HANDSFREE:
            {
                // Protocol version 9 or lower gets the plain mode whatever getLockAfterUnlock
                // says. From version 10 up, a value of exactly 1 selects the _LOCK variant and any
                // other value the plain one.
                if (detector.getProtocolVersion() <=9)
                {
                    detector.setUnlockType(UnlockMode.HANDSFREE_UNLOCK);
                }
                else
                {
                    if  ( detector.getLockAfterUnlock() == 1)
                    {
                        detector.setUnlockType(UnlockMode.HANDSFREE_UNLOCK_LOCK);

                    }
                    else
                    {
                        detector.setUnlockType(UnlockMode.HANDSFREE_UNLOCK);

                    }
                }
                startHandsfreeProcedure(detector);
                break;
            }

            case DIRECT:
            {
                // Direct unlock always uses DIRECT_UNLOCK, whatever the protocol version or
                // lock-after-unlock setting.
                detector.setUnlockType(UnlockMode.DIRECT_UNLOCK);
                startDirectUnlockProcedure(detector);
                break;
            }



            case AUTO:
            {
                // Only the old-protocol path writes the unlock timeout, with 45. For version 10
                // and up the detector keeps the timeout it already had, and only the mode is
                // chosen.
                if (detector.getProtocolVersion() <=9)
                {
                    detector.setUnlockTimeout(45);
                    detector.setUnlockType(UnlockMode.AUTO_UNLOCK);
                }
                else
                {
                    if  ( detector.getLockAfterUnlock() == 1)
                    {
                        detector.setUnlockType(UnlockMode.AUTO_UNLOCK_LOCK);

                    }
                    else
                    {
                        detector.setUnlockType(UnlockMode.AUTO_UNLOCK);

                    }
                }
                startAutoUnlockProcedure(detector);
                break;
            }
            case BACKGROUND:
            {
                // Starts nothing unless the shared state is BACKGROUND. In foreground, or before
                // any state is set, the request is dropped with no log and no broadcast.
                if (APP_CURRENT_STATE == AppState.BACKGROUND) {
                    startBackgroundUnlockProcedure(detector);
                }
                break;
            }

            // Every UnlockRequest constant has its own case, so this branch is reached by none of
            // them.
            default:
                break;
        }
    }

    /**
     * ModeChangeHandler sends the mode change at once and DoorLockProcedure applies it through
     * changeMode. No procedure or another kind fails both instanceof tests and nothing happens.
     */
    public void changeMode(SweDevice detector, ChangeModeCmd.Mode mode) {
        Procedure procedure = detector.getProcedure();
        if (procedure instanceof ModeChangeHandler) {
            Logger2.logDebug(TAG, "((ModeChangeProcedure) procedure).sendChangeMode(changeModeType);");
            ((ModeChangeHandler) procedure).sendModeChange(mode);
        }
        else if (procedure instanceof DoorLockProcedure) {
            Logger2.logDebug(TAG, "((ModeChangeProcedure) procedure).sendChangeMode(changeModeType);");
            ((DoorLockProcedure) procedure).changeMode(mode);
        }
    }

    /**
     * Unlike changeMode, only ModeChangeHandler reacts, and it queues the mode change instead of
     * sending it.
     */
    public void changeModeForce(SweDevice detector, ChangeModeCmd.Mode mode) {
        Procedure procedure = detector.getProcedure();
        if (procedure instanceof ModeChangeHandler) {
            Logger2.logDebug(TAG, "((ModeChangeProcedure) procedure).sendChangeMode(changeModeType);");
            ((ModeChangeHandler) procedure).queueModeChange(mode);
        }
    }

    /**
     * Procedure already running for this detector -> restart once it finishes or after a timeout.
     * No procedure running -> create a new admin association procedure.
     */
    private void startAdminAssociateProcedure(final SweDevice detector) {

        // Only one procedure runs per detector. This test and the slot assignment in the create
        // branch are what keep it that way; the queuing branch lets a second request wait without
        // replacing the first.
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startAdminAssociateProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            // Each queued start has its own flag and timeout. Whichever of the result and the
            // timeout claims the flag first handles the restart, and the other does nothing.
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            // The extra listener waits on the running procedure and does not stop it, so the new
            // association starts only after that procedure reports a result or the timer fires.
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        // cancel(false) does not interrupt a timer task that has already begun;
                        // that task then fails its compareAndSet on the flag and does nothing.
                        timeout.cancel(false);
                    }
                    // Clearing the slot before the recursive call makes that call take the create
                    // branch. If the app has left the foreground, the slot stays empty and the
                    // queued association is dropped with no broadcast.
                    detector.setProcedure(null);
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND) {
                        startAdminAssociateProcedure(detector);
                    }

                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });

            // Worked case: if the app is in background when the 2000 ms timer fires, the first
            // test fails before compareAndSet runs, so the flag stays unclaimed. A result that
            // arrives later can still claim it and restart the association once the app is in
            // foreground.
            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        // queuedTimeout holds only this task, so no other detector's timeout is
                        // touched here.
                        if (queuedTimeout.get() != null)
                        {
                            queuedTimeout.get().cancel(false);
                        }
                        // The old procedure is only detached here, not stopped. Clearing the slot
                        // is what makes the recursive call below create a new procedure instead of
                        // queuing again. The old procedure's own listener clears the slot only
                        // while it still holds that procedure, so its later result leaves the new
                        // one in place.
                        detector.setProcedure(null);
                        startAdminAssociateProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));

        } else {
            // The handler receives the auth manager, the detector and the shared detector list.
            AssociationHandler associationProcedure = new AssociationHandler (mAuthManager,
                    detector, mAssociatedDetectors);

            // The slot is filled before start(), so any callback fired during start already finds
            // this procedure in the slot and the identity check in onProcedureResult passes.
            detector.setProcedure(associationProcedure);
            associationProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == associationProcedure) {
                        detector.setProcedure(null);
                    }
                    // The result is broadcast whatever it is, and the slot is cleared before that,
                    // so a receiver that starts a new procedure for this detector finds it free.
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_ADMIN_ASSOCIATE);
                    // Pushes the addresses of mAssociatedDetectors to the Bluetooth layer after
                    // every result, success or not, so scanning sees the list as it stands after
                    // the procedure ran.
                    mAuthManager.getBluetooth().updateAddresses(getAssociatedAddresses());
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    // Each status change is broadcast with PROCEDURE_ADMIN_ASSOCIATE so receivers
                    // can tell it from other kinds of procedure on the same detector.
                    broadcastProcedureStatus(detector, status, PROCEDURE_ADMIN_ASSOCIATE);
                }
            });
        }
    }

    /**
     * Unlike the other starters, a request that finds any procedure running is only logged and
     * dropped: no listener, no timer, no later restart.
     */
    private void startModeChangeProcedure(final SweDevice detector) {

        if (detector.getProcedure() != null) {
            Logger2.logDebug(TAG, "Mode CHange already running change mode: ");
        } else {
            Logger2.logDebug(TAG, "Start Mode change procddure: ");
            ModeChangeHandler modeChange = new ModeChangeHandler(mAuthManager,
                    detector);

            detector.setProcedure(modeChange);
            modeChange.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    // Clears the slot only while it still holds this ModeChangeHandler, so a
                    // procedure placed there later is not removed by this result.
                    if (detector.getProcedure() == modeChange) {
                        detector.setProcedure(null);
                    }
                    // Broadcast as PROCEDURE_MODE_CHANGE, the code receivers use to tell it from
                    // the unlock kinds that abortUnlock also stops.
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_MODE_CHANGE);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_MODE_CHANGE);
                }
            });
        }
    }

    private void startAutoUnlockProcedure(final SweDevice detector) {
        // Same queue-behind scheme as the association starter: a one-shot flag decides whether the
        // running procedure's result or the 2000 ms timer triggers the restart, and both paths
        // restart only in foreground.
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startAutoUnlockProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();

            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    // compareAndSet lets only the first of the result and the timer act. If the
                    // timer already restarted the procedure, this late result returns here.
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    // A queued auto unlock restarts only in foreground; in background the request
                    // is lost once the running procedure ends.
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND) {
                        startAutoUnlockProcedure(detector);
                    }

                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });

            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        // Detaches the old procedure without stopping it. Its own listener later
                        // finds a different object in the slot, leaves it in place, and still
                        // broadcasts the old procedure's result.
                        detector.setProcedure(null);
                        startAutoUnlockProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            AutoUnlockProcedure associationProcedure = new AutoUnlockProcedure(mAuthManager,
                    detector);

            // Same order as the other create branches: fill the slot, then start, so synchronous
            // callbacks see this procedure.
            detector.setProcedure(associationProcedure);
            associationProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == associationProcedure) {
                        detector.setProcedure(null);
                    }
                    // Broadcast with PROCEDURE_AUTO_UNLOCK after the slot is freed, on every
                    // result.
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_AUTO_UNLOCK);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_AUTO_UNLOCK);
                }
            });
        }
    }

    /**
     * Same scheme as the auto unlock starter, but both restart conditions test for BACKGROUND. A
     * queued background unlock is therefore dropped if the app is in foreground when the running
     * procedure ends.
     */
    private void startBackgroundUnlockProcedure(final SweDevice detector) {
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startBackgroundUnlockProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    // Only in background does the waiting request start a SimpleUnlockProcedure.
                    if (APP_CURRENT_STATE == LockSystem.AppState.BACKGROUND) {
                        startBackgroundUnlockProcedure(detector);
                    }

                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });

            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // The timer also acts only in background; in foreground the flag stays
                    // unclaimed and the running procedure's result decides later.
                    if (APP_CURRENT_STATE == LockSystem.AppState.BACKGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        detector.setProcedure(null);
                        startBackgroundUnlockProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            // The background path uses SimpleUnlockProcedure, unlike direct unlock, which uses
            // UnlockProcedure.
            SimpleUnlockProcedure associationProcedure = new SimpleUnlockProcedure(mAuthManager,
                    detector);

            detector.setProcedure(associationProcedure);
            associationProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == associationProcedure) {
                        detector.setProcedure(null);
                    }
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_BACKGROUND_UNLOCK);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_BACKGROUND_UNLOCK);
                }
            });
        }
    }

    /**
     * Same queue-behind scheme with FOREGROUND checks; a request made while a procedure runs waits
     * for it or for the 2000 ms timer.
     */
    private void startDirectUnlockProcedure(final SweDevice detector) {
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startDirectUnlockProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    // The recursive call runs only in foreground, and by then the slot has been
                    // cleared, so it creates the UnlockProcedure.
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND) {
                        startDirectUnlockProcedure(detector);
                    }

                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });

            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        // As in the other timers, the old procedure is detached, not stopped,
                        // before the new one is created.
                        detector.setProcedure(null);
                        startDirectUnlockProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            UnlockProcedure associationProcedure = new UnlockProcedure(mAuthManager,
                    detector);

            // Filled before start so that sendUnlockForce, which looks the procedure up through
            // the slot, can reach it from the moment it starts.
            detector.setProcedure(associationProcedure);
            associationProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == associationProcedure) {
                        detector.setProcedure(null);
                    }
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_DIRECT_UNLOCK);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_DIRECT_UNLOCK);
                }
            });
        }
    }

    /**
     * Handsfree uses the same queue-behind scheme with FOREGROUND checks and creates
     * UnlockProcedure2.
     */
    private void startHandsfreeProcedure(final SweDevice detector) {
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startAlwaysOnProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND) {
                        // Restart happens only in foreground; a handsfree request queued in
                        // background is dropped when the running procedure ends.
                        startHandsfreeProcedure(detector);
                    }

                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });

            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        detector.setProcedure(null);
                        startHandsfreeProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            // UnlockProcedure2 is the only kind for which processCmdRsp compares a reported in/out
            // mode with the stored one before saving it.
            UnlockProcedure2 associationProcedure = new UnlockProcedure2(mAuthManager,
                    detector);

            detector.setProcedure(associationProcedure);
            associationProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == associationProcedure) {
                        detector.setProcedure(null);
                    }
                    // Broadcast as PROCEDURE_HANDSFREE, whatever the result.
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_HANDSFREE);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_HANDSFREE);
                }
            });
        }
    }



    /**
     * Differs from the unlock starters: the running procedure is asked to stop through
     * abortUnlock, and the result listener restarts calibration without checking app state.
     */
    private void startCalibrateProcedure(final SweDevice detector) {
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startCalibrateProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    Logger2.logDebug(TAG, "---- startCalibrateProcedure") ;
                    // No app-state test here, so a queued calibration restarts even in background;
                    // only the timer path requires foreground.
                    startCalibrateProcedure(detector);




                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });
            // Stops the running procedure only if it is one of the five unlock or mode-change
            // kinds, and also clears the stats. If stop delivers the result synchronously, the
            // listener runs before the timer is stored, finds no future to cancel and restarts
            // calibration; the timer scheduled afterwards then fails its compareAndSet and does
            // nothing.
            abortUnlock( detector, SessionResult.STOPPED);


            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        detector.setProcedure(null);
                        startCalibrateProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            // The slot is filled before start so that stopDetectorCalibration can find a
            // CalibrationProcedure in it.
            CalibrationProcedure calibrateProcedure = new CalibrationProcedure(mAuthManager,
                    detector);

            detector.setProcedure(calibrateProcedure);
            calibrateProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == calibrateProcedure) {
                        detector.setProcedure(null);
                    }
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_CALIBRATE);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_CALIBRATE);
                }
            });
        }
    }

    /**
     * Same scheme as calibration: abortUnlock stops an unlock or mode-change procedure, and the
     * result listener restarts with no app-state test.
     */
    private void startGwConnectionProcedure(final SweDevice detector) {
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startCalibrateProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    Logger2.logDebug(TAG, "---- startCalibrateProcedure") ;
                    // By this point the flag is claimed and the slot is clear, so this call
                    // creates the GatewayController even when the app is in background.
                    startGwConnectionProcedure(detector);




                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });
            // A DoorLockProcedure, association or calibration is not stopped by abortUnlock, so
            // the gateway connection waits for its result or for the foreground timer.
            abortUnlock( detector, SessionResult.STOPPED);


            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        detector.setProcedure(null);
                        startGwConnectionProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            // The slot is filled before start so that stopGwProcedure, which checks for
            // GatewayController, can stop it.
            GatewayController gatewayProcedure = new GatewayController(mAuthManager,
                    detector);

            detector.setProcedure(gatewayProcedure);
            gatewayProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    Logger2.logDebug(TAG, "gwConnectionProcedure onProcedureFinished " + procedureResult);
                    if (detector.getProcedure() == gatewayProcedure) {
                        detector.setProcedure(null);
                    }
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_GW_CONNECT);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_GW_CONNECT);
                }
            });
        }
    }

    /**
     * Same queue-behind scheme with FOREGROUND checks, but it creates a DoorLockProcedure, the
     * kind most forwarding methods in this class require.
     */
    private void startDetConfigProcedure(final SweDevice detector) {
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startDetConfigProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND) {
                        // Only in foreground does the queued configuration start; otherwise it is
                        // dropped when the running procedure ends.
                        startDetConfigProcedure(detector);
                    }

                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });

            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        detector.setProcedure(null);
                        startDetConfigProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            DoorLockProcedure detConfigProcedure = new DoorLockProcedure(mAuthManager,
                    detector);

            // Once this DoorLockProcedure is in the slot, the code, key, battery and config
            // methods below stop returning their no-procedure defaults.
            detector.setProcedure(detConfigProcedure);
            detConfigProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == detConfigProcedure) {
                        detector.setProcedure(null);
                    }
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_DET_CONFIG);
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_DET_CONFIG);
                }
            });
        }
    }

    /**
     * Clears the stats and then starts or queues the DoorLockProcedure for this detector.
     */
    public void adminConfigureDetector(SweDevice detector)
    {
        clear_preipherel_stats();

        startDetConfigProcedure(detector);
    }

    /**
     * Stops only a DoorLockProcedure; any other running procedure is left alone without a log.
     */
    public void stopAdminConfigure(SweDevice detector)
    {
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            procedure.stop(SessionResult.STOPPED);
        }
    }

    /**
     * Stops only a GatewayController; other kinds keep running.
     */
    public void stopGwProcedure(SweDevice detector)
    {
        Logger2.logDebug(TAG, "stopGwProcedure");
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof GatewayController)
        {
            procedure.stop(SessionResult.STOPPED);
        }
    }

    /**
     * Unlike adminConfigureDetector, no stats clearing happens here, though the queuing branch of
     * the starter clears them through abortUnlock.
     */
    public void calibrateDetector(SweDevice detector)
    {
        startCalibrateProcedure(detector);
    }

    public void connectToGw(SweDevice detector)
    {
        startGwConnectionProcedure(detector);
    }

    /**
     * Stops only a CalibrationProcedure; with no procedure or another kind, nothing happens.
     */
    public void stopDetectorCalibration(SweDevice detector)
    {
        if (detector.getProcedure() != null) {

            if (detector.getProcedure() instanceof CalibrationProcedure) {
                detector.getProcedure().stop(SessionResult.STOPPED);
            }
        }
    }

    /**
     * Clears the stats even when there is nothing to stop; only an AssociationHandler2 in the slot
     * is stopped.
     */
    public void keyAppAssociateAbort(SweDevice detector)
    {

        clear_preipherel_stats();

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof AssociationHandler2)
        {
            procedure.stop(SessionResult.STOPPED);
        }
    }

    /**
     * Same as keyAppAssociateAbort, but for the admin AssociationHandler.
     */
    public void abortAssociate(SweDevice detector)
    {
        clear_preipherel_stats();

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof AssociationHandler)
        {
            procedure.stop(SessionResult.STOPPED);
        }
    }

    /**
     * A null result becomes STOPPED. Only the five unlock and mode-change kinds are stopped; a
     * DoorLockProcedure, association, calibration or GatewayController keeps running without any
     * log.
     */
    public void abortUnlock(SweDevice detector, SessionResult result)
    {

        if  (result == null)
        {
            result = SessionResult.STOPPED;
        }
        clear_preipherel_stats();

        Procedure procedure =  detector.getProcedure();
        if (procedure != null )
        {
            if ((procedure instanceof UnlockProcedure)
                    ||  (procedure instanceof AutoUnlockProcedure)
                    ||  (procedure instanceof SimpleUnlockProcedure)
                    ||  (procedure instanceof ModeChangeHandler)
                    ||  (procedure instanceof UnlockProcedure2))
            {
                procedure.stop(result);
            }
        }
        else
        {
            Logger2.logDebug(TAG, "procedure is null");
        }
    }

    /**
     * Same as the two-argument form called with SessionResult.STOPPED.
     */
    public void abortUnlock(SweDevice detector)
    {
        clear_preipherel_stats();

        Procedure procedure =  detector.getProcedure();
        if (procedure != null )
        {
            if ((procedure instanceof UnlockProcedure)
               ||  (procedure instanceof AutoUnlockProcedure)
                    ||  (procedure instanceof SimpleUnlockProcedure)
               ||  (procedure instanceof ModeChangeHandler)
                    ||  (procedure instanceof UnlockProcedure2))
            {
                procedure.stop(SessionResult.STOPPED);
            }
        }
        else
        {
            Logger2.logDebug(TAG, "procedure is null");
        }
    }

    /**
     * Picks the stats row for the associating device and runs the interval check and the
     * connecting check on it. busy is passed as false, so the counter branch for the CONNECTING
     * state is never taken from here.
     */
    private void praAssociationCheck()
    {
        Logger2.logError(TAG, String.format("ErrorCheck:  Pre assoc check"));
        int index = get_index(associatingDeviceId);
        check_advertising_interval_remote_device(associatingDeviceId, index);
        check_not_connecting_or_connected_before_connecting( associatingDeviceId, index, false);
    }

    /**
     * Fallback for responses the running procedure did not handle, and for all responses when no
     * procedure is running.
     */
    private void processCmdRsp(SweDevice detector, CmdResponse response)
    {
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        switch (response.getResponse()) {
            // Acknowledges with SUCCESS first, even when no procedure runs; the stored in/out mode
            // changes only while some procedure is running. With UnlockProcedure2 a changed mode
            // is saved, broadcast and flagged as received, while an unchanged one only clears the
            // flag. With any other kind the reported mode is always saved and broadcast.
            case IN_OUT_UPDATE_CMD:

                InOutUpdateCmd inOutUpdateCmd =  (InOutUpdateCmd)response;
                mAuthManager.sendData(detector.getBleAddress(), PacketCodec.encodeCommandWithType
                        (ResponseCode.SUCCESS, PacketType.IN_OUT_UPDATE_CMD));
                if (detector.getProcedure() != null)
                {
                    if (detector.getProcedure() instanceof UnlockProcedure2) {

                        if (inOutUpdateCmd.getInOutMode() != detector.getInOutStatus())
                        {
                            detector.getProcedure().setInOutReceived(true);
                            detector.setInOutStatus(inOutUpdateCmd.getInOutMode());
                            // Goes through updateDetector rather than the database directly, so
                            // detectors in the same house receive the new in/out mode too.
                            updateDetector(detector);
                            broadcaster.sendMessage(broadcaster.createBroadcast(ACTION_IN_OUT_UPDATE)
                                    .addInt(EXTRA_IN_OUT_STATUS, inOutUpdateCmd.getInOutMode().getCode())
                                    .addLong(EXTRA_DEVICE_ID, detector.getDeviceId()));
                        }
                        else
                        {
                            detector.getProcedure().setInOutReceived(false);
                        }
                    }
                    else
                    {
                        detector.setInOutStatus(inOutUpdateCmd.getInOutMode());
                        updateDetector(detector);
                        broadcaster.sendMessage(broadcaster.createBroadcast(ACTION_IN_OUT_UPDATE)
                                .addInt(EXTRA_IN_OUT_STATUS, inOutUpdateCmd.getInOutMode().getCode())
                                .addLong(EXTRA_DEVICE_ID, detector.getDeviceId()));
                    }
                }
                break;


            // Deletes the row and removes the object from the list in place, then updates the
            // Bluetooth addresses and tells receivers the device list changed. The detector's
            // procedure slot is left as it is.
            case  UNASSOCIATE_RSP_V5:
                DatabaseHelper.getInstance().deleteDetector(detector);
                mAssociatedDetectors.remove(detector);
                mAuthManager.getBluetooth().updateAddresses(getAssociatedAddresses());

                EventBroadcaster.getInstance().sendAction(ACTION_DEVICE_LIST_CHANGED);
                break;




            // Forwarded to the running procedure, whatever its kind; with none, the notice is
            // dropped.
            case NOT_ASSOCIATED_CMD:
                Procedure procedure = detector.getProcedure();
                if(procedure != null) {
                    procedure.notAssociated();
                }
                break;

            // The two request-type tests are independent. A successful ACK for either bought keys
            // or prepare key zeroes both unsynced counters and saves them; any other status or
            // request type leaves them unchanged.
            case ACK_RSP:
                AckResponse ackResponse = (AckResponse) response;
                if (ackResponse.getRequestType() == PacketType.SET_BOUGHT_KEYS_CMD )
                {
                    if (ackResponse.getStatus() ==ResponseCode.SUCCESS)
                    {
                        detector.setNumAdminKeysNotSynced(0);
                        detector.setNumMobKeysNotSynced(0);
                        DatabaseHelper.getInstance().updateDetector(detector);
                    }
                }

                if (ackResponse.getRequestType() == PacketType.PREPARE_KEY_CMD )
                {
                    if (ackResponse.getStatus() ==ResponseCode.SUCCESS)
                    {
                        detector.setNumAdminKeysNotSynced(0);
                        detector.setNumMobKeysNotSynced(0);
                        DatabaseHelper.getInstance().updateDetector(detector);
                    }
                }

            break;

            // Intermediate responses nobody handled are answered with WRONG_STATE, echoing the
            // response type, so the detector learns it arrived in the wrong state. Final responses
            // are dropped silently.
            default:
                if (response.isIntermediate()) {
                    mAuthManager.sendData(detector.getBleAddress(),
                            PacketCodec.encodeCommandWithType(ResponseCode.WRONG_STATE, response.getResponse()));
                }
                break;
        }
    }

    /**
     * Procedure already running for this detector -> restart once it finishes or after a timeout.
     * No procedure running -> create a new key app association procedure.
     */
    private void startKeyAppAssociateProcedure(final SweDevice detector) {
        // Same queue-behind scheme as the admin association starter, with FOREGROUND checks and a
        // 2000 ms timer.
        if (detector.getProcedure() != null) {
            Logger2.logError(TAG, String.format("startKeyAppAssociateProcedure: A procedure (%s) is already " +
                            "running for %s -> queue procedure?", detector.getProcedure().getName(),
                    detector.getBleAddress()));
            final AtomicBoolean queuedFinished = new AtomicBoolean(false);
            final AtomicReference<ScheduledFuture<?>> queuedTimeout = new AtomicReference<>();
            detector.getProcedure().addListener(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {

                    Logger2.logDebug(TAG, "----in LockSystem callback received for procedure result: "
                            + procedureResult);
                    if (!queuedFinished.compareAndSet(false, true)) {
                        return;
                    }
                    ScheduledFuture<?> timeout = queuedTimeout.get();
                    if (timeout != null) {
                        timeout.cancel(false);
                    }
                    detector.setProcedure(null);
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND) {
                        // A queued key-app association restarts only in foreground.
                        startKeyAppAssociateProcedure(detector);
                    }

                }

                @Override
                public void onStatusChange(ServiceState status) {

                }
            });

            queuedTimeout.set(scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (APP_CURRENT_STATE == LockSystem.AppState.FOREGROUND && queuedFinished.compareAndSet(false, true)) {
                        Logger2.logError(TAG, String.format("Timeout occured: A procedure (%s) still not finished for %s, force closing it and starting new one." ,
                                detector.getProcedure().getName(), detector.getBleAddress()));
                        detector.setProcedure(null);
                        startKeyAppAssociateProcedure(detector);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS));
        } else {
            // Like the admin handler, AssociationHandler2 receives the shared detector list.
            AssociationHandler2 associationProcedure = new AssociationHandler2(mAuthManager,
                    detector, mAssociatedDetectors);

            detector.setProcedure(associationProcedure);
            associationProcedure.start(new Procedure.Listener() {
                @Override
                public void onProcedureResult(SessionResult procedureResult) {
                    if (detector.getProcedure() == associationProcedure) {
                        detector.setProcedure(null);
                    }
                    broadcastProcedureResult(detector, procedureResult, PROCEDURE_KEY_APP_ASSOCIATE);
                    // Address update after every result, as in the admin association path.
                    mAuthManager.getBluetooth().updateAddresses(getAssociatedAddresses());
                }

                @Override
                public void onStatusChange(ServiceState status) {
                    broadcastProcedureStatus(detector, status, PROCEDURE_KEY_APP_ASSOCIATE);
                }
            });
        }
    }

    /**
     * Broadcast an intent with action ACTION_PROCEDURE_RESULT and the result of the procedure in
     * an EXTRA_PROCEDURE_RESULT.
     *
     * @param detector        SweDevice associated with the procedure
     * @param procedureResult Result of the procedure
     */
    private void broadcastProcedureResult(SweDevice detector, SessionResult procedureResult, int procedure) {
        // The device id and procedure kind are added before the switch, so they are present even
        // when no result code is.
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        BroadcastIntent procedureResultIntent = broadcaster.createBroadcast(ACTION_PROCEDURE_RESULT);
        procedureResultIntent.addLong(EXTRA_DEVICE_ID, detector.getDeviceId());
        procedureResultIntent.addInt(EXTRA_PROCEDURE, procedure);
        Logger2.logDebug(TAG, "BROADCAST procedure result " + procedureResult);

        // Each case maps a SessionResult to its PROCEDURE_RESULT_* number. Example: TIMEOUT adds 2
        // and KICKED_OUT adds 8. A value without a case would leave EXTRA_PROCEDURE_RESULT out of
        // the message.
        switch (procedureResult) {
            case SUCCESS:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_SUCCESS);
                break;
            case SUCCESS_NO_INTERNET:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_SUCCESS_NO_INTERNET);
                break;
            case STOPPED:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_STOPPED);
                break;
            case STOPPED_NO_INTERNET:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_STOPPED_NO_INTERNET);
                break;
            case TIMEOUT:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_TIMEOUT);
                break;
            case KICKED_OUT:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_KICKED_OUT);
                break;
            case DISCONNECTED:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_DISCONNECTED);
                break;

            case FAILURE:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_FAILURE);
                break;
            case FAILURE_BAD_PASSWORD:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_FAILURE_BAD_PASSWORD);
                break;

            case NOT_ASSOCIATED:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_FAILURE_NOT_ASSOCIATED);
                break;
            case NO_KEYS_AVAILABLE:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_NO_KEYS_AVAILABLE);
                break;
            case MITM_ATTACK:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_MITM_ATTACK);
                break;
            case PROT_VERSION_TOO_LOW:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_PROT_VERSION_TOO_LOW);
                break;
            case STOPPED_LOW_BATTERY:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_STOPPED_LOW_BATTERY);
                break;
            case STOPPED_NEED_LOGIN:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_STOPPED_NEED_LOGIN);
                break;
            case STOPPED_SERVER_AUTH_FAILED:
                procedureResultIntent.addInt(EXTRA_PROCEDURE_RESULT,
                        PROCEDURE_RESULT_STOPPED_SERVER_AUTH_FAILED);
                break;

        }
        // Sent once per result, after the slot has already been cleared by the calling listener.
        broadcaster.sendMessage(procedureResultIntent);
    }

    /**
     * The log line calls getName() on the detector's current procedure, so this expects the slot
     * to be filled when a status arrives.
     */
    private void broadcastProcedureStatus(SweDevice detector, ServiceState serviceState, int procedure) {
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        BroadcastIntent procedureStatusIntent = broadcaster.createBroadcast(ACTION_PROCEDURE_STATUS);
        procedureStatusIntent.addLong(EXTRA_DEVICE_ID, detector.getDeviceId());
        procedureStatusIntent.addInt(EXTRA_PROCEDURE, procedure);
        Logger2.logDebug(TAG, detector.getProcedure().getName() + " Procedure Status: " +
                serviceState);

        switch (serviceState) {
            case STARTING:
                procedureStatusIntent.addInt(EXTRA_PROCEDURE_STATUS, PROCEDURE_STATUS_STARTING);
                break;
            case IDLE:
                procedureStatusIntent.addInt(EXTRA_PROCEDURE_STATUS, PROCEDURE_STATUS_IDLE);
                break;
            case BUSY:
                procedureStatusIntent.addInt(EXTRA_PROCEDURE_STATUS, PROCEDURE_STATUS_BUSY);
                break;
            case STOPPING:
                procedureStatusIntent.addInt(EXTRA_PROCEDURE_STATUS, PROCEDURE_STATUS_STOPPING);
                break;

            // Any other state is still broadcast, but without EXTRA_PROCEDURE_STATUS.
            default:
                break;
        }

        broadcaster.sendMessage(procedureStatusIntent);
    }

    /**
     * Builds a new list on each call, in detector-list order; duplicate addresses would be kept.
     */
    public List<String> getAssociatedAddresses() {
        List<String> associatedAddresses = new ArrayList<>();

        for (SweDevice detector : mAssociatedDetectors) {
            associatedAddresses.add(detector.getBleAddress());
        }

        return associatedAddresses;
    }

    /**
     * Must run before any Bluetooth or detector-list call. It loads the detectors, repairs their
     * stored GUI order, then creates the auth manager and gives it the address list.
     */
    protected void initialize() {


        mAssociatedDetectors = internalGetAllDetectors();

        // Check for initial ordering consistency: should go from 0 to number of detectors - 1
        boolean needReordering = false;
        int expectedOrder = 0;
        for (SweDevice detector : mAssociatedDetectors) {
            Logger2.logDebug(TAG, "init: " + detector.getDeviceName() + " order: " + detector.getRssi());
            // The GUI order is kept in the rssi field. Example: stored values 0, 2, 2 — the second
            // fails against an expected 1, so all three are renumbered 0, 1, 2 and written back. A
            // null value also forces renumbering.
            if (detector.getRssi() != null && detector.getRssi() == expectedOrder++) {
                continue;
            }
            needReordering = true;
        }

        if (needReordering) {
            int order = 0;
            for (SweDevice detector : mAssociatedDetectors) {
                detector.setRssi(order++);
                DatabaseHelper.getInstance().updateGuiOrder(detector);
            }
        }

        // Field initializers run before the constructor body, so mAuthenticationCb is already set
        // when the manager is created here.
        mAuthManager = new AuthenticationManager(mAuthenticationCb);
        mAuthManager.getBluetooth().updateAddresses(getAssociatedAddresses());

        clear_preipherel_stats();
    }

    private ArrayList<SweDevice> internalGetAllDetectors()
    {
        // The cast expects DatabaseHelper to return an ArrayList; any other List type would throw
        // ClassCastException here.
        ArrayList<SweDevice> all_detectors  = (ArrayList<SweDevice>)DatabaseHelper.getInstance().getAllDetectors();

        for (SweDevice sweDevice : all_detectors)
        {
            // Device ids are unsigned 32-bit values stored in a signed field
            if ( sweDevice.getDeviceId() < 0 )
            {
                // Example: a stored -1 becomes -1 + 4294967295 + 1 = 4294967295, and -2 becomes
                // 4294967294; non-negative ids are left as they are.
                sweDevice.setDeviceId(sweDevice.getDeviceId() + 0xFFFFFFFFL + 1 );
            }
        }

        return all_detectors;
    }

    protected void setConnectionState (int newconnection_state)
    {
    }

    /**
     * Returns the first row whose column 0 equals deviceId or holds -1. If none of the 100 rows
     * matches, it falls back to row 0, so callers always get a valid index.
     */
    private int get_index(long deviceId)
    {
        int found_index = -1 ;
        for (int i = 0; i <scanStats.length; i++)
        {
            if (deviceId== scanStats[i][0] || scanStats[i][0] == -1 )
            {
                found_index = i ;
                break;
            }
        }
        if (found_index == -1)
        {
            found_index = 0;
        }
        return found_index;
    }

    private void clear_preipherel_stats()
    {
    }

    /**
     * Acts only in DISCONNECTED, CONNECTED_CONFIGURING or CONNECTED, and only for the associating
     * device. Example: with column 3 at 850, 850 < 900 stops the procedure with MITM_ATTACK; at
     * 900 or above nothing happens. The stop is called without a null check, so the associating
     * detector must have a procedure when this fires.
     */
    private void check_advertising_interval_remote_device(long deviceId, int index)
    {
        if (localConnectionState == CONNECTION_STATE_DISCONNECTED
                || localConnectionState == CONNECTION_STATE_CONNECTED_CONFIGURING
                || localConnectionState == CONNECTION_STATE_CONNECTED)
        {
            if(associatingDeviceId == deviceId)
            {
                Logger2.logDebug(TAG, String.format("In any state check advertising interval device %d %d %d", associatingDeviceId,scanStats [index][3], index));
                if ((scanStats [index][3] < ADV_INTERVAL_MITM_PROTECTION) && associatingDetector != null )
                {
                    Logger2.logError(TAG, String.format("ERROR:  to short adv interval %d device id %d", scanStats[index][3], associatingDeviceId));
                    associatingDetector.getProcedure().stop(SessionResult.MITM_ATTACK);
                    clear_preipherel_stats();
                }
            }
        }
    }

    /**
     * Two independent checks for the associating device. In DISCONNECTED or CONNECTING, column 4
     * equal to 1 stops its procedure. In CONNECTING, each busy advertisement passes through the
     * static counter: the first one (counter 0) only logs and raises it to 1, and the second
     * (counter 1) stops the procedure with MITM_ATTACK.
     */
    private void check_not_connecting_or_connected_before_connecting(long deviceId, int index, boolean busy)
    {
        if ((localConnectionState == CONNECTION_STATE_DISCONNECTED)  || (localConnectionState == CONNECTION_STATE_CONNECTING) )
        {
            Logger2.logDebug(TAG, String.format("CONNECTION_STATE_DISCONNECTED check_not_connecting_or_connected_before_connecting"));
            if((deviceId == associatingDeviceId) && (scanStats[index][4] == ADV_CONNECTING_OR_CONNECTED))
            {
                if ( associatingDetector != null )
                {
                    Procedure procedure = associatingDetector.getProcedure();
                    if (procedure != null)
                    {
                        Logger2.logError(TAG, String.format("ERROR:  Connecting or connected when connecting device id %d ", deviceId));
                        Logger2.logError(TAG, String.format("ERROR:  Connecting or connected when connecting Stats id %d index %s ", scanStats[index][0], index ));
                        procedure.stop(SessionResult.MITM_ATTACK);
                    }
                    clear_preipherel_stats();
                }
            }
        }

        if ((localConnectionState == CONNECTION_STATE_CONNECTING) )
        {
            if((deviceId == associatingDeviceId) && (busy == true))
            {
                if (no_connecting_adv_in_state_connecting >= 1) {
                    Procedure procedure = associatingDetector.getProcedure();
                    if (procedure != null) {
                        procedure.stop(SessionResult.MITM_ATTACK);
                    }
                    clear_preipherel_stats();
                }

                Logger2.logError(TAG, String.format("ERROR:  But one advertising busy is OK %d ", deviceId));

                no_connecting_adv_in_state_connecting++;
            }
        }

    }


    /**
     * In CONNECTED, a busy advertisement from the associating device stops its procedure with
     * MITM_ATTACK; other devices and states are ignored.
     */
    private void check_not_normal_or_connecting_when_connected(long deviceId, boolean busy)
    {
        if ((localConnectionState == CONNECTION_STATE_CONNECTED))
        {
            Logger2.logDebug(TAG, String.format("CONNECTION_STATE_CONNECTED check_not_normal_or_connecting_when_connected"));
            if((deviceId == associatingDeviceId) && (busy == true))
            {
                if ( associatingDetector != null )
                {
                    Procedure procedure = associatingDetector.getProcedure();
                    if (procedure != null)
                    {
                        Logger2.logError(TAG, String.format("ERROR:  Normal or connecting adv when connected device id %d ", deviceId));
                        procedure.stop(SessionResult.MITM_ATTACK);
                    }
                    clear_preipherel_stats();
                }
            }
        }
    }


    /**
     * The same test as the previous helper, applied in CONNECTED_CONFIGURING instead of CONNECTED.
     */
    private void check_not_normal_or_connected_when_connecting(long deviceId, boolean busy)
    {
        if ((localConnectionState == CONNECTION_STATE_CONNECTED_CONFIGURING ) )
        {
            Logger2.logDebug(TAG, String.format("CONNECTION_STATE_CONNECTED_CONFIGURING check_not_normal_or_connected_when_connecting"));
            if((deviceId == associatingDeviceId) && (busy == true))
            {
                if ( associatingDetector != null )
                {
                    Procedure procedure = associatingDetector.getProcedure();
                    if (procedure != null)
                    {
                        Logger2.logError(TAG, String.format("ERROR:  Normal or connected adv when connecting device id %d ", deviceId));
                        procedure.stop(SessionResult.MITM_ATTACK);
                    }
                    clear_preipherel_stats();
                }
            }
        }
    }

    /**
     * Same condition and effect as check_not_normal_or_connecting_when_connected; the index
     * argument is not read.
     */
    private void check_not_normal_when_connected(long deviceId, boolean busy, int index)
    {
        if ((localConnectionState == CONNECTION_STATE_CONNECTED))
        {
            Logger2.logDebug(TAG, String.format("CONNECTION_STATE_CONNECTED check_not_normal_when_connected"));
            if((deviceId == associatingDeviceId) && (busy == true))
            {
                if ( associatingDetector != null )
                {

                    Procedure procedure = associatingDetector.getProcedure();
                    if (procedure != null)
                    {
                        Logger2.logError(TAG, String.format("ERROR:  Normal adv when connected device id %d ", deviceId));
                        procedure.stop(SessionResult.MITM_ATTACK);
                    }
                    clear_preipherel_stats();
                }
            }
        }
    }


    /**
     * Scan callback shared by startScan and startScanForService. Known detectors are matched by
     * address and updated; unknown ones become new SweDevice objects when their name yields an id.
     * Both are handed to mDeviceDiscoveryCallback.
     */
    private ScanCallback2 mDiscoveryCb = new ScanCallback2
            () {

        // The three lifecycle callbacks only turn Bluetooth scan events into the BLE_SCAN_*
        // broadcasts; no field is changed.
        @Override
        public void disconnect() {
            EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED);
        }


        @Override
        public void reset() {
            EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STARTED);
        }

        @Override
        public void release() {
            EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED_NO_BT);

        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public String getAddress() {
            return TAG;
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        @Override
        public void connect(String address, int rssi, ScanRecordData scanResult, boolean directAdvertisement)
        {
            PacketCodec.parseDeviceIdFromName(scanResult);

            // The association-mode filter runs before the known-detector lookup, so in that mode
            // even associated detectors are dropped unless they advertise association mode.
            if (mOnlyAssociationMode && !PacketCodec.isAssociationMode(scanResult)) {

                return;
            }

            // Known detectors are found by exact address and get the list's own object passed on,
            // so changes a receiver makes to it reach the stored list.
            for (SweDevice sweDevice : mAssociatedDetectors) {

                if (sweDevice.getBleAddress().equals(address)) {

                    // With no advertised name, only the display name is refreshed: the busy flag,
                    // auth time, RSSI record and database write are skipped for this
                    // advertisement, but the receiver still gets it.
                    if (scanResult.getName() == null) {
                        sweDevice.setDeviceName(LockUtils2.getDisplayName(sweDevice));
                    } else {
                        // The advertised name fills the device name only when it is empty, while
                        // the local name is overwritten on every named advertisement.
                        if (sweDevice.isDeviceNameEmpty()) {
                            sweDevice.setDeviceName(scanResult.getName());
                        }

                        if (PacketCodec.isSetupModeFromScan(scanResult)) {
                            sweDevice.setBusy(true);

                        } else {
                            sweDevice.setBusy(false);
                        }

                        sweDevice.markAuthTime();

                        DeviceInfo.recordRssi(sweDevice.getDeviceId(), rssi);
                        sweDevice.setLocalName(scanResult.getName());
                        // Every named advertisement from a known detector causes a database write.
                        DatabaseHelper.getInstance().updateDetector(sweDevice);
                    }

                    mDeviceDiscoveryCallback.connect(sweDevice, rssi);

                    return;
                }
            }

            // Unknown devices are accepted only when the name parses to a non-negative id. The new
            // SweDevice is passed on but not added to the list or the database.
            long deviceId = PacketCodec.parseDeviceIdFromName(scanResult);
            if (deviceId >= 0) {
                SweDevice rememberDetector = new SweDevice(deviceId, address);


                if (PacketCodec.isSetupModeFromScan(scanResult)) {
                    rememberDetector.setBusy(true);

                } else {
                    rememberDetector.setBusy(false);
                }

                if (scanResult.getName() == null) {
                    rememberDetector.setDeviceName(LockUtils2.getDeviceName(rememberDetector));
                } else {
                    if (rememberDetector.isDeviceNameEmpty()) {
                        rememberDetector.setDeviceName(scanResult.getName());
                    }

                    rememberDetector.setLocalName(scanResult.getName());
                }

                mDeviceDiscoveryCallback.connect(rememberDetector, rssi);
            }
        }


    };

    /**
     * Stores the receiver and the association filter in fields that startScanForService also uses,
     * so a later call replaces the earlier receiver.
     */
    public void startScan(LockConnection mDeviceDiscoveryCallbackIn , int scanPeriod, boolean onlyAssociationMode) {
        mDeviceDiscoveryCallback = mDeviceDiscoveryCallbackIn;
        mOnlyAssociationMode = onlyAssociationMode;

        mAuthManager.getBluetooth().startScan(mDiscoveryCb, scanPeriod);
    }
    /**
     * Only the gateway receiver is stored; the scan itself uses mGWDiscoveryCb.
     */
    public void startGwScan(LockConnectionBase mDeviceDiscoveryCallbackIn , int scanPeriod) {
        mGwDiscoveryCallback = mDeviceDiscoveryCallbackIn;
        mAuthManager.getBluetooth().startScan(mGWDiscoveryCb, scanPeriod);
    }

    public void forceStartScan()
    {
        if (mAuthManager.getBluetooth() == null)
        {
            Logger2.logError(TAG, "mAuthManager.getBleManager() == null when attempting forceStartScan");
        }
        mAuthManager.getBluetooth().forceStartScan();
    }

    /**
     * Registers mDiscoveryCb without touching mOnlyAssociationMode, so the filter from the last
     * startScan call still applies.
     */
    public void startScanForService(LockConnection mDeviceDiscoveryCallbackIn)
    {
        mDeviceDiscoveryCallback = mDeviceDiscoveryCallbackIn;
      mAuthManager.getBluetooth().registerScanCallback(mDiscoveryCb);
    }

    /**
     * Builds a separate ScanCallback2 for each LockConnection and keeps it in
     * bleScanDeviceCallbackMap, so several receivers can listen at once. With no Bluetooth layer
     * the connection is told to disconnect and nothing is registered.
     */
    public void registerDeviceScanCb(final LockConnection connection) {
        if (mAuthManager.getBluetooth() == null)
        {
            Logger2.logError(TAG, "mAuthManager.getBleManager() == null when attempting registerDeviceScanCb");
            connection.disconnect();
            return;
        }

        ScanCallback2 scanCallbackInternal = new ScanCallback2() {
            @Override
            public void connect(String address, int rssi, ScanRecordData scanResult, boolean directAdvertisement)
            {
                Logger2.logDebug(TAG, "onDiscoveredPeripheral " + address);
                // Reads the filter from the connection itself, not from mOnlyAssociationMode, so
                // each registered receiver keeps its own setting.
                if (connection.isOnlyAssociationMode() && !PacketCodec.isAssociationMode(scanResult)) {
                    return;
                }

                // Unlike mDiscoveryCb, known detectors are updated here even when the
                // advertisement has no name.
                for (SweDevice sweDevice : mAssociatedDetectors) {
                    if (sweDevice.getBleAddress().equals(address)) {
                        if (sweDevice.isDeviceNameEmpty()) {
                            sweDevice.setDeviceName(scanResult.getName());
                        }

                        if (PacketCodec.isSetupModeFromScan(scanResult)) {
                            sweDevice.setBusy(true);
                        } else {
                            sweDevice.setBusy(false);
                        }

                        sweDevice.markAuthTime();

                        DeviceInfo.recordRssi(sweDevice.getDeviceId(), rssi);
                        sweDevice.setLocalName(scanResult.getName());
                        DatabaseHelper.getInstance().updateDetector(sweDevice);
                        connection.connect(sweDevice, rssi);
                        return;
                    }
                }

                // Unknown devices follow the same rule as in mDiscoveryCb: a non-negative parsed
                // id gives a new, unstored SweDevice.
                long deviceId = PacketCodec.parseDeviceIdFromName(scanResult);
                if (deviceId >= 0) {
                    SweDevice rememberDetector = new SweDevice(deviceId, address);
                    if (scanResult.getName() == null) {
                        rememberDetector.setDeviceName(LockUtils2.getDeviceName(rememberDetector));
                    } else {
                        if (rememberDetector.isDeviceNameEmpty()) {
                            rememberDetector.setDeviceName(scanResult.getName());
                        }
                        rememberDetector.setLocalName(scanResult.getName());
                    }

                    if (PacketCodec.isSetupModeFromScan(scanResult)) {
                        rememberDetector.setBusy(true);
                    } else {
                        rememberDetector.setBusy(false);
                    }

                    connection.connect(rememberDetector, rssi);
                }
            }

            // Removes itself from the map and from the Bluetooth layer before telling the
            // connection, so that connection can register again afterwards.
            @Override
            public void disconnect() {
                EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED);
                bleScanDeviceCallbackMap.remove(connection);
                mAuthManager.getBluetooth().removeScanCallback(this);
                connection.disconnect();
            }

            @Override
            public boolean isConnected() {
                return connection.isConnected();
            }

            @Override
            public void reset() {
                EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STARTED);
            }

            @Override
            public void release() {
                EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED_NO_BT);
            }

            @Override
            public String getAddress() {
                return connection.getIdentifier();
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        };

        // Keyed by the connection through its equals and hashCode. A second registration keeps the
        // first callback and discards the one just built.
        if (bleScanDeviceCallbackMap.containsKey(connection)) {
            Logger2.logDebug(TAG, "Already have registered callback " + connection.getIdentifier() + ", will do nothing! now have:");
        } else {
            Logger2.logDebug(TAG, "Adding callback from " + connection.getIdentifier());
            bleScanDeviceCallbackMap.put(connection, scanCallbackInternal);
            mAuthManager.getBluetooth().addScanCallback(scanCallbackInternal);
        }
    }

    /**
     * The gateway variant accepts only direct advertisements with a parsable id, never looks up
     * known detectors, and adds the gateway advertise state to each new SweDevice.
     */
    public void registerGwScanCb(final LockConnectionBase connection) {
        if (mAuthManager.getBluetooth() == null)
        {
            Logger2.logError(TAG, "mAuthManager.getBleManager() == null when attempting registerDeviceScanCb");
            connection.disconnect();
            return;
        }

        ScanCallback2 scanCallbackInternal = new ScanCallback2() {
            @Override
            public void connect(String address, int rssi, ScanRecordData scanResult, boolean directAdvertisement)
            {
                // Non-direct advertisements are dropped before any parsing.
                if (!directAdvertisement)
                {
                    return ;
                }

                long deviceId = PacketCodec.parseDeviceIdFromName(scanResult);
                if (deviceId < 0)
                {
                    return;
                }

                SweDevice rememberDetector = new SweDevice(deviceId, address);
                if (scanResult.getName() == null) {
                    rememberDetector.setDeviceName(LockUtils2.getDeviceName(rememberDetector));
                } else {
                    if (rememberDetector.isDeviceNameEmpty()) {
                        rememberDetector.setDeviceName(scanResult.getName());
                    }
                    rememberDetector.setLocalName(scanResult.getName());
                }

                if (PacketCodec.isSetupModeFromScan(scanResult)) {
                    rememberDetector.setBusy(true);
                } else {
                    rememberDetector.setBusy(false);
                }

                // The gateway state comes from the same scan record, so receivers can read it from
                // the SweDevice they are given.
                rememberDetector.setGwAdvertiseState(PacketCodec.getGatewayState(scanResult));

                connection.connect(rememberDetector, rssi);
            }

            @Override
            public void disconnect() {
                EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED);
                gwScanDeviceCallbackMap.remove(connection);
                mAuthManager.getBluetooth().removeScanCallback(this);
                connection.disconnect();
            }

            @Override
            public void reset() {
                EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STARTED);
            }

            @Override
            public void release() {
                EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED_NO_BT);
            }

            @Override
            public String getAddress() {
                return connection.getIdentifier();
            }

            // Reports not connected and busy, the opposite of the device callback's values.
            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public boolean isBusy() {
                return true;
            }
        };

        // Same duplicate rule as the device map, applied to gwScanDeviceCallbackMap.
        if (gwScanDeviceCallbackMap.containsKey(connection)) {
            Logger2.logDebug(TAG, "Already have registered callback " + connection.getIdentifier() + ", will do nothing! now have:");
        } else {
            Logger2.logDebug(TAG, "Adding callback from " + connection.getIdentifier());
            gwScanDeviceCallbackMap.put(connection, scanCallbackInternal);
            mAuthManager.getBluetooth().addScanCallback(scanCallbackInternal);
        }
    }

    /**
     * When the connection is registered, removes its own callback from the Bluetooth layer and the
     * map; an unknown connection is only logged. Without a Bluetooth layer, the connection is told
     * to disconnect and its map entry removed.
     */
    public void unregisterDeviceScanCb(LockConnection attemptUnregisterConnection) {

        if (mAuthManager.getBluetooth() != null)
        {
            if (bleScanDeviceCallbackMap.containsKey(attemptUnregisterConnection)) {
                Logger2.logDebug(TAG, "Unregistering " + attemptUnregisterConnection.getIdentifier() + " if registered, now have:");
                ScanCallback2 scanCallbackInternal = bleScanDeviceCallbackMap.get(attemptUnregisterConnection);
                mAuthManager.getBluetooth().removeScanCallback(scanCallbackInternal);
                bleScanDeviceCallbackMap.remove(attemptUnregisterConnection);
            } else {
                Logger2.logDebug(TAG, "Tried to unregister callback " + attemptUnregisterConnection + " which was not registered, disregarding!");
            }
        }
        else
        {
            Logger2.logError(TAG, "mAuthManager.getBleManager() == null when attempting unregisterDeviceScanCb");
            attemptUnregisterConnection.disconnect();
            bleScanDeviceCallbackMap.remove(attemptUnregisterConnection);
        }
    }

    /**
     * Gateway counterpart of unregisterDeviceScanCb, working on gwScanDeviceCallbackMap.
     */
    public void unregisterGwScanCb(LockConnectionBase attemptUnregisterConnection) {

        if (mAuthManager.getBluetooth() != null)
        {
            if (gwScanDeviceCallbackMap.containsKey(attemptUnregisterConnection)) {
                Logger2.logDebug(TAG, "Unregistering " + attemptUnregisterConnection.getIdentifier() + " if registered, now have:");
                ScanCallback2 scanCallbackInternal = gwScanDeviceCallbackMap.get(attemptUnregisterConnection);
                mAuthManager.getBluetooth().removeScanCallback(scanCallbackInternal);
                gwScanDeviceCallbackMap.remove(attemptUnregisterConnection);
            } else {
                Logger2.logDebug(TAG, "Tried to unregister callback " + attemptUnregisterConnection + " which was not registered, disregarding!");
            }
        }
        else
        {
            Logger2.logError(TAG, "mAuthManager.getBleManager() == null when attempting unregisterDeviceScanCb");
            attemptUnregisterConnection.disconnect();
            gwScanDeviceCallbackMap.remove(attemptUnregisterConnection);
        }
    }

    /**
     * Maps each registered connection to the callback built for it, so unregistering can hand that
     * same object back to removeScanCallback.
     */
    private Map<LockConnection, ScanCallback2> bleScanDeviceCallbackMap = new HashMap<>();

    private Map<LockConnectionBase, ScanCallback2> gwScanDeviceCallbackMap = new HashMap<>();

    /**
     * Used by startGwScan; same filtering as the callbacks from registerGwScanCb, but it forwards
     * to mGwDiscoveryCallback. getAddress reads that receiver's identifier, so startGwScan must
     * have set it.
     */
    private ScanCallback2 mGWDiscoveryCb = new ScanCallback2
            () {
        @Override
        public void connect(String address, int rssi, ScanRecordData scanResult, boolean directAdvertisement)
        {
            if (!directAdvertisement)
            {
                return ;
            }

            long deviceId = PacketCodec.parseDeviceIdFromName(scanResult);
            if (deviceId < 0)
            {
                return;

            }

            SweDevice rememberDetector = new SweDevice(deviceId, address);
            if (scanResult.getName() == null) {
                rememberDetector.setDeviceName(LockUtils2.getDeviceName(rememberDetector));
            } else {
                if (rememberDetector.isDeviceNameEmpty()) {
                    rememberDetector.setDeviceName(scanResult.getName());
                }
                rememberDetector.setLocalName(scanResult.getName());
            }

            if (PacketCodec.isSetupModeFromScan(scanResult)) {
                rememberDetector.setBusy(true);

            } else {
                rememberDetector.setBusy(false);
            }

            rememberDetector.setGwAdvertiseState(PacketCodec.getGatewayState(scanResult));

            mGwDiscoveryCallback.connect(rememberDetector, rssi);
        }

        @Override
        public void disconnect() {
            EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED);
        }


        @Override
        public void reset() {
            EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STARTED);
        }

        @Override
        public void release() {
            EventBroadcaster.getInstance().sendAction(ACTION_BLE_SCAN_STOPPED_NO_BT);
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public String getAddress() {
            return mGwDiscoveryCallback.getIdentifier();
        }

        @Override
        public boolean isBusy() {
            return true;
        }
    };

    public void stopScan()
    {
        // Calls forceStopScan with no callback argument.
        mAuthManager.getBluetooth().forceStopScan();
    }

    public void stopGwScan()
    {

      // The same call as stopScan, so the Bluetooth layer gets no hint which of the two scans is
      // meant.
      mAuthManager.getBluetooth().forceStopScan();
    }

    public void forceStopScan()
    {
        if (mAuthManager.getBluetooth() == null)
        {
            Logger2.logError(TAG, "mAuthManager.getBleManager() == null when attempting forceStopScan");
        }
        mAuthManager.getBluetooth().forceStopScan();
    }

    /**
     * Entry point for everything the auth manager reports. The running procedure gets the first
     * look, and processCmdRsp handles the rest.
     */
    private AuthenticationListener mAuthenticationCb = new AuthenticationListener() {
        @Override
        public void onCommandResponse(SweDevice detector, CmdResponse response) {

            Logger2.logDebug(TAG, "onCmdRspReceived: " + (int) response.getResponse().getCode());
            setConnectionState(CONNECTION_STATE_CONNECTED );
            Logger2.logDebug(TAG , "for device: " + detector);
            boolean processed = false ;
            // handleResponse returning true means the procedure consumed the response, and
            // processCmdRsp is skipped.
            if (detector.getProcedure() != null)
            {
                processed = detector.getProcedure().handleResponse(response);
            }
            else
            {
                Logger2.logDebug(TAG, "onCmdRspReceived when procedure is null");
            }
            // Reached when no procedure runs or the procedure declined the response. Example: an
            // IN_OUT_UPDATE_CMD the procedure does not consume is acknowledged and stored by
            // processCmdRsp.
            if (!processed)
            {
                processCmdRsp(detector, response);
            }
        }


        // Authentication state changes reach only the running procedure; with no procedure they
        // are dropped.
        @Override
        public void onAuthStateChanged(SweDevice detector, AuthenticationManager2.AuthState newState) {
            if (detector.getProcedure() != null)
            {
                detector.getProcedure().onAuthentication(newState);
            }
        }
    };

    /**
     * Throws NullPointerException if called before initialize().
     */
    public int getDetectorCount()
    {
        return mAssociatedDetectors.size();
    }

    /**
     * Replaces the list object, so lists obtained earlier from getAllDetectors, and handlers
     * created earlier, keep the old contents.
     */
    public void refreshAllDetectors()
    {
        mAssociatedDetectors = internalGetAllDetectors();
    }
    /**
     * Saves only detectors whose id is in the list, and then copies the in/out mode to the other
     * detectors of the same house.
     */
    public void updateDetector(SweDevice sweDevice)
    {
        SweDevice existing = deviceForId(sweDevice.getDeviceId());
        if (existing == null) {
            Logger2.logError(TAG, String.format("Device with id %d does not exist", sweDevice.getDeviceId()));
            return;
        }

        DatabaseHelper.getInstance().updateDetector(sweDevice);

        // A house index of -1 means the detector belongs to no house, so no sync happens.
        if ((sweDevice.getHouse() != null ) && (sweDevice.getHouse().getIndex()) != -1 )
        {
            // Keep the in/out status of all detectors in the same house in sync
            Logger2.logDebug(TAG, "Updating inout of other detectors for same house " + sweDevice.getHouse().getDeviceName());

            boolean did_it = false;
            for (SweDevice existing_detector : mAssociatedDetectors) {
                if (existing_detector.getDeviceId() != sweDevice.getDeviceId())
                {
                    if (existing_detector.getHouse() != null)
                    {
                        if (sweDevice.getHouse().getIndex() != -1)
                        {
                            if  (existing_detector.getHouse().getIndex() == sweDevice.getHouse().getIndex() )
                            {
                                // Example: saving A (house 3, IN) while B is in house 3 with OUT
                                // sets B to IN and saves it; C in house 4 is untouched. The
                                // broadcast below goes out only if at least one detector changed.
                                if (existing_detector.getInOutStatus().getCode() !=
                                        sweDevice.getInOutStatus().getCode()) {
                                    Logger2.logDebug(TAG, "Found detector for same house " + existing_detector.getHouse().getDeviceName() + " with different inout, updating!");
                                    existing_detector.setInOutStatus(sweDevice.getInOutStatus());
                                    DatabaseHelper.getInstance().updateDetector(existing_detector);
                                    did_it = true;
                                }
                            }
                        }
                    }
                }
            }
            if (did_it)
            {
                EventBroadcaster.getInstance()
                        .sendAction(LockSystem.ACTION_IN_OUT_UPDATE);
            }
        }
    }

    /**
     * Moves the row in the database only. The in-memory list keeps its old order until it is
     * reloaded.
     */
    public void updateDetectorPosition(SweDevice sweDevice, int fromPosition, int toPosition) {
        SweDevice existing = deviceForId(sweDevice.getDeviceId());
        if (existing == null) {
            Logger2.logError(TAG, String.format("Device with id %d does not exist", sweDevice.getDeviceId()));
            return;
        }

        DatabaseHelper.getInstance().moveDetector(sweDevice, fromPosition, toPosition);

    }

    public enum AppState {
        FOREGROUND,
        BACKGROUND
    }

    /**
     * Only a procedure implementing Acceptor checks the PIN; with no procedure or another kind the
     * result is false after a log entry.
     */
    public boolean  masterPinEntry(SweDevice detector, String masterPin)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "masterPinEntry called when not in any procedure");
            return false;
        }

        if (procedure instanceof Acceptor) {
            return ((Acceptor) procedure).accepts(masterPin);
        } else {
            Logger2.logError(TAG, "masterPinEntry not handled in " + procedure.getName());
        }
        return false;
    }

    /**
     * Only a DoorLockProcedure changes the master PIN, and the listener is passed to it. Otherwise
     * false is returned and the listener is not called.
     */
    public boolean  masterPinChange(SweDevice detector, String oldPin, String master_pin, IntEventListener listener)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).updateMasterPin(oldPin, master_pin, listener);
        }
        return false;
    }

    /**
     * Byte-array form; the String overload below follows the same rules with the other verify
     * method.
     */
    public boolean  associatePinEntry(SweDevice detector, byte[] associationPin)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "associatePinEntry called when not in any procedure");
            return false;
        }

        if (procedure instanceof Verifier) {
            return ((Verifier) procedure).verify(associationPin);
        } else {
            Logger2.logError(TAG, "associatePinEntry not handled in " + procedure.getName());
        }
        return false;
    }

    public boolean  associatePinEntry(SweDevice detector, String associationPin)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure == null) {
            Logger2.logError(TAG, "associatePinEntry called when not in any procedure");
            return false;
        }

        if (procedure instanceof Verifier) {
            return ((Verifier) procedure).verify(associationPin);
        } else {
            Logger2.logError(TAG, "associatePinEntry not handled in " + procedure.getName());
        }
        return false;
    }

    /**
     * Sends the battery request only during a DoorLockProcedure; otherwise it does nothing,
     * silently.
     */
    public void getBattInfo(SweDevice detector, long battMeasureTime) {

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            ((DoorLockProcedure)procedure).requestBattInfo(battMeasureTime);
        }

        return;
    }

    /**
     * With no procedure it returns the GUI timeout stored on the detector. During one of the four
     * listed unlock and mode-change kinds it returns the procedure's real timeout; any other kind
     * gives -1. A handsfree run (UnlockProcedure2) therefore takes the else branch and returns -1.
     */
    public int getLockingTimeout(SweDevice detector)
    {
        Procedure procedure = detector.getProcedure();
        int timeout;
        if( procedure == null){
            Logger2.logDebug(TAG,"getLockingTimeout called when not in any procedure -> use locking timeout from peer");
            timeout = detector.getGuiLockingTimeout();
        } else {
                if (procedure instanceof UnlockProcedure
                       || procedure instanceof AutoUnlockProcedure
                        || procedure instanceof SimpleUnlockProcedure
                        || procedure instanceof ModeChangeHandler) {
                timeout = procedure.getRealLockingTimeout() ;

            } else {
                Logger2.logError(TAG, "getLockingTimeout not handled in " + procedure.getName());
                timeout = -1;
            }
        }
        return timeout ;
    }


    /**
     * Null means no DoorLockProcedure is running, not that the code list is empty.
     */
    public GetCodesReplyCmd getCodes(SweDevice detector)
    {
        Procedure procedure = detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).getCodeList();
        }
        return null;
    }

    /**
     * Same rule as getCodes, applied to the gateway code list.
     */
    public GetCodesReplyCmd getGwCodes(SweDevice detector)
    {
        Procedure procedure = detector.getProcedure();
        GetCodesReplyCmd gwCodeList = null;
        if( procedure != null && procedure instanceof DoorLockProcedure){
            gwCodeList = ((DoorLockProcedure)procedure).getGwCodeList();
        }
       return gwCodeList;
    }

    /**
     * False both when no DoorLockProcedure runs and when it reports no gateway code.
     */
    public boolean hasGwCode(SweDevice detector)
    {
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).hasGwCode();
        }
        return false;
    }

    public SweCode getCurrentGwCode(SweDevice detector)
    {
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).getGwCode();
        }
        return null;
    }

    public boolean hasOthersGwCode(SweDevice detector)
    {
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).hasOtherGwCode();
        }
        return false;
    }


    /**
     * Null events are logged and skipped; anything else is stored through DatabaseHelper.addItem.
     */
    public void addKeyEvent(GenericEvent  event) {

        if (event == null) {
            Logger2.logError(TAG, "Event object is NULL");
            return;
        }

        DatabaseHelper.getInstance().addItem(event);
    }

    /**
     * Passes the event straight to removeItem, with no null check.
     */
    public void deleteKeyEvent(GenericEvent  event) {

        DatabaseHelper.getInstance().removeItem(event);
    }

    public List<KeyEventSamples> getAllLogsFiltered() {
        return KeyEventSamples.createSamples();
    }

    public List<KeyEventSamples> getAllLogs() {
        return KeyEventSamples.createSamples();
    }

    /**
     * The remaining event accessors read straight from DatabaseHelper, not from mLogs.
     */
    public ArrayList<GenericEvent> getAllKeyEvents() {

        return DatabaseHelper.getInstance().getItems();
    }

    public GenericEvent getKeyEvent(int index) {

     return   DatabaseHelper.getInstance().getItem(index);
    }

    public int getKeyEventsCount() {

        return DatabaseHelper.getInstance().getCount();
    }

    public GenericEvent getOldestKeyEvent() {

        return   DatabaseHelper.getInstance().getCurrentItem();
    }

    /**
     * Builds the whole sample list just to take its size.
     */
    public int getLogCount() {

        return getAllLogs().size()  ;
    }
    /**
     * Seven-argument DoorLockProcedure config update; false when no DoorLockProcedure runs.
     */
    public boolean updateDeviceConfig(SweDevice sweDevice, long dxId, DoorType doorType,
                                      DetectorSide detectorSide, String name, KeyFeatures keyFeatures, KeyType keyType)
    {

        boolean update = false;

        Procedure procedure =  sweDevice.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            update = ((DoorLockProcedure)procedure).updateDeviceConfig(dxId, doorType, detectorSide,
                    name,
                    keyFeatures,
                    keyType);
        }
        return update;
    }

    public boolean writeConfigParams(SweDevice procedure, ConfigParams configParams)
    {
        Procedure procedure1 = procedure.getProcedure();
        if (procedure1 != null && procedure1 instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure1).writeConfigParams(configParams);
        }
        return false;
    }

    /**
     * Removes the friendly names for the id in the database only, whether or not the id is in the
     * list.
     */
    public void deleteDetectorFriendlyNames(long deviceId)
    {
        DatabaseHelper.getInstance().deleteFriendlyNames(deviceId);
    }

public boolean setChangeBattery(SweDevice sweDevice, long selectedTime)
    {
        boolean update = false;

        Procedure procedure =  sweDevice.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            update = ((DoorLockProcedure)procedure).setBatteryChanged(selectedTime);
        }

        return update;
    }

    public boolean setBattChangeDate(SweDevice sweDevice, long selectedTime)
    {
        boolean update = false;

        Procedure procedure =  sweDevice.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            update = ((DoorLockProcedure)procedure).setBatteryChanged(selectedTime);
        }

        return update;
    }

    /**
     * Passes true as the last createAssociation argument; enableKey below is the same call with
     * false.
     */
    public boolean enableKeyComplexPassCode(SweDevice detector, long deviceId, final DeviceType deviceType, KeyFeatures keyFeatures) {

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).createAssociation(deviceId, deviceType, keyFeatures, true);
        }
        return false;
    }

    public boolean enableKey(SweDevice detector, long deviceId, final DeviceType deviceType, KeyFeatures keyFeatures) {

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).createAssociation(deviceId, deviceType, keyFeatures, false);
        }
        return false;
    }

    /**
     * Without a DoorLockProcedure the listener is never called, so the caller gets no status at
     * all.
     */
    public void unassociate(SweDevice detector, long dxId, KeyType keyType, IntStatusListener intStatusListener) {

        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            ((DoorLockProcedure)procedure).unassociateWithCallback(dxId, keyType, intStatusListener);
        }
    }

    /**
     * Returns null rather than an empty list when no DoorLockProcedure runs; getKeyCount returns 0
     * in the same case.
     */
    public List<DoorKey> getKeys(SweDevice detector, KeyType keyType, KeyStatus keyState) {
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).getKeysByType(keyType, keyState);
        }
        return null;
    }

    public List<DoorKey> getKeys(SweDevice detector, KeyStatus keyState, List<KeyType> keyTypes) {
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).getKeysOfTypes(keyState, keyTypes);
        }
        return null;
    }


    public int getKeyCount(SweDevice detector, KeyType keyType, KeyStatus keyState) {
        Procedure procedure =  detector.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).countKeys(keyType, keyState);
        }
        return 0;
    }

    /**
     * Null is logged and skipped; any other house is inserted as given.
     */
    public void addHouse(HouseInfo houseInfo)
    {
        if (houseInfo == null) {
            Logger2.logError(TAG, "HouseInfo object is NULL");
            return;
        }

        DatabaseHelper.getInstance().insertHouse(houseInfo);
    }

    public List<HouseInfo> getAllHouses() {

        return DatabaseHelper.getInstance().getHouses();
    }

    /**
     * Passing null clears it, and the app-state methods then skip the gateway-config procedure.
     */
    public void setConfGwDevice(SweDevice detector) {
        configGwDetector = detector;

    }

    /**
     * Registers the listener for the detector's address in the Bluetooth layer; the RSSI arrives
     * through the listener, not as a return value.
     */
    public void getRssi(SweDevice sweDevice, ConnectionStateListener connectionStateListener)
    {
        mAuthManager.getBluetooth().setPeripheralCallback(sweDevice.getBleAddress(), connectionStateListener);
    }

    /**
     * False both when no DoorLockProcedure runs and when the procedure's requestStatistics returns
     * false.
     */
    public boolean getStatistics(SweDevice sweDevice, long index)
    {
        Procedure procedure =  sweDevice.getProcedure();
        if (procedure != null && procedure instanceof DoorLockProcedure)
        {
            return ((DoorLockProcedure)procedure).requestStatistics(index);
        }
        return false;
    }

}
