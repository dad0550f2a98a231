/*
 * Drives a Danalock lock through the shared state machine framework by building one StateMachine
 * per key. Its states run BLE connect, then wait for key data and an operate request, then run the
 * DMI steps in order: initialize, connect, authenticate, device information, operate and
 * disconnect. Last, the machine waits for the device to drop BLE. All DMI work goes through one
 * DeviceSession, which passes outbound DMI bytes to BLE and reports each DMI result to a
 * DeviceSessionDelegate. The delegate wraps each result as an event and pushes it onto the
 * deviceStateMachine field. That field is set when DmiInitializeDanalockState starts and cleared
 * in DanalockFinalState, so results that arrive outside that window are dropped. Failures pass
 * through retry states to cleanup disconnects, then to the final state and the caller's done
 * state.
 */
package ai.unloc.unloc.vendors.danalock;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.bluetooth.byteChopper.BleByteChopperChunks;
import ai.unloc.unloc.bluetooth.byteFeeder.BleByteFeederChunks;
import ai.unloc.unloc.statemachine.StateMachine;
import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.StateMachineUsdkVendorAdapter;
import ai.unloc.unloc.statemachine.common.StateMachineBleConnectState;
import ai.unloc.unloc.statemachine.common.StateMachineBleDisconnectState;
import ai.unloc.unloc.statemachine.common.StateMachineRetryState;
import ai.unloc.unloc.statemachine.common.StateMachineSwitchState;
import ai.unloc.unloc.statemachine.events.StateMachineBleDataEvent;
import ai.unloc.unloc.statemachine.events.StateMachineBleDisconnectEvent;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitBleDetectState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitOperateState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitVendorKeyDataState;
import ai.unloc.unloc.statemachine.special.StateMachineDoneState;
import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkKeyParser;
import ai.unloc.unloc.vendors.danalock.dmi.DanalockDmi;
import ai.unloc.unloc.vendors.danalock.dmi.DanalockDmiImpl;
import ai.unloc.unloc.vendors.danalock.dmi.DanalockDmiThreading;
import ai.unloc.unloc.vendors.danalock.dmi.service.IDmiService;

