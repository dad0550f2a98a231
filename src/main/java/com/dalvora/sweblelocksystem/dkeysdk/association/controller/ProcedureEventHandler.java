/*
 * Turns lock-system broadcasts about one detector into encoded event blobs and hands them to a
 * BlobListener. The private constructor registers a single ResultCallback for eight named
 * broadcast groups, and create builds the shared instance and attaches the LockSystem and
 * listener. A procedure-status broadcast with status 0 calls startProcedure, which picks the
 * detector, stamps a procedure id and turns on buffering. While inProcedure is set, every event
 * blob is appended to pendingBlob instead of being sent. stopProcedure, reached from a procedure
 * result or from a status with procedure 3, appends a trailer built from the detector and sends
 * the whole buffer at once.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackGroup;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackGroupEntry;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackRegistry;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultCallback;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultData;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultValue;
import com.dalvora.sweblelocksystem.dkeysdk.database.BleStatusReport;
import com.dalvora.sweblelocksystem.dkeysdk.database.DeviceIdFormatter;
import com.dalvora.sweblelocksystem.dkeysdk.database.DeviceInfo;
import com.dalvora.sweblelocksystem.dkeysdk.database.ExtraValue;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigItem;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;
import com.dalvora.sweblelocksystem.dkeysdk.event.AwayModeChangedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.DetectorEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyConnectedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyModeChangedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyProcedureFailedEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyProcedureInitEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyStatusReportEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.SimpleLockEvent;
import com.dalvora.sweblelocksystem.dkeysdk.event.SimplePositionEvent;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.AutoUnlockProcedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.ModeChangeHandler;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.Procedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.UnlockProcedure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps per-procedure state in instance fields that the registered callback and the public start,
 * stop and failure methods all read and change, so those calls share one detector, one buffer and
 * one sequence counter.
 */
public class ProcedureEventHandler {

    private static final String TAG = "d";
    /**
     * Overwritten by each create call, which also returns the new handler.
     */
    private static ProcedureEventHandler instance;
    private LockSystem lockSystem;
    /**
     * Set only by startProcedure and never cleared by stopProcedure, so after a procedure ends,
     * broadcasts still build events for the same detector and, with inProcedure false, send them
     * right away.
     */
    private SweDevice detector;
    /**
     * Holds the start time in milliseconds while a procedure runs, -1 after stopProcedure, and 0
     * before the first start; onResult advances sequenceNumber only while it is not -1, so events
     * sent before any procedure are numbered too.
     */
    private long procedureId;
    /**
     * Sequence number stamped on each event of a procedure; startProcedure and stopProcedure both
     * reset it to 0.
     */
    private int sequenceNumber;
    /**
     * Decides in sendEvent whether a blob goes straight to the listener or is queued in
     * pendingBlob.
     */
    private boolean inProcedure = false;
    /**
     * Chosen in startProcedure from the procedure's class and never cleared, so a procedure of
     * another class keeps the previous value.
     */
    private ConfigItem keyProcedureType;
    /**
     * Null until the first startProcedure; sendProcedureFailed and the initial-notifications
     * branch subtract it from the current time.
     */
    private Date procedureStart = null;
    private BlobListener listener;

