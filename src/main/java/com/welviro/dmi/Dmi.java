/*
 * Java side of a bridge to a native library named dmi. Dmi.initialize creates a single shared
 * instance that registers log and event callbacks with native code and sets the local address from
 * a serial number. setDataGeneratedCallback creates the native network interface for link layer 1,
 * and dataReceived feeds incoming bytes into that same interface. The request methods share one
 * shape: store the completion in a field, encode arguments (often as TLV bytes), start the
 * matching native call with the completion, and run the completion immediately with the status if
 * the start fails. Most static methods throw until initialize has run.
 */
package com.welviro.dmi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dmi {

    static private Dmi sharedInstance;

    /**
     * Loads the native dmi library
     */
    static
    {
        // Runs once when the class loads. A load failure is only logged, so the class still loads
        // and the first native method call fails with UnsatisfiedLinkError instead.
        try {

            System.loadLibrary("dmi");
            DanaUtils.logInfo("Loaded dmi library");
        } catch (UnsatisfiedLinkError e) {
            DanaUtils.logError("ERROR: Could not load native DMI library: ", e.getMessage());
        }
    }

    // MARK: - Public
    public static final String uartServiceUUID = "BCE90001-C6EB-4FF8-BB6B-91CF6443C685";
    /**
     * The write and read characteristic identifiers share the service UUID's suffix and differ
     * only in the first group, 0002 for write and 0003 for read.
     */
    public static final String writeCharacteristicUUID = "BCE90002-C6EB-4FF8-BB6B-91CF6443C685";
    public static final String readCharacteristicUUID = "BCE90003-C6EB-4FF8-BB6B-91CF6443C685";
    public static final int WELVIRO_MANUFACTURE_SPECIFIC_DATA = 456;
    /**
     * Used by both setDataGeneratedCallback and dataReceived, so the interface that is created and
     * the one fed incoming data are the same.
     */
    static public final int DMI_LINK_LAYER_ID1 = 1;

    /**
     * Callbacks interface
     */
    public interface DataGeneratedCallback {
        /**
         * Registered with Dmi_CreateNetworkInterface for link layer 1. Native code supplies an
         * identifier and a byte buffer, and the int result is returned to it.
         */
        int run(int nId, byte[] buffer);
    }

    public interface PowerManagementCallback {
        /**
         * Registered together with DataGeneratedCallback in the same native call.
         */
        int run(int nId, int nTimeout);
    }

    public interface BasicContinuation {
        /**
         * Receives the request status. The wrapper methods below pass the nonzero start status
         * here when the native call could not start.
         */
        void run(int status);
    }

    public interface BasicSettingsEnumMapContinuation {
        void run(int status, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> keyValMap);
    }

    public interface BasicUint16Continuation {
        /**
         * createTimeRestrictionRule is the user of this type; on a start failure it passes value
         * 0.
         */
        void run(int status, int value);
    }

    public interface BasicArrayContinuation {
        /**
         * On a start failure the wrappers pass an empty array, except getTimeRestrictionRules,
         * which passes null.
         */
        void run(int status, byte[] data);
    }

    public interface BasicTimeStampContinuation {
        /**
         * getLocalTime passes zero for all seven time fields when the native call fails to start.
         */
        void run(int status, int year, int month, int day, int hour, int minute, int seconds, int micro_seconds);
    }

    public interface BasicDeviceInformationContinuation {
        void run(int status, int hardwareType, int hardwareVariant, int hardwareRevision, int softwareType, int softwareVariant, int softwareRevision, int casing, String serialNumber);
    }

    public interface BasicLockGetStateContinuation {
        void run(int status, int battery, int motor, boolean autoCalibrated);
    }

    // MARK: - Private
    //Log
    interface LogCallback {
        void run(String message);
    }

    /**
     * Each request method overwrites its own field with the latest completion. The same completion
     * object also goes directly to the native call, so a later request of the same kind replaces
     * the stored reference.
     */
    Dmi.BasicContinuation lockOperateMode2Continuation;
    Dmi.BasicContinuation lockOperateMode3Continuation;
    /**
     * Volatile so that a reassignment by setLogMessageGeneratedCallback is seen by whichever
     * thread runs the forwarding wrapper.
     */
    private volatile LogCallback logCallback;

    BasicArrayContinuation lockGetSettingsContinuation;
    Dmi.BasicContinuation lockSettingsContinuation;
    BasicContinuation dfuModeContinuation;
    BasicDeviceInformationContinuation deviceInformationContinuation;

    BasicArrayContinuation pinCodesInformationContinuation;
    Dmi.BasicUint16Continuation timeRestrictionRuleCreateContinuation;
    Dmi.BasicContinuation timeRestrictionRuleDeleteContinuation;
    BasicArrayContinuation timeRestrictionRulesContinuation;
    BasicArrayContinuation pinCodeGetContinuation;
    Dmi.BasicContinuation pinCodeSetContinuation;
    BasicArrayContinuation pinCodesSettingsContinuation;

    Dmi.BasicContinuation utcContinuation;
    BasicContinuation setOutputSettingsContinuation;
    BasicArrayContinuation outputSettingsContinuation;
    BasicArrayContinuation outputStatesContinuation;
    BasicArrayContinuation inputStatesContinuation;
    Dmi.BasicContinuation timeZoneContinuation;
    Dmi.BasicTimeStampContinuation localTimeContinuation;
    Dmi.BasicContinuation deviceIdentifyContinuation;
    Dmi.BasicContinuation autoCalibrationContinuation;
    Dmi.BasicContinuation connectContinuation;
    BasicContinuation outputsOperateContinuation;
    Dmi.BasicContinuation disconnectContinuation;
    Dmi.BasicContinuation calibrationPointContinuation;
    Dmi.BasicContinuation networkStateContinuation;
    Dmi.BasicContinuation authorityLoginContinuation;
    BasicArrayContinuation authorityEnrollContinuation;
    Dmi.BasicContinuation authorityEnrollConfirmContinuation;
    BasicArrayContinuation authorityDisenrollContinuation;
    Dmi.BasicContinuation pinCodesSetSettingsContinuation;

    /**
     * Constructor, sets up native interfaces, and sets event handlers  within AfiClient
     *
     * @param dmiSerialNumber
     * @throws RuntimeException
     */
    protected Dmi(Dmi_SerialNumber dmiSerialNumber) throws RuntimeException {
        DanaUtils.logVerbose("DMI ctor ");
        // The callback handed to Dmi_Initialize forwards to this field, which
        // setLogMessageGeneratedCallback may reassign later.
        logCallback = new LogCallback() {
            @Override
            public void run(String message) {
                DanaUtils.logVerbose(message);
            }
        };
        DanaUtils.logVerbose("Calling Dmi_Initialize");
        // logCallback is assigned just above, so the wrapper never reads null even if native code
        // logs during its own initialization.
        Dmi_Initialize(new LogCallback() {
            @Override
            public void run(String message) {
                logCallback.run(message);
            }
        });

        // The initial local address is the serial number's raw bytes. updateLocalDmiAddress can
        // replace it later through the same native setter.
        DmiNetworkLayer_SetLocalAddress(dmiSerialNumber.serialBytes);
        DanaUtils.logVerbose("Calling Dmi_AfiClient_Initialize");
        // The event handler only logs each integer event code it receives.
        AfiClient_Initialize(new LockClientEventHandler() {
            @Override
            public void run(int event) {
                DanaUtils.logVerbose("LockClientEventHandler event: ", event);
            }
        });

        DanaUtils.logVerbose("DMI ctor done ");
    }

    // MARK: - Public Static

    /**
     * Gets the dmi instance, and sets up the data callback via dmi
     *
     * @param dataGeneratedCallback
     * @param powerManagementCallback
     * @return
     */
    public static int setDataGeneratedCallback(DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback) {
        // Throws RuntimeException if initialize has not run. Otherwise it returns the native
        // status from creating the link layer 1 interface with both callbacks.
        Dmi dmi = requireInstance();
        return dmi.createNetworkInterface(DMI_LINK_LAYER_ID1, dataGeneratedCallback, powerManagementCallback);
    }

    /**
     * Passes data received from the device to the native dmi layer
     *
     * @param bytes
     * @return
     */
    public static int dataReceived(byte[] bytes) {
        Dmi dmi = requireInstance();
    	// Incoming bytes always go to link layer 1, the interface set up by
    	// setDataGeneratedCallback, and the native status is returned unchanged.
    	return dmi.handleNetworkInterfaceData(DMI_LINK_LAYER_ID1, bytes);
    }

    /**
     * Static entry points that need the shared instance get it here. It throws an unchecked
     * exception instead of returning null, so a call made before initialize fails at once.
     */
    static Dmi requireInstance() {
        if (sharedInstance == null) {
            throw new RuntimeException("Dmi is Not initialized, via 'Dmi.initialize(Dmi_SerialNumber)'");
        }
        return sharedInstance;
    }

    // call Dmi_NotifyNetworkInterface
    public static int notifyNetworkInterface(int linkLayerId, int connectionState) {
        // Unlike dataReceived, the caller chooses the link layer id here. The connection state
        // integer is forwarded as given.
        int value = 0;
        Dmi dmi = requireInstance();
        value = dmi.Dmi_NotifyNetworkInterface(linkLayerId, connectionState);
        return value;
    }

    /**
     * Builds the instance only on the first call. Later calls, even with a different serial
     * number, leave the existing instance and its address as they are.
     */
    private static void createSharedInstance(Dmi_SerialNumber dmiSerialNumber) {
        if (sharedInstance == null) {
            sharedInstance = new Dmi(dmiSerialNumber);
        }
    }

    /**
     * Must run before any static method that goes through requireInstance. Repeated calls do
     * nothing.
     */
    public static void initialize(Dmi_SerialNumber dmiSerialNumber) {
        createSharedInstance(dmiSerialNumber);
    }

    /**
     * Replaces the default callback installed by the constructor, which only forwarded messages to
     * verbose logging.
     */
    public static void setLogMessageGeneratedCallback(LogCallback logMessageGeneratedCallback) {
        Dmi dmi = requireInstance();
        // The callback given to the native layer forwards each message to this field.
        dmi.logCallback = logMessageGeneratedCallback;
    }

    /**
     * Changes the address of the existing instance through the native setter the constructor used,
     * without recreating the instance, and returns the native status.
     */
    public static int updateLocalDmiAddress(Dmi_SerialNumber serial) {
        int value = 0;
        Dmi dmi = requireInstance();
        value = dmi.DmiNetworkLayer_SetLocalAddress(serial.serialBytes);
        return value;
    }

    public static void setEventLockMechanismCallback(Dmi_AfiClient.Event_LockMechanismCallbacks eventLockMechanismCallbacks) {
    }

    // MARK: - Private

    int getPinCodesSettings(byte[] serializedData, BasicArrayContinuation completion)
    {
        // Most request methods below follow this shape. When the start status is nonzero, the
        // completion runs synchronously with that status and an empty payload before the status is
        // returned. On zero, nothing more happens here and the completion stays with the native
        // call.
        pinCodesSettingsContinuation = completion;
        int status = AfiClient_PinCodesGetSettings(serializedData, completion);
        if (status != 0) {
            completion.run(status, new byte[0]);
        }
        return status;
    }

    int getTimeRestrictionRules(int openingIndex, BasicArrayContinuation completion)
    {
        timeRestrictionRulesContinuation = completion;

        int status = AfiClient_PinCodesGetTimeRestrictionRulesTlv(openingIndex, completion);
        if (status != 0) {
            // Unlike the other array requests, this one hands the completion null rather than an
            // empty array on a start failure, so callers must handle both forms.
            completion.run(status,null);
        }
        return status;
    }

    int setPinCode(byte[] serializedData, BasicContinuation completion)
    {
        pinCodeSetContinuation = completion;
        // The serialized bytes go to native code unchanged; no encoding happens in this class.
        int status = AfiClient_PinCodesSetPinCode(serializedData, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int setPinCodesSettings(byte[] serializedData, BasicContinuation completion)
    {
        // This field is separate from pinCodesSettingsContinuation, which getPinCodesSettings
        // uses, so a set request and a get request each keep their own completion.
        pinCodesSetSettingsContinuation = completion;
        int status = AfiClient_PinCodesSetSettings(serializedData, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int createTimeRestrictionRule(byte[] serializedData, BasicUint16Continuation completion)
    {
        timeRestrictionRuleCreateContinuation = completion;
        int status = AfiClient_PinCodesCreateTimeRestrictionRuleTlv(serializedData, completion);
        if (status != 0) {
            // On a start failure the value is 0, so callers should read the value only when status
            // is 0.
            completion.run(status,0);
        }
        return status;
    }

    int setLockCalibrationPoint(int angle, BasicContinuation completion)
    {
        calibrationPointContinuation = completion;
        // The angle goes to native code as a plain int, with no range check here.
        int status = AfiClient_LockSetCalibrationPoint(angle, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int setLockSettings(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> keyValMap, BasicContinuation completion)
    {
        // Each map entry becomes one TLV whose tag is the setting's enum ordinal and whose value
        // is the integer. The TLVs are joined in the map's iteration order, so two entries give
        // two TLVs back to back. Reordering the enum constants would change the tags sent.
        List<TLV> entries = new ArrayList<TLV>();
        for(Map.Entry<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> entry : keyValMap.entrySet()) {
            TLV setting = new TLV(entry.getKey().ordinal(), entry.getValue());
            entries.add(setting);
        }

        byte[] settingsBytes = TLV.concatenate(entries);
        DanaUtils.logDebug("setLockSettings, settings: " , keyValMap , ",\nsettingsBytes: ", DanaUtils.bytesToHex(settingsBytes));

        lockSettingsContinuation = completion;
        int status = AfiClient_LockSetSettings(settingsBytes, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int setTimeZoneInformation( byte[] serializedData, BasicContinuation completion) {
        DanaUtils.logDebug("serialized: ", serializedData, ", continuation: ", completion);

        timeZoneContinuation = completion;
        // The time zone data arrives already serialized and is passed through as is.
        int status = AfiClient_TimeSetTimeZoneInformationTlv(serializedData, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int setUtc(int utc, BasicContinuation completion)
    {
        utcContinuation = completion;
        // The utc integer goes to native code as received; no conversion happens here.
        int status = AfiClient_TimeSetUtc(utc, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int lockOperateMode2(BasicContinuation completion)
    {
        lockOperateMode2Continuation = completion;
        // Mode 2 is passed as a literal. lockOperateMode3 differs only in mode 3 and in storing
        // its completion in its own field.
        int status = AfiClient_LockOperate(2, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int authorityLogin(byte[] serializedData, BasicContinuation completion)
    {
        authorityLoginContinuation = completion;
        // The login payload is passed unchanged, and the result is a status only.
        int status = AfiClient_AuthorityLogin(serializedData, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int connect(Dmi_SerialNumber serial, BasicContinuation completion)
    {
        connectContinuation = completion;
        // The target address is the serial number's raw bytes. Dmi_AfiClient.connect wraps this
        // call to track connection state.
        int status = AfiClient_Connect(serial.serialBytes, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int createNetworkInterface(int linkLayerId, DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback) {
        // A direct pass-through: no continuation is stored, and the native status is the only
        // result.
        return Dmi_CreateNetworkInterface(linkLayerId, dataGeneratedCallback, powerManagementCallback);
    }

    int getDeviceInformation(BasicDeviceInformationContinuation completion)
    {
        deviceInformationContinuation = completion;
        int status = AfiClient_DeviceGetInformation(completion);
        if (status != 0) {
            // On a start failure the seven integer fields receive 0 through 6 in order and the
            // serial number is null. Callers should read these fields only when status is 0.
            completion.run(status, 0, 1, 2, 3, 4, 5, 6, null);
        }
        return status;
    }

    int disconnect(BasicContinuation completion)
    {
        disconnectContinuation = completion;
        // Dmi_AfiClient.disconnect reaches this only after it has cleared its connected flag.
        int status = AfiClient_Disconnect(completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int authorityDisenroll(BasicArrayContinuation completion)
    {
        authorityDisenrollContinuation = completion;
        // Disenrolling reports its result through an array continuation; an empty array is passed
        // on a start failure.
        int status = AfiClient_AuthorityDisenroll(completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    int activateDfuMode(BasicContinuation completion)
    {
        dfuModeContinuation = completion;
        // Behaves like the other status-only requests; no arguments go to native code besides the
        // completion.
        int status = AfiClient_DeviceActivateDfuMode(completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int authorityEnroll(byte[] serializedData, BasicArrayContinuation completion)
    {
        authorityEnrollContinuation = completion;
        // Enroll returns data through an array continuation, while authorityEnrollConfirm reports
        // only a status. They use separate native calls and separate continuation fields.
        int status = AfiClient_AuthorityEnroll(serializedData, completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    int authorityEnrollConfirm(byte[] serializedData, BasicContinuation completion)
    {
        authorityEnrollConfirmContinuation = completion;
        int status = AfiClient_AuthorityEnrollConfirm(serializedData, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int setExtensionNetworkState(int networkState, BasicContinuation completion)
    {
        networkStateContinuation = completion;
        // The network state integer is forwarded unchanged.
        int status = AfiClient_ExtensionModuleInitiateSetNetworkState(networkState, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    ///// getters
    /**
     *
     * @return status type int of last error
     */
    int getLastError()
    {
        // Reached by Dmi_AfiClient.lastAfiError. It returns the native value immediately, with no
        // continuation involved.
        return AfiClient_GetLastError();
    }

    int getLocalTime(BasicTimeStampContinuation completion)
    {
        localTimeContinuation = completion;
        int status = AfiClient_TimeGetLocaltime(completion);
        if (status != 0) {
            // All seven time fields are zero on a start failure, which makes a zero date mean
            // nothing unless status is 0.
            completion.run(status,0,0,0,0,0,0,0);
        }
        return status;
    }

    int getLockSettings(Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> settingTypes, BasicArrayContinuation completion)
    {
        // two bytes per requested setting: its ordinal followed by a zero byte
        byte[] settingsBytes = new byte[settingTypes.size() * 2];
        // For example, a set whose members have ordinals 1 and 4 gives bytes 01 00 04 00, in the
        // set's iteration order. An empty set gives an empty array, which is still sent.
        int byteIndex = 0;
        for( Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING type : settingTypes) {
            // Masking keeps only the low byte, so an ordinal of 256 would encode as 00.
            settingsBytes[byteIndex++] = (byte) (type.ordinal() & 0xFF);
            settingsBytes[byteIndex++] = (byte) 0;
        }

        DanaUtils.logDebug("settingsBytes: " , DanaUtils.bytesToHex(settingsBytes));

        lockGetSettingsContinuation = completion;
        int status = AfiClient_LockGetSettings(settingsBytes, completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    int handleNetworkInterfaceData(int linkLayerId, byte[] bytes) {
        // Forwards the bytes for the given link layer and returns the native status directly.
        return Dmi_HandleNetworkInterfaceData(linkLayerId, bytes);
    }

    int identifyDevice(BasicContinuation completion)
    {
        deviceIdentifyContinuation = completion;
        // Status-only request with no arguments besides the completion.
        int status = AfiClient_DeviceIdentify(completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int initiateLockAutoCalibration(BasicContinuation completion)
    {
        autoCalibrationContinuation = completion;
        // Only starting auto calibration is requested here; this class reports just the start
        // status and the completion.
        int status = AfiClient_LockInitiateAutoCalibration(completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int getInputStates(List<Dmi_AfiClient_UMV3.InputID> inputIds, BasicArrayContinuation completion)
    {
        // Each requested input becomes a TLV tagged with the input's enum ordinal. Its value is a
        // single nested TLV with tag 1 and no children, and the inputs are joined in list order.
        List<TLV> entries = new ArrayList<TLV>();
        for(Dmi_AfiClient_UMV3.InputID entry : inputIds) {
            TLV inputID = new TLV(entry.ordinal(), new TLV[] {
                            new TLV(1, new TLV[0])});

            entries.add(inputID);
        }

        byte[] readerIdsBytes = TLV.concatenate(entries);
        DanaUtils.logDebug("tlv( ids ): " , DanaUtils.bytesToHex(readerIdsBytes));

        inputStatesContinuation = completion;
        int status = AfiClient_InputsGetStates(readerIdsBytes, completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    int lockOperateMode3(BasicContinuation completion)
    {
        lockOperateMode3Continuation = completion;
        int status = AfiClient_LockOperate(3, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int getOutputSettings(List<Dmi_AfiClient_UMV3.OutputID> outputIds, BasicArrayContinuation completion)
    {
        List<TLV> entries = new ArrayList<TLV>();
        for(Dmi_AfiClient_UMV3.OutputID id : outputIds) {
            // Same nesting as getOutputStates, except that each output carries two childless
            // nested TLVs, tags 1 and 2, instead of one.
            TLV tlv = new TLV(id.ordinal(), new TLV(1, new TLV[0]), new TLV(2, new TLV[0]));
            entries.add(tlv);
        }

        byte[] settingsBytes = TLV.concatenate(entries);
        DanaUtils.logDebug("settingsBytes: " , DanaUtils.bytesToHex(settingsBytes));

        outputSettingsContinuation = completion;
        int status = AfiClient_OutputsGetOutputSettings(settingsBytes, completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    int getOutputStates(List<Dmi_AfiClient_UMV3.OutputID> outputIds, BasicArrayContinuation completion)
    {
        List<TLV> entries = new ArrayList<TLV>();
        for(Dmi_AfiClient_UMV3.OutputID id : outputIds) {
            // Each output becomes a TLV tagged with its ordinal that holds one childless nested
            // TLV with tag 1, the same layout getInputStates uses for inputs.
            TLV tlv = new TLV(id.ordinal(), new TLV[] {
                    new TLV(1, new TLV[0])});
            entries.add(tlv);
        }

        byte[] readerIdsBytes = TLV.concatenate(entries);
        DanaUtils.logDebug("tlv( ids ): " , DanaUtils.bytesToHex(readerIdsBytes));

        outputStatesContinuation = completion;
        int status = AfiClient_OutputsGetStates(readerIdsBytes, completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    int operateOutputs(Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.OutPutOperationValue> keyValMap, BasicContinuation completion)
    {
        List<TLV> entries = new ArrayList<TLV>();
        // Each entry becomes a TLV tagged with the output's ordinal whose value is the operation's
        // ordinal. A null operation value in the map throws NullPointerException at ordinal().
        for(Dmi_AfiClient_UMV3.OutputID key : keyValMap.keySet()) {
            TLV operation = new TLV(key.ordinal(), keyValMap.get(key).ordinal());
            entries.add(operation);
        }

        byte[] operationBytes = TLV.concatenate(entries);
        DanaUtils.logDebug("operationTlvBytes: " , DanaUtils.bytesToHex(operationBytes));

        outputsOperateContinuation = completion;
        int status = AfiClient_OutputsOperate(operationBytes, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int setOutputSettings(List<Dmi_AfiClient_UMV3.UniversalOutputSetting> settings, BasicContinuation completion)
    {
        List<TLV> entries = new ArrayList<TLV>();
        for(Dmi_AfiClient_UMV3.UniversalOutputSetting setting : settings) {
            // Each setting serializes itself through toTlv; this method only joins the results in
            // list order.
            entries.add(setting.toTlv());
        }

        byte[] settingsBytes = TLV.concatenate(entries);
        DanaUtils.logDebug("settingsBytes: " , DanaUtils.bytesToHex(settingsBytes));

        setOutputSettingsContinuation = completion;
        int status = AfiClient_OutputsSetOutputSettings(settingsBytes, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int deletePinCodeTimeRestrictionRule(int index, BasicContinuation completion)
    {
        timeRestrictionRuleDeleteContinuation = completion;
        // The rule index goes to native code as a plain int.
        int status = AfiClient_PinCodesDeleteTimeRestrictionRule(index, completion);
        if (status != 0) {
            completion.run(status);
        }
        return status;
    }

    int getPinCodesInformation(BasicArrayContinuation completion)
    {
        pinCodesInformationContinuation = completion;
        // Takes no input; the information comes back as bytes through the array continuation.
        int status = AfiClient_PinCodesGetInformation(completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    int getPinCode(byte[] serialiezedData, BasicArrayContinuation completion)
    {
        pinCodeGetContinuation = completion;
        // The request bytes pass through unchanged, and the answer arrives as bytes, or as an
        // empty array on a start failure.
        int status = AfiClient_PinCodesGetPinCode(serialiezedData, completion);
        if (status != 0) {
            completion.run(status,new byte[0]);
        }
        return status;
    }

    // MARK: - Native code for dmi

    protected native int DmiNetworkLayer_SetLocalAddress(byte[] address);

    protected native int Dmi_NotifyNetworkInterface(int identifier, int connected);

    protected native int Dmi_CreateNetworkInterface(int identifier, DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback);

    protected native int Dmi_HandleNetworkInterfaceData(int identifier, byte[] pDataBuffer);

    /**
     * Private because only the constructor calls it, always with a wrapper that forwards to
     * logCallback.
     */
    private native int Dmi_Initialize(LogCallback logMessageGeneratedCallback);


    /**
     * The constructor is the only user; it supplies a handler that logs each event code.
     */
    interface LockClientEventHandler {
        void run(int event);
    }


    // Native Interface
    protected native int AfiClient_Initialize(LockClientEventHandler lockClientEventHandler);

    protected native int AfiClient_Connect(byte[] address, BasicContinuation completion);

    protected native int AfiClient_BridgeWifiConnect(String ssid, String password, BasicContinuation completion);

    protected native int AfiClient_BridgeWifiDisconnect(BasicContinuation completion);

    protected native int AfiClient_BridgeWifiGetAccessPoint(BasicArrayContinuation completion);

    protected native int AfiClient_BridgeWifiScan(BasicArrayContinuation completion);

    protected native int AfiClient_AuthorityLogin(byte[] tlvList, BasicContinuation completion);

    protected native int AfiClient_AuthorityDisenroll(BasicArrayContinuation completion);

    protected native int AfiClient_AuthorityEnroll(byte[] tlvList, BasicArrayContinuation completion);

    protected native int AfiClient_AuthorityEnrollConfirm(byte[] tlvList, BasicContinuation completion);

    protected native int AfiClient_AuthorityGetPairedDevices(byte[] tlvList, BasicArrayContinuation completion);

    protected native int AfiClient_AuthoritySetPairedDevices(byte[] tlvList, BasicContinuation completion);

    protected native int AfiClient_DeviceActivateDfuMode(BasicContinuation completion);

    protected native int AfiClient_DeviceGetInformation(BasicDeviceInformationContinuation completion);

    protected native int AfiClient_DeviceIdentify(BasicContinuation completion);

    protected native int AfiClient_Disconnect(BasicContinuation completion);

    protected native int AfiClient_ExtensionModuleInitiateSetNetworkState(int num, BasicContinuation completion);

    // GetLastError has no handler (synchronous)
    protected native int AfiClient_GetLastError();

    //region ------- Lock Operations

    protected native int AfiClient_LockGetSettings(byte[] settingsBytes, BasicArrayContinuation completion);

    protected native int AfiClient_LockSetCalibrationPoint(int angle, BasicContinuation completion);

    protected native int AfiClient_LockInitiateAutoCalibration(BasicContinuation completion);

    protected native int AfiClient_LockSetSettings(byte[] settingsBytes, BasicContinuation completion);

    /**
     * The mode is the literal chosen by lockOperateMode2 or lockOperateMode3.
     */
    protected native int AfiClient_LockOperate(int mode, BasicContinuation completion);

    // -- Lock Operations (end) --------

    protected native int AfiClient_TimeGetLocaltime(BasicTimeStampContinuation completion);

    protected native int AfiClient_TimeSetUtc(int UTC, BasicContinuation completion);

    protected native int AfiClient_TimeSetTimeZoneInformationTlv(byte[] tlvSerializedDataTimeZone, BasicContinuation completion);

    protected native int AfiClient_InputsGetStates(byte[] inputIds, BasicArrayContinuation completion);

    protected native int AfiClient_OutputsGetStates(byte[] outputIds, BasicArrayContinuation completion);

    protected native int AfiClient_OutputsOperate(byte[] outputIdAndValueTlvs, BasicContinuation completion);

    protected native int AfiClient_OutputsSetOutputSettings(byte[] getSettingsBytes, BasicContinuation completion);

    protected native int AfiClient_OutputsGetOutputSettings(byte[] getSettingsTlvs, BasicArrayContinuation completion);

    protected native int AfiClient_PinCodesCreateTimeRestrictionRuleTlv(byte[] tlvsBytes, BasicUint16Continuation completion);

    protected native int AfiClient_PinCodesGetPinCode(byte[] tlvsBytes, BasicArrayContinuation completion);

    protected native int AfiClient_PinCodesSetPinCode(byte[] tlvsBytes, BasicContinuation completion);

    protected native int AfiClient_PinCodesGetSettings(byte[] tlvsBytes, BasicArrayContinuation completion);

    protected native int AfiClient_PinCodesGetInformation(BasicArrayContinuation completion);

    protected native int AfiClient_PinCodesSetSettings(byte[] tlvsBytes, BasicContinuation completion);

    protected native int AfiClient_PinCodesGetTimeRestrictionRulesTlv(int openingIndex, BasicArrayContinuation completion);

    // openingIndex
    protected native int AfiClient_PinCodesDeleteTimeRestrictionRule(int openingIndex, BasicContinuation completion);

}