import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class DanalockStateMachineUsdkVendorAdapter extends StateMachineUsdkVendorAdapter {

    private final static String TAG = "DanalockUsdk";

    /**
     * Holds the machine whose DMI phase is running. It is set in
     * DmiInitializeDanalockState.onStart and set to null in DanalockFinalState.onStart, and each
     * delegate callback that pushes an event checks it for null first.
     */
    private StateMachine deviceStateMachine;

    /**
     * Passed to the StateMachine constructor for every machine this adapter creates.
     */
    private Boolean debugVerbose = true;
    private Boolean dataVerbose = debugVerbose;

    /**
     * The same looper runs every created StateMachine, the DMI implementation and the outbound
     * byte feeder.
     */
    private final Looper looper;
    private final Ble ble;

    private final DanalockDmi dmi;
    /**
     * One session serves every machine built by createStateMachine. The ids, token and link flags
     * it holds are those from the most recent initializeDmi call.
     */
    private DeviceSession deviceSession;

    public DanalockStateMachineUsdkVendorAdapter(Looper looper, Ble ble, IDmiService service, Looper dmiLooper) {
        super("Danalock", looper, ble);
        this.looper = looper;
        this.ble = ble;

        // The session only talks to the DanalockDmiThreading wrapper, which is given dmiLooper.
        // The inner implementation is built on the adapter looper with the supplied service.
        DanalockDmiImpl dmiDelegate = new DanalockDmiImpl(looper, service);
        dmi = new DanalockDmiThreading(dmiDelegate, null, dmiLooper);

        // Turns each session result into the matching event type, so the running state can pick it
        // out with instanceof.
        deviceSession = new DeviceSession(ble, dmi, new DeviceSessionDelegate() {
            @Override
            public void dmiAuthenticated(boolean success, Integer errorCode, String errorMessage) {
                if (deviceStateMachine != null) {
                    deviceStateMachine.pushEvent(new DmiAuthenticatedDanalockEvent(
                            success,
                            errorCode,
                            errorMessage
                    ));
                }
            }

            @Override
            public void dmiConnected(boolean success, Integer errorCode, String errorMessage) {
                if (deviceStateMachine != null) {
                    deviceStateMachine.pushEvent(new DmiConnectedDanalockEvent(
                            success,
                            errorCode,
                            errorMessage
                    ));
                }
            }

            @Override
            public void dmiConnectingErrorForceBleDisconnect() {
                // Reads deviceSession when the callback fires, so the field is already set and
                // bleDeviceId is the one stored by the last initializeDmi. Unlike the other
                // callbacks, this one does not depend on a machine being active.
                ble.disconnect(deviceSession.bleDeviceId);
            }

            @Override
            public void dmiDeviceInformation(String firmware) {
                if (deviceStateMachine != null) {
                    deviceStateMachine.pushEvent(new DmiDeviceInformationDanalockEvent(firmware));
                }
            }

            @Override
            public void dmiDisconnected(boolean success, Integer errorCode, String errorMessage) {
                if (deviceStateMachine != null) {
                    deviceStateMachine.pushEvent(new DmiDisconnectedDanalockEvent(
                            success,
                            errorCode,
                            errorMessage
                    ));
                }
            }

            @Override
            public void dmiInitialized(boolean success, Integer errorCode, String errorMessage) {
                if (deviceStateMachine != null) {
                    deviceStateMachine.pushEvent(new DmiInitializedDanalockEvent(
                            success,
                            errorCode,
                            errorMessage
                    ));
                }
            }

            @Override
            public void dmiOperated(boolean success, Integer errorCode, String errorMessage) {
                if (deviceStateMachine != null) {
                    // Only error code 2418 gets its own error type here. Every other result,
                    // success included, uses the three-argument event constructor, which sets
                    // errorType to operationFailed.
                    UsdkErrorType errorType = null;
                    if (errorCode != null && errorCode.intValue() == 2418) {
                        errorType = UsdkErrorType.operationAlreadyInThatState;
                    }
                    if (errorType != null) {
                        deviceStateMachine.pushEvent(new DmiOperatedDanalockEvent(
                                success,
                                errorCode,
                                errorType,
                                errorMessage
                        ));
                    } else {
                        deviceStateMachine.pushEvent(new DmiOperatedDanalockEvent(
                                success,
                                errorCode,
                                errorMessage
                        ));
                    }
                }
            }
        });
    }

    @Override
    protected Double extractBattery(UsdkKey key, Map<Integer, byte[]> manufacturerData) {
        // Reads the base64 advertisingKey from the key's vendor data. Without that entry there is
        // no battery value, and the method returns null.
        Map<String, Object> vendorKeyData = UsdkKeyParser.parseVendorKeyData(key);
        String advertisingKeyString = (String)vendorKeyData.get("advertisingKey");
        if (advertisingKeyString != null) {
            byte[] advertisingKey = Base64.decode(advertisingKeyString, Base64.DEFAULT);
            // Takes the manufacturer data entry keyed 456. If that entry is absent, null is passed
            // on to the DMI as is.
            byte[] danalockManufacturerData = manufacturerData.get(456);

            return deviceSession.getBatteryFromManufacturerData(advertisingKey, danalockManufacturerData);
        }
        return null;
    }

    @Override
    protected StateMachine createStateMachine(UsdkKey key, Runnable operateCallback, StateMachineDoneState doneState) {

        // Three UUID strings, three flags, and a byte feeder built from BleByteChopperChunks(20)
        // and posted on the adapter looper. All outbound BLE writes from the DMI go through this
        // feeder.
        Ble.ConnectionConfig bleConfig = new Ble.ConnectionConfig(
                "BCE90001-C6EB-4FF8-BB6B-91CF6443C685",
                "BCE90002-C6EB-4FF8-BB6B-91CF6443C685",
                "BCE90003-C6EB-4FF8-BB6B-91CF6443C685",
                true,
                false,
                true,
                new BleByteFeederChunks(
                        new BleByteChopperChunks(20),
                        looper
                )
        );



        // The states are created fresh for each key, but the DMI states all share deviceSession.
        // The happy path runs detect, BLE connect, vendor key data, await operate, the five DMI
        // steps, await BLE drop, final and done.
        StateMachineState awaitDetectState = new StateMachineAwaitBleDetectState();
        StateMachineState bleConnectState = new StateMachineBleConnectState("bleConnectState", ble, bleConfig);
        StateMachineState awaitVendorKeyDataState = new StateMachineAwaitVendorKeyDataState();
        StateMachineState dmiInitializeState = new DmiInitializeDanalockState("dmiInitialize", ble, deviceSession);
        StateMachineState dmiConnectState = new DmiConnectDanalockState("dmiConnect", ble, deviceSession);
        StateMachineState dmiAuthenticateState = new DmiAuthenticateDanalockState("dmiAuthenticate", ble, deviceSession);
        StateMachineState dmiGetInformationState = new DmiGetInformationDanalockState("dmiGetInformation", ble, deviceSession);
        StateMachineState awaitOperateState = new StateMachineAwaitOperateState();
        StateMachineState dmiOperateState = new DmiOperateDanalockState("dmiOperate", ble, operateCallback, deviceSession);
        StateMachineState dmiDisconnectState = new DmiDisconnectDanalockState("dmiDisconnect", ble, deviceSession);
        StateMachineState bleAwaitDisconnectState = new BleAwaitDeviceToDisconnectDanalockState("bleAwaitDisconnectState", deviceSession);
        StateMachineState finalState = new DanalockFinalState();

        // Every retry state here is built with the same arguments. Each one has a retry link and a
        // fail link, wired further down.
        StateMachineRetryState recoverFromBleConnectingError = new StateMachineRetryState("recoverFromBleConnectingError", 3, 100, null);
        StateMachineRetryState recoverFromDmiConnectingError = new StateMachineRetryState("recoverFromDmiConnectingError", 3, 100, null);
        StateMachineRetryState recoverFromDmiAuthenticatingError = new StateMachineRetryState("recoverFromDmiAuthenticatingError", 3, 100, null);
        StateMachineRetryState recoverFromDmiOperatingError = new StateMachineRetryState("recoverFromDmiOperatingError", 3, 100, null);

        StateMachineRetryState recoverFromDmiDisconnectedStep1 = new StateMachineRetryState("recoverFromDmiDisconnectedStep1", 3, 100, null);
        // Chooses where to resume after DMI has been lost. If BLE is down, option B goes back to
        // bleConnectState, which rejoins the full path through vendor key data and await operate.
        // If BLE is still up, it requires that DMI is no longer connected and then takes option A
        // back to dmiConnectState.
        StateMachineSwitchState recoverFromDmiDisconnectedStep2 = new StateMachineSwitchState("recoverFromDmiDisconnectedStep2") {
            @Override
            public void onStart() {
                super.onStart();

                if (!deviceSession.bleConnected) {
                    switchToOptionB();
                } else {
                    requireCondition(!deviceSession.dmiConnected, null);
                    switchToOptionA();
                }
            }
        };

        StateMachineRetryState errorAndCleanOrRecoverFromStateDmiConnected = new StateMachineRetryState("errorAndCleanOrRecoverFromStateDmiConnected", 3, 100, null);
        StateMachineRetryState errorAndCleanOrRecoverFromStateBleConnected = new StateMachineRetryState("errorAndCleanOrRecoverFromStateBleConnected", 3, 100, null);
        StateMachineRetryState errorAndCleanFromStateBleDisconnected = new StateMachineRetryState("errorAndCleanFromStateBleDisconnected", 3, 100, null);

        StateMachineState dmiFailpathDisconnect = new DmiDisconnectDanalockState("dmiFailpathDisconnect", ble, deviceSession);
        StateMachineState bleFailpathDisconnect = new StateMachineBleDisconnectState("bleDisconnectState", ble);

        
        // Detection either leads into BLE connect or ends directly in the final state, because
        // nothing is connected yet to clean up.
        awaitDetectState.connectSucceedState(bleConnectState);
        awaitDetectState.connectFailState(finalState);
        awaitDetectState.connectCancelState(finalState);

        bleConnectState.connectSucceedState(awaitVendorKeyDataState);
        bleConnectState.connectFailState(recoverFromBleConnectingError);
        // From here until DMI starts, a failure or cancel only needs the BLE link torn down.
        bleConnectState.connectCancelState(bleFailpathDisconnect);

        awaitVendorKeyDataState.connectSucceedState(awaitOperateState);
        awaitVendorKeyDataState.connectFailState(bleFailpathDisconnect);
        awaitVendorKeyDataState.connectCancelState(bleFailpathDisconnect);

        awaitOperateState.connectSucceedState(dmiInitializeState);
        awaitOperateState.connectFailState(bleFailpathDisconnect);
        awaitOperateState.connectCancelState(bleFailpathDisconnect);

        dmiInitializeState.connectSucceedState(dmiConnectState);
        // An initialize failure and a connect failure share one retry state, and its retry link
        // restarts at initialize. So a connect failure re-runs initialization as well.
        dmiInitializeState.connectFailState(recoverFromDmiConnectingError);
        dmiInitializeState.connectCancelState(bleFailpathDisconnect);

        dmiConnectState.connectSucceedState(dmiAuthenticateState);
        dmiConnectState.connectFailState(recoverFromDmiConnectingError);
        // From DMI connect onwards, cancel links point at the DMI disconnect, so the DMI session
        // is closed before BLE.
        dmiConnectState.connectCancelState(dmiDisconnectState);

        dmiAuthenticateState.connectSucceedState(dmiGetInformationState);
        dmiAuthenticateState.connectFailState(recoverFromDmiAuthenticatingError);
        dmiAuthenticateState.connectCancelState(dmiDisconnectState);

        dmiGetInformationState.connectSucceedState(dmiOperateState);
        // A device-information failure does not retry. It goes straight to the DMI disconnect.
        dmiGetInformationState.connectFailState(dmiDisconnectState);
        dmiGetInformationState.connectCancelState(dmiDisconnectState);

        // After a successful operate, the machine closes DMI and then waits for the lock itself to
        // drop BLE. It does not disconnect BLE from this side.
        dmiOperateState.connectSucceedState(dmiDisconnectState);
        dmiOperateState.connectFailState(recoverFromDmiOperatingError);
        dmiOperateState.connectCancelState(dmiDisconnectState);

        dmiDisconnectState.connectSucceedState(bleAwaitDisconnectState);
        // If the DMI disconnect fails, BLE is torn down from this side instead of waiting for the
        // lock.
        dmiDisconnectState.connectFailState(bleFailpathDisconnect);
        dmiDisconnectState.connectCancelState(bleAwaitDisconnectState);

        // All three outcomes of the BLE-drop wait lead to the final state, so a timeout there
        // still ends the run normally.
        bleAwaitDisconnectState.connectSucceedState(finalState);
        bleAwaitDisconnectState.connectFailState(finalState);
        bleAwaitDisconnectState.connectCancelState(finalState);

        finalState.connectSucceedState(doneState);
        finalState.connectFailState(doneState);
        finalState.connectCancelState(doneState);

        // Recovery chains: BLE connect retries itself, initialize and connect retry from
        // initialize, and authenticate and operate retry themselves. When retries run out, each
        // goes to a cleanup state matching how far the link got.
        recoverFromBleConnectingError.connectRetryState(bleConnectState);
        recoverFromBleConnectingError.connectFailState(errorAndCleanFromStateBleDisconnected);

        recoverFromDmiConnectingError.connectRetryState(dmiInitializeState);
        recoverFromDmiConnectingError.connectFailState(errorAndCleanOrRecoverFromStateBleConnected);

        recoverFromDmiAuthenticatingError.connectRetryState(dmiAuthenticateState);
        recoverFromDmiAuthenticatingError.connectFailState(errorAndCleanOrRecoverFromStateDmiConnected);

        recoverFromDmiOperatingError.connectRetryState(dmiOperateState);
        recoverFromDmiOperatingError.connectFailState(errorAndCleanOrRecoverFromStateDmiConnected);

        // The step 1 retry state only delays the hop into the switch state. When it runs out, the
        // machine tears down BLE.
        recoverFromDmiDisconnectedStep1.connectRetryState(recoverFromDmiDisconnectedStep2);
        recoverFromDmiDisconnectedStep1.connectFailState(bleFailpathDisconnect);

        recoverFromDmiDisconnectedStep2.connectOptionAState(dmiConnectState);
        recoverFromDmiDisconnectedStep2.connectOptionBState(bleConnectState);
        recoverFromDmiDisconnectedStep2.connectFailState(bleFailpathDisconnect);

        // Retry and fail lead to the same place here, so authenticate and operate failures past
        // their own retries always end in cleanup and never reconnect.
        errorAndCleanOrRecoverFromStateDmiConnected.connectRetryState(dmiFailpathDisconnect);
        errorAndCleanOrRecoverFromStateDmiConnected.connectFailState(dmiFailpathDisconnect);

        // When DMI connecting keeps failing but BLE is up, this state's retry link starts the
        // reconnect chain through step 1 and step 2 before it gives up.
        errorAndCleanOrRecoverFromStateBleConnected.connectRetryState(recoverFromDmiDisconnectedStep1);
        errorAndCleanOrRecoverFromStateBleConnected.connectFailState(bleFailpathDisconnect);

        // BLE never connected on this path, so both links skip straight to the final state.
        errorAndCleanFromStateBleDisconnected.connectRetryState(finalState);
        errorAndCleanFromStateBleDisconnected.connectFailState(finalState);

        // The failpath DMI disconnect always continues to the BLE disconnect, whatever its result.
        dmiFailpathDisconnect.connectSucceedState(bleFailpathDisconnect);
        dmiFailpathDisconnect.connectFailState(bleFailpathDisconnect);

        bleFailpathDisconnect.connectSucceedState(finalState);
        bleFailpathDisconnect.connectFailState(finalState);
        bleFailpathDisconnect.connectCancelState(finalState);

        // Progress is set only on these states. The values climb along the happy path, from 1 at
        // BLE connect to 14 at done.
        bleConnectState.setProgress(1);
        awaitOperateState.setProgress(7);
        dmiInitializeState.setProgress(8);
        dmiConnectState.setProgress(9);
        dmiAuthenticateState.setProgress(10);
        dmiGetInformationState.setProgress(11);
        dmiOperateState.setProgress(12);
        finalState.setProgress(13);
        doneState.setProgress(14);

        // awaitDetectState is passed apart from the list, and doneState is passed after it. The
        // list holds every other state built above.
        return new StateMachine(
                "danalock",
                key.id,
                debugVerbose,
                looper,
                awaitDetectState,
                Arrays.asList(
                        bleConnectState,
                        awaitVendorKeyDataState,
                        awaitOperateState,
                        dmiInitializeState,
                        dmiConnectState,
                        dmiAuthenticateState,
                        dmiGetInformationState,
                        dmiOperateState,
                        dmiDisconnectState,
                        bleAwaitDisconnectState,
                        recoverFromBleConnectingError,
                        recoverFromDmiConnectingError,
                        recoverFromDmiAuthenticatingError,
                        recoverFromDmiOperatingError,
                        recoverFromDmiDisconnectedStep1,
                        recoverFromDmiDisconnectedStep2,
                        errorAndCleanOrRecoverFromStateDmiConnected,
                        errorAndCleanOrRecoverFromStateBleConnected,
                        errorAndCleanFromStateBleDisconnected,
                        bleFailpathDisconnect,
                        dmiFailpathDisconnect,
                        finalState
                ),
                doneState
        );
    }

    @Override
    protected String parseVendorDeviceId(String bleAdvertisingName, Map<Integer, byte[]> manufacturerData) {
        // Ignores the advertising name. The device id comes from manufacturer data alone.
        return DanalockDetectionString.stringFromManufacturerData(manufacturerData);
    }

    @Override
    protected String getPreoperateKey(UsdkKey key) {
        // Returns null when there is no vendor data or it has no lockSerialNumber entry. Otherwise
        // it builds the detection string from the serial bytes, which parseVendorDeviceId can then
        // be compared against.
        Map<String, Object> vendorKeyData = UsdkKeyParser.parseVendorKeyData(key);
        if (vendorKeyData != null && vendorKeyData.containsKey("lockSerialNumber")) {
            String lockSerialNumberString = (String)vendorKeyData.get("lockSerialNumber");

            // hex pairs separated by one character each
            ArrayList<String> pairs = new ArrayList<>();
            // Takes two characters, then skips them plus one separator. For "A1:B2:C3" this
            // collects "A1", "B2" and "C3": after "C3" only two characters remain, so the loop
            // breaks. A trailing single character, as in "A1:B", is dropped.
            while (lockSerialNumberString.length() >= 2) {
                String pairString = lockSerialNumberString.substring(0, 2);
                pairs.add(pairString);

                if (lockSerialNumberString.length() >= 3) {
                    lockSerialNumberString = lockSerialNumberString.substring(3);
                } else {
                    break;
                }

            }
            byte[] serial = new byte[pairs.size()];
            for (int i = 0; i < pairs.size(); i++) {
                String pairString = pairs.get(i);
                // The high nibble is shifted by 4 and the low nibble added. For "A1": (10 << 4) +
                // 1 = 161, which casts to byte -95, that is 0xA1.
                byte pairByte = (byte)((Character.digit(pairString.charAt(0),16) << 4)
                        + Character.digit(pairString.charAt(1),16));
                serial[i] = pairByte;
            }

            return DanalockDetectionString.stringFromLockSerialNumber(serial);
        } else {
            return null;
        }
    }

    /**
     * Detection, lock, unlock and device-id reporting are all enabled for this vendor.
     */
    @Override
    protected boolean supportsDetect() {
        return true;
    }

    @Override
    protected boolean supportsLock() {
        return true;
    }

    @Override
    protected boolean supportsUnlock() {
        return true;
    }

    @Override
    protected boolean shouldReportDeviceId() {
        return true;
    }

    /**
     * Gates each DMI request on the link state it needs. When the needed link is down, it reports
     * failure through the delegate at once, with error code 0 and an empty message, instead of
     * calling the DMI. Device information is the exception: it reports null firmware instead.
     */
    private class DeviceSession  {
        private final Ble ble;
        private final DanalockDmi dmi;
        private final DeviceSessionDelegate delegate;

        /**
         * These three values are stored by initializeDmi and used by the later connect,
         * authenticate and outbound-data calls.
         */
        private String bleDeviceId;
        private String dmiSerial;
        private byte[] dmiLoginToken;

        /**
         * bleConnected is set true by initializeDmi and false when a state sees a BLE disconnect
         * event. dmiConnected follows the DMI connected and disconnected callbacks.
         */
        private boolean bleConnected = false;
        private boolean dmiConnected = false;

        /**
         * Cleared at each initializeDmi. Once set, the later DMI states succeed at start without
         * doing their work.
         */
        private boolean requestDmiCancel = false;

        public DeviceSession(Ble ble, DanalockDmi dmi, DeviceSessionDelegate delegate) {
            this.ble = ble;
            this.dmi = dmi;
            this.delegate = delegate;

            // Folds the DMI's separate success and error callbacks into the session delegate's
            // single callback with a success flag. It also keeps dmiConnected in step with the
            // DMI.
            dmi.setDelegate(new DanalockDmi.Delegate() {
                @Override
                public void dmiAuthenticated() {
                    delegate.dmiAuthenticated(true, null, null);
                }

                @Override
                public void dmiAuthenticatingError(Integer errorCode, String errorMessage) {
                    delegate.dmiAuthenticated(false, errorCode, errorMessage);
                }

                @Override
                public void dmiConnected() {
                    delegate.dmiConnected(true, null, null);
                    dmiConnected = true;
                }

                @Override
                public void dmiConnectingError(Integer errorCode, String errorMessage) {
                    delegate.dmiConnected(false, errorCode, errorMessage);
                }

                @Override
                public void dmiConnectingErrorForceBleDisconnect() {
                    delegate.dmiConnectingErrorForceBleDisconnect();
                }

                @Override
                public void dmiDataToDevice(byte[] data, Runnable onDeviceDataSent) {
                    dataFromDmiToDevice(data, onDeviceDataSent);
                }

                @Override
                public void dmiDeviceInformation(String firmware) {
                    delegate.dmiDeviceInformation(firmware);
                }

                @Override
                public void dmiDisconnected() {
                    // Both a clean disconnect and a disconnect error clear dmiConnected, so later
                    // requests treat DMI as down either way.
                    delegate.dmiDisconnected(true, null, null);
                    dmiConnected = false;
                }

                @Override
                public void dmiDisconnectingError(Integer errorCode, String errorMessage) {
                    delegate.dmiDisconnected(false, errorCode, errorMessage);
                    dmiConnected = false;
                }

                @Override
                public void dmiInitialized() {
                    delegate.dmiInitialized(true, null, null);
                }

                @Override
                public void dmiInitializedError(Integer errorCode, String errorMessage) {
                    delegate.dmiInitialized(false, errorCode, errorMessage);
                }

                @Override
                public void dmiOperated() {
                    delegate.dmiOperated(true, null, null);
                }

                @Override
                public void dmiOperatingError(Integer errorCode, String errorMessage) {
                    delegate.dmiOperated(false, errorCode, errorMessage);
                }
            });
        }

        private void dataFromDmiToDevice(byte[] data, Runnable onDeviceDataSent) {
            // onDeviceDataSent runs only from the second callback given to sendDataToDevice. The
            // first callback does nothing.
            ble.sendDataToDevice(
                    bleDeviceId,
                    data,
                    () -> { },
                    () -> {
                        onDeviceDataSent.run();
                    }
            );
        }

        void authenticateDmi() {
            // Authenticating needs both links up. Otherwise the failure goes to the delegate right
            // away, so the state fails without waiting for its timeout.
            if (bleConnected && dmiConnected) {
                dmi.authenticate(dmiLoginToken);
            } else {
                delegate.dmiAuthenticated(false, 0, "");
            }
        }

        public Double getBatteryFromManufacturerData(byte[] advertisingKey, byte[] manufacturerData) {
            return dmi.getBatteryFromManufacturerData(advertisingKey, manufacturerData);
        }

        void onBleDisconnected() {
            bleConnected = false;
        }

        void connectDmi() {
            // Connecting needs only BLE, since DMI is not yet connected at this step.
            if (bleConnected) {
                dmi.connect(dmiSerial);
            } else {
                delegate.dmiConnected(false, 0, "");
            }
        }

        public boolean isDmiRequestedToCancel() {
            return requestDmiCancel;
        }

        void sendDataFromDevice(byte[] data) {
            dmi.dataFromDevice(data);
        }

        void disconnectDmi() {
            if (bleConnected && dmiConnected) {
                dmi.disconnect();
            } else {
                delegate.dmiDisconnected(false, 0, "");
            }
        }

        void requestDeviceInformation() {
            if (bleConnected && dmiConnected) {
                dmi.getDeviceInformation();
            } else {
                // A null firmware here still lets DmiGetInformationDanalockState succeed, since
                // that state succeeds whether or not firmware is present.
                delegate.dmiDeviceInformation(null);
            }
        }

        void initializeDmi(String keyId, String bleDeviceId, String keySerialNumberHex, String dmiSerial, byte[] dmiLoginToken) {
            // DmiInitializeDanalockState.onStart is the only caller, and BLE connect has already
            // succeeded by then. That is why the link is marked up here without a check, and why
            // any earlier cancel request is cleared.
            requestDmiCancel = false;

            bleConnected = true;

            this.bleDeviceId = bleDeviceId;
            this.dmiSerial = dmiSerial;
            this.dmiLoginToken = dmiLoginToken;

            dmi.initialize(
                    keyId,
                    keySerialNumberHex
            );
        }



        /**
         * unlock comes from the machine's isOperateUnlocking. false means lock.
         */
        void operateDmi(Boolean unlock) {
            if (bleConnected && dmiConnected) {
                dmi.operate(unlock);
            } else {
                delegate.dmiOperated(false, 0, "");
            }
        }

        public void setRequestDmiCancel(boolean requestDmiCancel) {
            this.requestDmiCancel = requestDmiCancel;
        }
    }

    /**
     * One callback per DMI step, each carrying a success flag and an optional error code and
     * message. Device information and the forced BLE disconnect are the exceptions.
     */
    private interface DeviceSessionDelegate {
        void dmiAuthenticated(boolean success, Integer errorCode, String errorMessage);
        void dmiConnected(boolean success, Integer errorCode, String errorMessage);
        void dmiConnectingErrorForceBleDisconnect();
        void dmiDeviceInformation(String firmware);
        void dmiDisconnected(boolean success, Integer errorCode, String errorMessage);
        void dmiInitialized(boolean success, Integer errorCode, String errorMessage);
        void dmiOperated(boolean success, Integer errorCode, String errorMessage);
    }

    /**
     * Carries an initialize result from the session to the running state. The error fields are
     * null on success.
     */
    private class DmiInitializedDanalockEvent implements StateMachineEvent {
        public final boolean success;
        public final Integer errorCode;
        public final String errorMessage;

        public DmiInitializedDanalockEvent(boolean success, Integer errorCode, String errorMessage) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    private class DmiConnectedDanalockEvent implements StateMachineEvent {
        public final boolean success;
        public final Integer errorCode;
        public final String errorMessage;

        public DmiConnectedDanalockEvent(boolean success, Integer errorCode, String errorMessage) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    private class DmiAuthenticatedDanalockEvent implements StateMachineEvent {
        public final boolean success;
        public final Integer errorCode;
        public final String errorMessage;

        public DmiAuthenticatedDanalockEvent(boolean success, Integer errorCode, String errorMessage) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    private class DmiDeviceInformationDanalockEvent implements StateMachineEvent {
        public final String firmware;

        public DmiDeviceInformationDanalockEvent(String firmware) {
            this.firmware = firmware;
        }
    }

    /**
     * Besides the error code, it carries the UsdkErrorType that DmiOperateDanalockState reports on
     * failure.
     */
    private class DmiOperatedDanalockEvent implements StateMachineEvent {
        public final boolean success;
        public final Integer errorCode;
        public final UsdkErrorType errorType;
        public final String errorMessage;

        public DmiOperatedDanalockEvent(boolean success, Integer errorCode, String errorMessage) {
            this.success = success;
            this.errorCode = errorCode;
            // The default type is operationFailed. It is set even for a successful result, where
            // the operate state does not read it.
            this.errorType = UsdkErrorType.operationFailed;
            this.errorMessage = errorMessage;
        }

        public DmiOperatedDanalockEvent(boolean success, Integer errorCode, UsdkErrorType errorType, String errorMessage) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorType = errorType;
            this.errorMessage = errorMessage;
        }
    }

    private class DmiDisconnectedDanalockEvent implements StateMachineEvent {
        public final boolean success;
        public final Integer errorCode;
        public final String errorMessage;

        public DmiDisconnectedDanalockEvent(boolean success, Integer errorCode, String errorMessage) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * The first DMI step. It binds deviceStateMachine to this machine, reads the key's vendor data
     * and starts DMI initialization. Its timeout is 2000, shorter than the 20000 the later DMI
     * states use.
     */
    private class DmiInitializeDanalockState extends StateMachineState {
        private final static String TAG = "DmiInitializeState";
        final private DeviceSession session;

        public DmiInitializeDanalockState(String name, Ble ble, DeviceSession session) {
            super(TAG, name);
            this.session = session;
        }

        @Override
        public void onCancel() {
            // Unlike the later DMI states, a cancel here ends the state at once through its cancel
            // link.
            cancel();
        }

        @Override
        public void onEvent(StateMachineEvent event) {
            if (event instanceof DmiInitializedDanalockEvent) {
                DmiInitializedDanalockEvent e = (DmiInitializedDanalockEvent)event;

                if (e.success) {
                    succeed();
                } else {
                    failOperation(e.errorCode, e.errorMessage);
                }
            } else if (event instanceof StateMachineBleDataEvent) {
                session.sendDataFromDevice(((StateMachineBleDataEvent) event).bytes);
            } else if (event instanceof StateMachineBleDisconnectEvent) {
                session.onBleDisconnected();
            } else {
                unexpectedEvent(event);
            }
        }

        @Override
        public void onStart() {
            scheduleTimeout(2000);

            // Set before initializeDmi, so the initialize result pushed by the delegate reaches
            // this machine.
            deviceStateMachine = getStateMachine();

            String keyId = getStateMachine().keyId;
            Map<String, Object> vendorKeyData = getStateMachine().getVendorKeyData();

            String keySerialNumberHex = (String)vendorKeyData.get("ekeySerialNumber");
            String dmiSerial = (String)vendorKeyData.get("lockSerialNumber");
            String loginTokenString = (String)vendorKeyData.get("loginToken");

            // The login token is stored in the session for the later authenticate step. The serial
            // is used by the connect step.
            byte[] loginToken = Base64.decode(loginTokenString, Base64.DEFAULT);

            session.initializeDmi(keyId, getStateMachine().getBleDetectedDeviceId(), keySerialNumberHex, dmiSerial, loginToken);
        }

        @Override
        public void onTimeout() {
            // Each DMI timeout uses its own code from 2990 to 2996, so the step that timed out can
            // be told apart.
            fail(2990, UsdkErrorType.operationFailedTimeout, "DmiInitializeDanalockState:timeout");
        }
    }

    private class DmiConnectDanalockState extends StateMachineState {
        private final static String TAG = "DmiConnectState";
        final private DeviceSession session;

        public DmiConnectDanalockState(String name, Ble ble, DeviceSession session) {
            super(TAG, name);
            this.session = session;
        }

        @Override
        public void onCancel() {
            // Cancel only raises the session flag, and this state keeps waiting for its DMI
            // result. Each later DMI state then succeeds at start, until the chain reaches
            // DmiDisconnectDanalockState, which ignores the flag.
            session.setRequestDmiCancel(true);
        }

        @Override
        public void onEvent(StateMachineEvent event) {
            if (event instanceof DmiConnectedDanalockEvent) {
                DmiConnectedDanalockEvent e = (DmiConnectedDanalockEvent)event;

                if (e.success) {
                    succeed();
                } else {
                    failOperation(e.errorCode, e.errorMessage);
                }
            } else if (event instanceof StateMachineBleDataEvent) {
                session.sendDataFromDevice(((StateMachineBleDataEvent) event).bytes);
            } else if (event instanceof StateMachineBleDisconnectEvent) {
                session.onBleDisconnected();
            } else if (event instanceof DmiInitializedDanalockEvent) {
                // a late initialization result is only described, not acted on
                String message = "onEvent: DmiInitializedDanalockEvent success: " + ((DmiInitializedDanalockEvent) event).success;
            } else {
                unexpectedEvent(event);
            }
        }

        @Override
        public void onStart() {
            scheduleTimeout(20000);
            // The timeout is scheduled before this check. On a pending cancel, the state succeeds
            // without connecting and moves toward the DMI disconnect.
            if (session.isDmiRequestedToCancel()) {
                succeed();
                return;
            }

            session.connectDmi();
        }

        @Override
        public void onTimeout() {
            fail(2991, UsdkErrorType.operationFailedTimeout, "DmiConnectDanalockState:timeout");
        }
    }

    private class DmiAuthenticateDanalockState extends StateMachineState {
        private final static String TAG = "DmiAuthenticateState";
        final private DeviceSession session;

        public DmiAuthenticateDanalockState(String name, Ble ble, DeviceSession session) {
            super(TAG, name);
            this.session = session;
        }

        @Override
        public void onCancel() {
            session.setRequestDmiCancel(true);
        }

        @Override
        public void onEvent(StateMachineEvent event) {
            if (event instanceof DmiAuthenticatedDanalockEvent) {
                DmiAuthenticatedDanalockEvent e = (DmiAuthenticatedDanalockEvent)event;

                if (e.success) {
                    succeed();
                } else {
                    failOperation(e.errorCode, e.errorMessage);
                }
            } else if (event instanceof StateMachineBleDataEvent) {
                session.sendDataFromDevice(((StateMachineBleDataEvent) event).bytes);
            } else if (event instanceof StateMachineBleDisconnectEvent) {
                session.onBleDisconnected();
            } else {
                unexpectedEvent(event);
            }
        }

        @Override
        public void onStart() {
            scheduleTimeout(20000);
            if (session.isDmiRequestedToCancel()) {
                succeed();
                return;
            }

            // The authenticate result arrives later as a DmiAuthenticatedDanalockEvent. If a link
            // is down, it arrives at once as a failure from the session.
            session.authenticateDmi();
        }

        @Override
        public void onTimeout() {
            fail(2992, UsdkErrorType.operationFailedTimeout, "DmiAuthenticateDanalockState:timeout");
        }
    }

    private class DmiGetInformationDanalockState extends StateMachineState {
        private final static String TAG = "DmiGetInformationState";
        final private DeviceSession session;

        public DmiGetInformationDanalockState(String name, Ble ble, DeviceSession session) {
            super(TAG, name);
            this.session = session;
        }

        @Override
        public void onCancel() {
            session.setRequestDmiCancel(true);
        }

        @Override
        public void onEvent(StateMachineEvent event) {
            if (event instanceof DmiDeviceInformationDanalockEvent) {
                DmiDeviceInformationDanalockEvent e = (DmiDeviceInformationDanalockEvent)event;

                if (e.firmware != null) {
                    // Firmware is sent as metadata only when present. The state succeeds either
                    // way, so a missing firmware string never blocks operating.
                    getStateMachine().sendMetaFirmware(e.firmware);
                }
                succeed();
            } else if (event instanceof StateMachineBleDataEvent) {
                session.sendDataFromDevice(((StateMachineBleDataEvent) event).bytes);
            } else if (event instanceof StateMachineBleDisconnectEvent) {
                session.onBleDisconnected();
            } else {
                unexpectedEvent(event);
            }
        }

        @Override
        public void onStart() {
            scheduleTimeout(20000);
            if (session.isDmiRequestedToCancel()) {
                succeed();
                return;
            }

            session.requestDeviceInformation();
        }

        @Override
        public void onTimeout() {
            fail(2993, UsdkErrorType.operationFailedTimeout, "DmiGetInformationDanalockState:timeout");
        }
    }

    /**
     * Performs the lock or unlock. operateCallback runs only on a reported success.
     */
    private class DmiOperateDanalockState extends StateMachineState {
        private final static String TAG = "DmiOperateState";
        final private Runnable operateCallback;
        final private DeviceSession session;

        public DmiOperateDanalockState(String name, Ble ble, Runnable operateCallback, DeviceSession session) {
            super(TAG, name);
            this.operateCallback = operateCallback;
            this.session = session;
        }

        @Override
        public void onCancel() {
            session.setRequestDmiCancel(true);
        }

        @Override
        public void onEvent(StateMachineEvent event) {
            if (event instanceof DmiOperatedDanalockEvent) {
                DmiOperatedDanalockEvent e = (DmiOperatedDanalockEvent) event;

                if (e.success) {
                    // operateCallback runs before succeed(). The cancel shortcut in onStart
                    // succeeds without running it.
                    operateCallback.run();
                    succeed();
                } else {
                    // Uses fail with the event's own error type rather than failOperation. This
                    // lets code 2418 report operationAlreadyInThatState.
                    fail(e.errorCode, e.errorType, e.errorMessage);
                }
            } else if (event instanceof StateMachineBleDataEvent) {
                session.sendDataFromDevice(((StateMachineBleDataEvent) event).bytes);
            } else if (event instanceof StateMachineBleDisconnectEvent) {
                session.onBleDisconnected();
            } else {
                unexpectedEvent(event);
            }
        }

        @Override
        public void onStart() {
            scheduleTimeout(20000);
            if (session.isDmiRequestedToCancel()) {
                succeed();
                return;
            }

            boolean unlock = getStateMachine().isOperateUnlocking();

            session.operateDmi(unlock);
        }

        @Override
        public void onTimeout() {
            fail(2994, UsdkErrorType.operationFailedTimeout, "DmiOperateDanalockState:timeout");
        }
    }

    /**
     * Used both for the normal DMI disconnect and for dmiFailpathDisconnect. It does not check the
     * cancel flag, so a cancelled run still closes DMI here.
     */
    private class DmiDisconnectDanalockState extends StateMachineState {
        private final static String TAG = "DmiDisconnectState";
        final private DeviceSession session;

        public DmiDisconnectDanalockState(String name, Ble ble, DeviceSession session) {
            super(TAG, name);
            this.session = session;
        }

        @Override
        public void onCancel() {
            cancel();
        }

        @Override
        public void onEvent(StateMachineEvent event) {
            if (event instanceof DmiDisconnectedDanalockEvent) {
                DmiDisconnectedDanalockEvent e = (DmiDisconnectedDanalockEvent) event;

                if (e.success) {
                    succeed();
                } else {
                    failOperation(e.errorCode, e.errorMessage);
                }
            } else if (event instanceof StateMachineBleDataEvent) {
                session.sendDataFromDevice(((StateMachineBleDataEvent) event).bytes);
            } else if (event instanceof StateMachineBleDisconnectEvent) {
                session.onBleDisconnected();
            } else {
                unexpectedEvent(event);
            }
        }

        @Override
        public void onStart() {
            scheduleTimeout(20000);
            session.disconnectDmi();
        }

        @Override
        public void onTimeout() {
            fail(2995, UsdkErrorType.operationFailedTimeout, "DmiDisconnectDanalockState:timeout");
        }
    }

    /**
     * Waits up to 5000 for the device to drop BLE after DMI disconnects. A BLE disconnect event is
     * success. Incoming data is still forwarded to the DMI meanwhile.
     */
    private class BleAwaitDeviceToDisconnectDanalockState extends StateMachineState {
        private final static String TAG = "BleAwaitDeviceToDiscon";
        final private DeviceSession session;

        public BleAwaitDeviceToDisconnectDanalockState(String name, DeviceSession session) {
            super(TAG, name);
            this.session = session;
        }

        @Override
        public void onCancel() {
            cancel();
        }

        @Override
        public void onEvent(StateMachineEvent event) {
            if (event instanceof StateMachineBleDataEvent) {
                session.sendDataFromDevice(((StateMachineBleDataEvent) event).bytes);
            } else if (event instanceof StateMachineBleDisconnectEvent) {
                succeed();
            } else {
                unexpectedEvent(event);
            }
        }

        @Override
        public void onStart() {
            scheduleTimeout(5000);
        }

        @Override
        public void onTimeout() {
            fail(2996, UsdkErrorType.operationFailedTimeout, "BleAwaitDeviceToDisconnectDanalockState:timeout");
        }
    }

    /**
     * Releases deviceStateMachine, so late DMI callbacks no longer push events onto this machine,
     * then succeeds straight into the caller's done state.
     */
    private class DanalockFinalState extends StateMachineState {
        public DanalockFinalState() {
            super("DanalockFinalState", "DanalockFinalState");
        }

        @Override
        public void onStart() {
            scheduleTimeout(20000);
            deviceStateMachine = null;
            succeed();
        }

        /**
         * Deliberately empty, so a cancel at this point cannot keep the machine from reaching the
         * done state.
         */
        @Override
        public void onCancel() {
        }
    }
}