    private ProcedureEventHandler() {
        // One entry binds eventReceiver to all the groups built below; each group names a
        // broadcast action and lists the extras, with their types, that the callback reads from
        // it.
        CallbackGroupEntry callbackEntry = new CallbackGroupEntry();
        callbackEntry.setCallback(eventReceiver);
        CallbackGroup connStateGroup = new CallbackGroup();
        connStateGroup.setName("com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED");
        ResultValue connState = new ResultValue();
        connState.setType(ExtraValue.ExtraType.INT);
        connState.setIntValue(0);
        connState.setKey("com.dalvora.sweblelocksystem.centrallib.extra.CONNECTION_STATE");
        ResultValue address = new ResultValue();
        address.setKey("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ADDR");
        address.setType(ExtraValue.ExtraType.STRING);
        List<ResultValue> entriesConnSwitched = new ArrayList<ResultValue>();
        entriesConnSwitched.add(connState);
        entriesConnSwitched.add(address);
        connStateGroup.setEntries(entriesConnSwitched);
        // These three groups, like the initial-notifications group, carry no extras: the callback
        // reads their state from the detector's notifications instead of from the broadcast.
        CallbackGroup unlockStatusGroup = new CallbackGroup();
        unlockStatusGroup.setName("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_STATUS_UPDATED");
        CallbackGroup unlockModeGroup = new CallbackGroup();
        unlockModeGroup.setName("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_MODE_UPDATED");
        CallbackGroup doorPosGroup = new CallbackGroup();
        doorPosGroup.setName("com.dalvora.sweblelocksystem.centrallib.action.DOOR_POS_UPDATED");
        CallbackGroup initialNotificationsGroup = new CallbackGroup();
        initialNotificationsGroup.setName("com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET");

        // Status reports carry an int type and a string payload; onResult forwards them only when
        // the type is not -1 and the payload is present.
        CallbackGroup statusReportGroup = new CallbackGroup();
        statusReportGroup.setName("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_REPORT");
        List<ResultValue> entriesStatusReport = new ArrayList<ResultValue>();
        ResultValue type = new ResultValue();
        type.setType(ExtraValue.ExtraType.INT);
        type.setIntValue(-1);
        type.setKey("com.dalvora.sweblelocksystem.status_report_extra_type");
        ResultValue data = new ResultValue();
        data.setType(ExtraValue.ExtraType.STRING);
        data.setKey("com.dalvora.sweblelocksystem.status_report_extra_data");
        entriesStatusReport.add(type);
        entriesStatusReport.add(data);
        statusReportGroup.setEntries(entriesStatusReport);

        // Procedure result and procedure status share the device-id and procedure extras; onResult
        // uses the device id to find the detector or to label a failure.
        CallbackGroup procedureResultReport = new CallbackGroup();
        procedureResultReport.setName("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_RESULT");
        List<ResultValue> entriesProcedureResult = new ArrayList<ResultValue>();
        ResultValue procedureResult = new ResultValue();
        procedureResult.setType(ExtraValue.ExtraType.INT);
        procedureResult.setIntValue(4);
        procedureResult.setKey("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_RESULT");
        ResultValue resultDevice = new ResultValue();
        resultDevice.setType(ExtraValue.ExtraType.LONG);
        resultDevice.setLongValue(-1L);
        resultDevice.setKey("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID");
        ResultValue resultProcedure = new ResultValue();
        resultProcedure.setType(ExtraValue.ExtraType.INT);
        resultProcedure.setIntValue(0);
        resultProcedure.setKey("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE");
        entriesProcedureResult.add(procedureResult);
        entriesProcedureResult.add(resultDevice);
        entriesProcedureResult.add(resultProcedure);
        procedureResultReport.setEntries(entriesProcedureResult);


        CallbackGroup procedureStatusReport = new CallbackGroup();
        procedureStatusReport.setName("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_STATUS");
        List<ResultValue> entriesProcedureStatus = new ArrayList<ResultValue>();
        ResultValue procedureStatus = new ResultValue();
        procedureStatus.setType(ExtraValue.ExtraType.INT);
        procedureStatus.setIntValue(0);
        procedureStatus.setKey("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_STATUS");
        ResultValue statusDevice = new ResultValue();
        statusDevice.setType(ExtraValue.ExtraType.LONG);
        statusDevice.setLongValue(-1L);
        statusDevice.setKey("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID");
        ResultValue statusProcedure = new ResultValue();
        statusProcedure.setType(ExtraValue.ExtraType.INT);
        statusProcedure.setIntValue(0);
        statusProcedure.setKey("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE");
        entriesProcedureStatus.add(procedureStatus);
        entriesProcedureStatus.add(statusDevice);
        entriesProcedureStatus.add(statusProcedure);
        procedureStatusReport.setEntries(entriesProcedureStatus);


        List<CallbackGroup> entries = new ArrayList<CallbackGroup>();
        entries.add(connStateGroup);
        entries.add(unlockStatusGroup);
        entries.add(initialNotificationsGroup);
        entries.add(unlockModeGroup);
        entries.add(doorPosGroup);
        entries.add(statusReportGroup);
        entries.add(procedureResultReport);
        entries.add(procedureStatusReport);
        callbackEntry.setEntries(entries);
        callbackEntry.clear("DkeyEventHandlerHandler");
        // Registration happens inside the constructor, before create sets the lock system and
        // listener that the callback uses.
        CallbackRegistry.getInstance().register(callbackEntry);
    }

    /**
     * Single entry point for every registered broadcast. Procedure status is handled first,
     * whatever the current state. Then, with no detector, or with a detector whose procedure is
     * gone while inProcedure is true, most actions are dropped. Otherwise the action either builds
     * an event from the detector's state or sends a report or failure event directly, and numbered
     * events advance sequenceNumber.
     */
    private ResultCallback eventReceiver = new ResultCallback() {
        @Override
        public void onResult(ResultData intent) {
            Logger2.logDebug(TAG, "onReceive action: " + intent.getName() + " with isInProcedure = " + inProcedure);
            final String action = intent.getName();
            if ("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_STATUS".equals(action)) {
                // A missing device id gives -1 and a missing status gives 4, so an incomplete
                // broadcast never starts a procedure.
                long deviceId = intent.getLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", -1L);
                int status = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_STATUS", 4);
                int procedure = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE", 0);
                Logger2.logDebug(TAG, "handleProcedureStatus for " + this + " with lock: " + lockSystem);

                SweDevice currDevice = null;
                // The loop does not break, so if two detectors share the id the last one wins; no
                // match ends the handling without touching procedure state.
                for (SweDevice device : lockSystem.getAllDetectors()) {
                    if (device.getDeviceId() == deviceId) {
                        currDevice = device;
                    }
                }

                if (currDevice == null) {
                    Logger2.logDebug(TAG, "currDevice was null in handleProcedureStatus, returning!");
                    return;
                }
                // status 0 means the procedure has started
                if (status == 0) {
                    startProcedure(currDevice);
                } else {
                    // A non-zero status ends the procedure only when the procedure extra is 3; for
                    // example, status 1 with procedure 0 changes nothing.
                    if (procedure == 3) {
                        stopProcedure();
                    }
                }
                return;
            } else if (detector != null && detector.getProcedure() == null && inProcedure) {
                Logger2.logDebug(TAG, "Recevied event with mDetector.getProcedure() = null even though should be in procedure");
                if (inProcedure) {
                    Logger2.logDebug(TAG, "Got msg when mDetector does not have procedure but eventHandler has not stopped is procedure, check if procedure result");
                    if ("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_RESULT".equals(action)) {
                        long deviceId = intent.getLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", -1L);
                        // A missing result extra defaults to 4, which counts as a failure below.
                        int result = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_RESULT", 4);
                        int procedure = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE", 0);
                        // only these result codes are reported as a failed procedure
                        if (result == 4 || result == 2) {
                            // The failure uses the stored detector's id rather than the
                            // broadcast's, and its event is queued into pendingBlob because
                            // inProcedure is still true, so stopProcedure sends it ahead of the
                            // trailer.
                            sendProcedureFailed(detector.getDeviceId(), result);
                        }
                        stopProcedure();
                    }
                }
                return;
            } else if (detector == null) {
                Logger2.logDebug(TAG, "mDetector was null with isInProcedure = " + inProcedure + ", ignoring!");
                return;
            } else {
                Logger2.logDebug(TAG, "Recevied action: " + action + " and detector " + detector);
            }

            DetectorEvent bleEvent = null;
            AwayModeChangedEvent modeChangeEvent = null;
            // Cleared for events that must not consume a sequence number: the key-connected event
            // and status reports.
            boolean calcSeqNbr = true;

            // The formatted id and the timestamp are computed once per broadcast and shared by
            // every event built below; a null id stops the handling before any event is made.
            String tenDgtDeviceId = DeviceIdFormatter.format(detector.getDeviceId());
            // The timestamp has millisecond precision and a numeric zone offset.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            String messageDate = fmt.format(new Date());
            if (tenDgtDeviceId == null) {
                Logger2.logDebug(TAG, "Could not create tendigit device ID from " + detector.getDeviceId());
                return;
            }
            if ("com.dalvora.sweblelocksystem.centrallib.action.DOOR_POS_UPDATED".equals(action)) {
                // The direction list passed to the position event is always empty.
                List<Object> listOfDirections = new ArrayList<Object>();
                Logger2.logDebug(TAG, "Door just got opened, sending open notifiations to" + listOfDirections);

                bleEvent = new SimplePositionEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), procedureId, detector.getNotifications().getDoorPosition().getCode(),
                        sequenceNumber, listOfDirections, true);
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.DOOR_HANDLE_STATE_UPDATED".equals(action)) {
                // Only logged; bleEvent stays null, so nothing is sent or numbered.
                Logger2.logDebug(TAG, "ACTION_DOOR_HANDLE_STATE_UPDATED");
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_STATUS_UPDATED".equals(action)) {
                Logger2.logDebug(TAG, "ACTION_UNLOCK_STATUS_UPDATED" + detector.getNotifications().getUnlockStatus());
                // The lock event's status code is read from the detector's notifications, because
                // the broadcast for this action carries no extras.
                byte unlockStatus = detector.getNotifications().getUnlockStatus().getCode();
                bleEvent = new SimpleLockEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), procedureId, unlockStatus, sequenceNumber);
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_MODE_UPDATED".equals(action)) {
                bleEvent = new KeyModeChangedEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), procedureId, detector.getNotifications().getUnlockMode().getCode(), sequenceNumber);
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_MODE_UPDATED".equals(action)) {
                byte awayStatusCode = detector.getNotifications().getAwayMode().getCode();
                bleEvent = new AwayModeChangedEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), procedureId, awayStatusCode, sequenceNumber);
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // With no extra present the state is 0, which, like every state other than 5,
                // builds no event.
                int connectionState = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.CONNECTION_STATE", 0);

                // state 5 means the key is connected
                if (connectionState == 5) {
                    Procedure currProcedure = detector.getProcedure();
                    Logger2.logDebug(TAG, "CONNECTED  in " + (currProcedure == null ? "null" : currProcedure.getName()) + "  >>>> Sending KeyConnectedEvent");
                    // The key-connected event takes no sequence number, so calcSeqNbr is cleared
                    // and the counter is not advanced for it.
                    bleEvent = new KeyConnectedEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), procedureId, -1, "UNKNOWN");
                    calcSeqNbr = false;
                }
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET".equals(action)) {
                // Direction stays UNKNOWN unless the procedure type is ALWAYS_ON_UNLOCK or
                // AUTO_UNLOCK and the detector's in/out settings are enabled; a DIRECT_UNLOCK
                // procedure, for example, always reports UNKNOWN.
                byte direction = Direction.UNKNOWN.getCode();
                if ((keyProcedureType == ConfigItem.ALWAYS_ON_UNLOCK
                        || keyProcedureType == ConfigItem.AUTO_UNLOCK) && detector.getInOutSettings().isEnabled()) {
                    direction = detector.getInOutStatus().getCode();
                }
                // A MODE procedure gets a second event with the next sequence number: with
                // sequenceNumber 0 the init event gets 0, the mode event gets 1, and after both
                // are sent the counter is 2.
                if (keyProcedureType == ConfigItem.MODE) {
                    byte awayStatusCode = detector.getNotifications().getAwayMode().getCode();
                    modeChangeEvent = new AwayModeChangedEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), procedureId, awayStatusCode, sequenceNumber + 1);
                }
                // Elapsed milliseconds since startProcedure; procedureStart must already be set.
                long procedureTimeSpent = new Date().getTime() - procedureStart.getTime();
                bleEvent = new KeyProcedureInitEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), procedureId, sequenceNumber,
                        keyProcedureType, detector.getNotifications().getUnlockStatus().getCode(),
                        detector.getNotifications().getDoorPosition().getCode(), detector.getNotifications().getUnlockMode().getCode(),
                        direction, procedureTimeSpent);

            } else if ("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_REPORT".equals(action)) {
                // Forwarded as its own status-report event, which goes through sendEvent but takes
                // no sequence number; type -1 or missing data is only logged.
                int type = intent.getInt("com.dalvora.sweblelocksystem.status_report_extra_type", -1);
                String data = intent.getString("com.dalvora.sweblelocksystem.status_report_extra_data");
                if (type != -1 && data != null) {
                    sendStatusReport(detector, type, data);
                } else {
                    Logger2.logDebug(TAG, "Received bad status report with type " + type + " and data " + data);
                }
                calcSeqNbr = false;
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_RESULT".equals(action)) {
                long deviceId = intent.getLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", -1L);
                int result = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_RESULT", 4);
                int procedure = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE", 0);
                // Here the failure carries the broadcast's device id, -1 when absent; results 4
                // and 2 send a failure event before stopProcedure, and any other result only
                // stops.
                if (result == 4 || result == 2) {
                    sendProcedureFailed(deviceId, result);
                }
                // stopProcedure sets procedureId to -1 and bleEvent stays null, so this callback
                // advances no sequence number.
                stopProcedure();
            } else if ("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_STATUS".equals(action)) {
                long deviceId = intent.getLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", -1L);
                int status = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_STATUS", 4);
                int procedure = intent.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE", 0);
                Logger2.logDebug(TAG, "handleProcedureStatus for " + this + " with lock: " + lockSystem);

                SweDevice currDevice = null;
                for (SweDevice device : lockSystem.getAllDetectors()) {
                    if (device.getDeviceId() == deviceId) {
                        currDevice = device;
                    }
                }

                if (currDevice == null) {
                    Logger2.logDebug(TAG, "currDevice was null in handleProcedureStatus, returning!");
                    return;
                }
                if (status == 0) {
                    startProcedure(currDevice);
                } else {
                    if (procedure == 3) {
                        stopProcedure();
                    }
                }
            }

            if (bleEvent == null) {
                // Actions that matched but built no event, such as status reports or procedure
                // results, also land in this log branch.
                Logger2.logDebug(TAG, String.format("The action did not match any filter, so event = null, action: %s", action));
            } else {
                sendEvent(bleEvent);
                if (modeChangeEvent != null) {
                    // The mode event already carries sequenceNumber + 1, so the counter is bumped
                    // before sending it to stay in step.
                    sequenceNumber++;
                    sendEvent(modeChangeEvent);
                }
                // No increment once stopProcedure has set procedureId to -1, or for unnumbered
                // events; before any procedure procedureId is 0, so the counter still advances.
                if (procedureId != -1 && calcSeqNbr)
                    sequenceNumber++;

            }

        }
    };

    /**
     * Concatenation of event blobs queued while inProcedure is true; startProcedure empties it,
     * dropping anything queued since the last stopProcedure, and stopProcedure sends and empties
     * it.
     */
    String pendingBlob = "";


    /**
     * Builds a new handler, whose constructor registers its callback, then attaches the lock
     * system and listener and stores it as the static instance; each call registers another
     * receiver.
     */
    public static ProcedureEventHandler create(LockSystem lockSystem, DeviceType deviceType, BlobListener listener) {
        instance = new ProcedureEventHandler();
        instance.setLockSystem(lockSystem);
        instance.onKeyChanged(deviceType);
        instance.setListener(listener);
        return instance;
    }

    private void setLockSystem(LockSystem lockSystem) {
        this.lockSystem = lockSystem;
    }

    private void setListener(BlobListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a status-report event from the detector's formatted id, key id and software version
     * string; it carries no procedure id or sequence number, and like every event it is queued
     * while a procedure runs.
     */
    private void sendStatusReport(SweDevice currDevice, int reportType, String reportData) {
        Logger2.logDebug(TAG, "sendStatusReport with type " + reportType + " and data " + reportData);

        String tenDgtDeviceId = DeviceIdFormatter.format(currDevice.getDeviceId());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String messageDate = fmt.format(new Date());
        String detectorVersionString = currDevice.getDetectorSwVersion().asString();
        KeyStatusReportEvent reportEvent = new KeyStatusReportEvent(messageDate, reportType, reportData, detectorVersionString,
                tenDgtDeviceId, currDevice.getKey().getId());
        Logger2.logDebug(TAG, "Sending keyStatusReportEvent: " + reportEvent);
        sendEvent(reportEvent);
    }

    /**
     * Sends a failure event only when a detector is set, and procedureStart must be non-null
     * because the time spent is measured from it. The event takes procedureId -1 and sequence 0
     * whatever procedure is running, and it carries a status report with recent statuses, RSSI
     * history and the time since the last authentication.
     */
    public void sendProcedureFailed(long deviceId, int reason) {
        Logger2.logDebug(TAG, "sendProcedureFailed");
        Date endDate = new Date();
        long timeSpentMilisecs = endDate.getTime();
        if (detector != null) {
            BleStatusReport statusReport = new BleStatusReport();
            statusReport.setLatestStatuses(DeviceInfo.getRecentStatuses());
            statusReport.setLatestRssis(DeviceInfo.getRssiHistory());
            long timeSinceLastAuth = detector.getTimeSinceLastAuth();
            statusReport.setTimeSinceLastSeen(timeSinceLastAuth);

            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            String messageDate = fmt.format(endDate);
            long procedureTimeSpent = endDate.getTime() - procedureStart.getTime();
            String tenDgtDeviceId = DeviceIdFormatter.format(deviceId);
            KeyProcedureFailedEvent failureEvent = new KeyProcedureFailedEvent(messageDate, tenDgtDeviceId, detector.getKey().getId(), -1L, 0, keyProcedureType, reason, procedureTimeSpent);
            failureEvent.setBleStatusReport(statusReport);
            Logger2.logDebug(TAG, "sendProcedureFailed: " + failureEvent);
            sendEvent(failureEvent);
        }
    }

    /**
     * Every event passes through here: outside a procedure its blob goes to the listener at once;
     * inside one it is appended to pendingBlob and leaves with stopProcedure's trailer, or is
     * dropped by the next startProcedure.
     */
    private void sendEvent(DetectorEvent event) {
        if (!inProcedure)
            sendBlob2(EventBlobFactory.createBlob(event, new Date()));
        else {
            pendingBlob += EventBlobFactory.createBlob(event, new Date());
        }
    }

    private void onKeyChanged(DeviceType deviceType) {

    }

    private void sendBlob2(String blob) {
        // Hands one finished blob, single or batched, to the listener that create set.
        listener.sendBlob(blob);
    }

    /**
     * Receiver of encoded blobs; each blob this handler sends, single or batched, reaches it
     * through sendBlob2.
     */
    public interface BlobListener {
        void sendBlob(String blob);
    }

    /**
     * All per-procedure state is reset before the null checks, so even with a null device or
     * procedure the handler counts as in procedure, with an empty buffer and counter 0;
     * procedureId becomes the current time in milliseconds.
     */
    public void startProcedure(SweDevice readyDevice) {
        Logger2.logDebug(TAG, "startProcedure");
        pendingBlob = "";
        detector = readyDevice;
        procedureId = new Date().getTime();
        inProcedure = true;
        sequenceNumber = 0;
        procedureStart = new Date();

        if (readyDevice == null) {
            Logger2.logDebug(TAG, "Starting procedure with detector = null");
            return;
        }
        Logger2.logDebug(TAG, "Starting procedure for: " + readyDevice.toString());
        Procedure procedure = readyDevice.getProcedure();
        if (procedure == null) {
            Logger2.logDebug(TAG, "Starting procedure with procedure = null");
            return;
        }
        // The procedure's class picks the type reported in later events; a procedure of none of
        // these three classes leaves keyProcedureType as it was, and the log below fires only if
        // it was never set.
        if (procedure instanceof UnlockProcedure) {
            keyProcedureType = ConfigItem.DIRECT_UNLOCK;
        } else if (procedure instanceof AutoUnlockProcedure) {
            keyProcedureType = ConfigItem.AUTO_UNLOCK;
        } else if (procedure instanceof ModeChangeHandler) {
            keyProcedureType = ConfigItem.MODE;
        }
        if (keyProcedureType == null) {
            Logger2.logDebug(TAG, "Starting procedure with keyProcedureType = null");
        }
    }

    /**
     * The order matters. inProcedure is cleared before the trailer is appended, so the final
     * sendBlob2 goes straight to the listener. procedureId becomes -1, which stops onResult from
     * advancing sequenceNumber for the rest of the current callback. The detector from the last
     * startProcedure must be non-null here, because its id, battery level and key features build
     * the trailer.
     */
    public void stopProcedure() {
        Logger2.logDebug(TAG, "stopProcedure");
        sequenceNumber = 0;
        procedureId = -1;
        inProcedure = false;
        // Trailer parts follow any queued event blobs in a fixed order: the part built from device
        // id and battery level, then key features, then LockSystem.SW_VERSION, then
        // readKeyPrefix's part.
        pendingBlob += EventBlobFactory.encodeTimestamp(detector.getDeviceId(), detector.getBatteryLevel());
        pendingBlob += EventBlobFactory.encodeCommandHeader(detector.getKeyFeatures());
        pendingBlob += EventBlobFactory.encodeDeviceAddress(LockSystem.SW_VERSION);
        pendingBlob += EventBlobFactory.readKeyPrefix();
        // The blob is sent and then emptied here.
        sendBlob2(pendingBlob);
        pendingBlob = "";
    }
}
