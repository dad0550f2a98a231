/*
 * Wraps the callback-based device calls on the Dmi singleton in jdeferred promises, with one
 * static method per operation. Each method creates a DeferredObject and builds a continuation. The
 * continuation usually resolves the promise with a result model when isError accepts the reported
 * status, and otherwise rejects it with the exception mapped from that status. The method then
 * passes any request data and the continuation to a method on Dmi.requireInstance(), logs the
 * status returned at once, and rejects early if isError flags it. Request payloads for lock,
 * output, input and pairing calls are built here as TLV bytes, and array replies are parsed back
 * into models. Many continuations are also kept in static fields, which each new call of the same
 * operation overwrites.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.AfiException;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDeviceInformation;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiEnrollmentToken;
import com.welviro.dmi.models.DmiInputGetStates;
import com.welviro.dmi.models.DmiLockGetMechanismSettings;
import com.welviro.dmi.models.DmiOutputGetSettings;
import com.welviro.dmi.models.DmiOutputGetStates;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodes;
import com.welviro.dmi.models.TimeZoneTransition;
import com.welviro.dmi.models.WifiScan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Every member is static, so callers use the promise methods directly and instances hold no state
 * of their own.
 */
public class Dmi_jdeferred extends Dmi {

    /**
     * Only forwards the serial to the Dmi constructor; it is private, and nothing in this class
     * calls it.
     */
    private Dmi_jdeferred(Dmi_SerialNumber serial) throws RuntimeException {
        super(serial);
    }

    /**
     * Sends the given code bytes unchanged to AfiClient_AuthorityLogin and resolves with a
     * DmiStatus carrying the status the continuation reports.
     */
    static Promise<DmiStatus, DmiException, Void> loginAuthority(byte[] codeDate) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        // The continuation is stored before the call because the call reads the field's current
        // value; assigning it afterwards would hand AfiClient_AuthorityLogin the previous login's
        // continuation, or null on the first call.
        afiLoginContinuationJd = getBasicContinuation(deferred, "AfiClient_AuthorityLogin");
        int result = Dmi.requireInstance().AfiClient_AuthorityLogin(codeDate, afiLoginContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_AuthorityLogin, dmiStatus: ", result);
        // Only an error status rejects here; a status isError accepts leaves the promise pending
        // until the continuation runs and settles it.
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Fetches the access points the bridge reports and resolves with a WifiScan. Unlike scanWifi,
     * some error statuses are turned into an empty successful result instead of a rejection.
     */
    static Promise<WifiScan, DmiException, Void> getAccessPoints() {
        Deferred<WifiScan, DmiException, Void> deferred = new DeferredObject<>();
        accessPointArrayContinuation = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_BridgeWifiGetAccessPoint, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    // The raw reply bytes are decoded by the bridge parser; the WifiScan keeps the
                    // original status, which may be a non-zero status that isError accepts, such
                    // as 16.
                    List<Dmi_AfiClient_Bridge.AccessPoint> accessPointList = Dmi_AfiClient_Bridge.AccessPoint.parseAccessPoints(array);
                    WifiScan wifiScan = new WifiScan(dmiStatus, accessPointList);
                    deferred.resolve(wifiScan);
                } else {
                    // The status is mapped to an exception first so the fallback below can inspect
                    // the concrete type and its AFI error code.
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    // AFI error 10 is reported as an empty scan result
                    if (exception == null || (exception instanceof AfiException && ((AfiException) exception).getAfiError() == 10)) {
                        // A status that maps to no exception also resolves rather than rejects, so
                        // the promise never rejects with null. The empty scan is built with status
                        // 0, not the reported status.
                        deferred.resolve(new WifiScan(0, new ArrayList<Dmi_AfiClient_Bridge.AccessPoint>()));
                    } else {
                        deferred.reject(exception);
                    }
                }
            }
        };
        // Immediate errors from the call itself reject normally; the empty-result fallback above
        // applies only to statuses delivered through the continuation.
        int result = Dmi.requireInstance().AfiClient_BridgeWifiGetAccessPoint(accessPointArrayContinuation);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_BridgeWifiGetAccessPoint, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Status 0 and 16 are never errors, and 18 is tolerated only when the instance's last error is
     * 7 or 16. Worked cases: isError(0) is false; isError(18) with last error 7 is false;
     * isError(18) with last error 3 is true; isError(5) is true. getLastError() is read only when
     * the status is 18, and it may be read twice.
     */
    private static boolean isError(final int dmiStatus) {
        return dmiStatus != 0 &&
                dmiStatus != 16 &&
                (!(dmiStatus == 18 && (Dmi.requireInstance().getLastError() == 7 || Dmi.requireInstance().getLastError() == 16)));
    }

    /**
     * The SSID appears in the debug log but the passphrase does not; both are passed unchanged to
     * AfiClient_BridgeWifiConnect.
     */
    static Promise<DmiStatus, DmiException, Void> connectWifi(String ssid, String passphrase) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        wifiConnectContinuationJd = getBasicContinuation(deferred, "AfiClient_BridgeWifiConnect");
        int result = Dmi.requireInstance().AfiClient_BridgeWifiConnect(ssid, passphrase, wifiConnectContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_BridgeWifiConnect, dmiStatus: ", result, ", set SSID: ", ssid);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Takes no input and resolves with the DmiStatus from AfiClient_BridgeWifiDisconnect's
     * continuation.
     */
    static Promise<DmiStatus, DmiException, Void> disconnectWifi() {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        wifiDisconnectContinuationJd = getBasicContinuation(deferred, "AfiClient_BridgeWifiDisconnect");
        int result = Dmi.requireInstance().AfiClient_BridgeWifiDisconnect(wifiDisconnectContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_BridgeWifiDisconnect, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Starts a bridge Wi-Fi scan and resolves with the parsed access points. Every status isError
     * flags rejects, including those getAccessPoints would turn into an empty scan.
     */
    static Promise<WifiScan, DmiException, Void> scanWifi() {
        Deferred<WifiScan, DmiException, Void> deferred = new DeferredObject<>();
        wifiScanContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_BridgeWifiScan, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    // Decoding is the same as in getAccessPoints, so both promises yield the same
                    // WifiScan shape from the same reply layout.
                    List<Dmi_AfiClient_Bridge.AccessPoint> accessPointList = Dmi_AfiClient_Bridge.AccessPoint.parseAccessPoints(array);
                    WifiScan wifiScan = new WifiScan(dmiStatus, accessPointList);
                    deferred.resolve(wifiScan);
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
        int result = Dmi.requireInstance().AfiClient_BridgeWifiScan(wifiScanContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_BridgeWifiScan, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Only the serial's raw bytes are sent, not the Dmi_SerialNumber object; the promise settles
     * from the connect continuation.
     */
    static Promise<DmiStatus, DmiException, Void> connectDevice(Dmi_SerialNumber device) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        connectContinuationJd = getBasicContinuation(deferred, "AfiClient_Connect");
        int result = Dmi.requireInstance().AfiClient_Connect(device.serialBytes, connectContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_Connect, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Removes the rule with the given handle. Its continuation matches what getBasicContinuation
     * builds, but it is created inline and not kept in any static field.
     */
    static Promise<DmiStatus, DmiException, Void> deleteTimeRestrictionRule(int handle) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        DanaUtils.logDebug("delete rule, rule handle: ", handle);
        int result = Dmi.requireInstance().deletePinCodeTimeRestrictionRule(handle, new BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                DanaUtils.logDebug("continuation applied: pinCodesDeleteTimeRestrictionRule, dmiStatus: ", dmiStatus);
                // Accepted statuses, including the tolerated 16 and 18 cases, resolve with a
                // DmiStatus holding that raw status.
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiStatus(dmiStatus));
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: pinCodesDeleteTimeRestrictionRule, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Requests product, hardware and firmware details and resolves with a DmiDeviceInformation
     * built from the continuation's fields, passed in the same order.
     */
    static Promise<DmiDeviceInformation, DmiException, Void> getDeviceInformation() {
        Deferred<DmiDeviceInformation, DmiException, Void> deferred = new DeferredObject<>();
        informationContinuationJd = new BasicDeviceInformationContinuation() {
            @Override
            public void run(int dmiStatus, int productId, int hardwareVersion, int firmwareBuild, int firmwareMajorVersion, int firmwareMinorVersion, int productVariant, int productVariantMod, String buildDate) {
                DanaUtils.logDebug("continuation applied: Dmi_AfiClient_DeviceGetInformation, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    try {
                        // The model is built inside a try block, so an exception from its
                        // constructor is caught here and only its stack trace is printed.
                        DmiDeviceInformation deviceInformation = new DmiDeviceInformation(dmiStatus, productId, hardwareVersion, firmwareBuild, firmwareMajorVersion, firmwareMinorVersion, productVariant, productVariantMod, buildDate);
                        deferred.resolve(deviceInformation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
        int result = Dmi.requireInstance().AfiClient_DeviceGetInformation(informationContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_DeviceGetInformation, dmiStatus: ", result);
        // This inline check does exactly what handlePotentialError does for the other calls.
        if (isError(result)) {
            deferred.reject(DmiException.getExceptionFromDmiStatusInteger(result));
        }
        return deferred.promise();
    }

    /**
     * Takes no input and resolves with the DmiStatus from AfiClient_Disconnect's continuation.
     */
    static Promise<DmiStatus, DmiException, Void> disconnectDevice() {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        disconnectContinuationJd = getBasicContinuation(deferred, "AfiClient_Disconnect");
        int result = Dmi.requireInstance().AfiClient_Disconnect(disconnectContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_Disconnect, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Asks the device to disenroll the authority and resolves with a DmiDisenrollmentToken holding
     * the reply bytes.
     */
    static Promise<DmiDisenrollmentToken, DmiException, Void> disenrollAuthority() {
        Deferred<DmiDisenrollmentToken, DmiException, Void> deferred = new DeferredObject<>();
        disenrollConfirmContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_AuthorityDisenroll, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    // The reply array is wrapped as is, together with its status; this method does
                    // not parse it.
                    DmiDisenrollmentToken disenrollmentToken = new DmiDisenrollmentToken(dmiStatus, array);
                    deferred.resolve(disenrollmentToken);
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
        int result = Dmi.requireInstance().AfiClient_AuthorityDisenroll(disenrollConfirmContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_AuthorityDisenroll, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Sends the activate-DFU request and resolves with the continuation's status only.
     */
    static Promise<DmiStatus, DmiException, Void> activateDfuMode() {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        enableDfuModeContinuationJd = getBasicContinuation(deferred, "AfiClient_DeviceActivateDfuMode");
        int result = Dmi.requireInstance().AfiClient_DeviceActivateDfuMode(enableDfuModeContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_DeviceActivateDfuMode, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Passes a token, such as one obtained from enrollAuthority, to
     * AfiClient_AuthorityEnrollConfirm, and resolves with the resulting status.
     */
    static Promise<DmiStatus, DmiException, Void> confirmEnrollment(byte[] token) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        enrollConfirmContinuationJd = getBasicContinuation(deferred, "AfiClient_AuthorityEnrollConfirm");
        int result = Dmi.requireInstance().AfiClient_AuthorityEnrollConfirm(token, enrollConfirmContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_AuthorityEnrollConfirm, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Sends the verification code and resolves with a DmiEnrollmentToken wrapping the reply bytes,
     * which confirmEnrollment can later send back.
     */
    static Promise<DmiEnrollmentToken, DmiException, Void> enrollAuthority(byte[] verificationCode) {
        Deferred<DmiEnrollmentToken, DmiException, Void> deferred = new DeferredObject<>();
        enrollContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_AuthorityEnroll, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    DmiEnrollmentToken enrollmentToken = new DmiEnrollmentToken(dmiStatus, array);
                    deferred.resolve(enrollmentToken);
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
        int result = Dmi.requireInstance().AfiClient_AuthorityEnroll(verificationCode, enrollContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_AuthorityEnroll, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * The network state integer is forwarded unchanged to the extension module call; it is not
     * range-checked here.
     */
    static Promise<DmiStatus, DmiException, Void> setNetworkState(int networkState) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        extensionModuleContinuationJd = getBasicContinuation(deferred, "AfiClient_ExtensionModuleInitiateSetNetworkState");
        int result = Dmi.requireInstance().AfiClient_ExtensionModuleInitiateSetNetworkState(networkState, extensionModuleContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_ExtensionModuleInitiateSetNetworkState, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Reads the device's local time and resolves with all eight fields the continuation delivers,
     * including day of week. Only year, month and date appear in the log line.
     */
    static Promise<DmiTimeStampStatus, DmiException, Void> getLocalTime() {
        Deferred<DmiTimeStampStatus, DmiException, Void> deferred = new DeferredObject<>();
        int result = Dmi.requireInstance().getLocalTime(new BasicTimeStampContinuation() {
            @Override
            public void run(int dmiStatus, int year, int month, int date, int dow, int hour, int minute, int second) {
                DanaUtils.logDebug("continuation applied: AfiClient_TimeGetLocalTime, dmiStatus: ", dmiStatus, ", y:", year, ", m:", month, ", d:", date);
                if (!isError(dmiStatus)) {
                    DmiTimeStampStatus timeStampStatus = new DmiTimeStampStatus(dmiStatus, year, month, date, dow, hour, minute, second);
                    deferred.resolve(timeStampStatus);
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: AfiClient_TimeGetLocalTime, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Requests the current values of the given lock mechanism settings and resolves with a map
     * from setting to integer. An empty set sends an empty request.
     */
    static Promise<DmiLockGetMechanismSettings, DmiException, Void> getLockSettings(Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> mechanismSettings) {
        int numSettings = mechanismSettings.size();
        // Two bytes per requested setting: the setting's ordinal, then a zero length byte with no
        // value. This is the layout setLockSettings uses with length 1 and a value byte.
        byte[] settingsBytes = new byte[2 * numSettings];
        int settingsBytePos = 0;
        for (Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING setting : mechanismSettings) {
            // Order follows the Set's iteration order. For settings with ordinals 1 and 4, the
            // request is 01 00 04 00. The byte cast keeps only the low 8 bits of the ordinal.
            settingsBytes[settingsBytePos++] = (byte) setting.ordinal();
            settingsBytes[settingsBytePos++] = (byte) 0;
        }

        DanaUtils.logDebug("settingsBytes: ", DanaUtils.bytesToHex(settingsBytes));

        Deferred<DmiLockGetMechanismSettings, DmiException, Void> deferred = new DeferredObject<>();
        getLockSettingsContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_LockGetSettings, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> resolvedSettings = new HashMap<>();
                    // An empty reply skips parsing and resolves with an empty map rather than
                    // failing on TLV construction.
                    if (array.length > 0) {
                        TLV tlvParent = new TLV(array);
                        for (TLV tlv : tlvParent) {
                            // Children with tag 0 are skipped. For any other tag, fromInt maps it
                            // back to a setting. Because the map is a HashMap, a repeated tag
                            // keeps the later value.
                            if (tlv.tag > 0) {
                                resolvedSettings.put(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.fromInt(tlv.tag), tlv.valueAsInt());
                            }
                        }
                    }

                    // The local variable here shadows the method parameter of the same name; from
                    // this point it refers to the result model.
                    DmiLockGetMechanismSettings mechanismSettings = new DmiLockGetMechanismSettings(dmiStatus, resolvedSettings);
                    deferred.resolve(mechanismSettings);
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
        int result = Dmi.requireInstance().AfiClient_LockGetSettings(settingsBytes, getLockSettingsContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_LockGetSettings, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Asks the device for its paired devices of each type in pairingTags and resolves with the
     * first usable pairing found, or with null when none qualifies.
     */
    static Promise<DevicePairing, DmiException, Void> getPairedDevices() {
        Deferred<DevicePairing, DmiException, Void> deferred = new DeferredObject<>();

        List<TLV> deviceTypeRequest = new ArrayList<>();
        // For each device type, an outer TLV tagged with that type wraps two empty child requests:
        // tag 1 asks for the serial number and tag 2 for the product type.
        for (int deviceType : pairingTags) {
            List<TLV> propertyRequest = new ArrayList<>();
            propertyRequest.add(new TLV(1, new TLV[0])); // serial number
            propertyRequest.add(new TLV(2, new TLV[0])); // product type
            byte[] propRequestBytes = TLV.concatenate(propertyRequest);
            deviceTypeRequest.add(new TLV(deviceType, propRequestBytes));
        }
        // The outer TLVs are concatenated in pairingTags order, so with the current tags the type
        // 1 request comes before the type 2 request.
        byte[] getDeviceTypePairingRequest = TLV.concatenate(deviceTypeRequest);
        DanaUtils.logDebug("tlv( ids ): ", DanaUtils.bytesToHex(getDeviceTypePairingRequest));

        getPairedDevicesContinuation = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_AuthorityGetPairedDevices, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    DanaUtils.logInfo("data: ", DanaUtils.bytesToHex(array));
                    // The reply is read as a sequence of top-level TLVs, and each one's value is
                    // then parsed again as a nested TLV.
                    TLV tlvs = new TLV(array);
                    // Counts all-zero serials seen across the whole reply, not per device type, so
                    // at most one zero serial is ever skipped.
                    int skippedZeroSerials = 0;
                    for (TLV tlv : tlvs) {
                        TLV child = tlv.parseNested();
                        DanaUtils.logInfo("tlvs, tlv.len:  ", child.length);

                        // Empty entries, such as a device type with nothing paired, are passed
                        // over and the scan moves on to the next top-level entry.
                        if (child.length > 0) {
                            TLV serialTlv = child.findChildByTag(1);
                            if (serialTlv != null) {
                                // The product type child is looked up only after a serial is
                                // found, and its integer value is used both in the log and in the
                                // DevicePairing.
                                TLV productTypeTlv = child.findChildByTag(2);
                                byte[] serialBytes = serialTlv.valueBytes();
                                Dmi_SerialNumber serial = new Dmi_SerialNumber(serialBytes);
                                DanaUtils.logInfo(" serial ", serial.colonSeparatedString(), ", product: ", productTypeTlv.valueAsInt());
                                // the first all-zero serial number is skipped
                                boolean emptyAll = Arrays.equals(serialBytes, new byte[]{0, 0, 0, 0, 0, 0});
                                // Example: if the entries carry serials 000000000000, 000000000000
                                // and then a non-zero one, the first zero entry is skipped and the
                                // counter becomes 1, so the second zero entry is resolved and the
                                // non-zero one is never reached.
                                if (!emptyAll || skippedZeroSerials > 0) {
                                    // The nested TLV's tag becomes the pairing's role field, which
                                    // setPairedDevice later uses as the outer tag when it writes a
                                    // pairing back.
                                    DevicePairing devicePairing = new DevicePairing(dmiStatus, child.tag, serial, productTypeTlv.valueAsInt());
                                    deferred.resolve(devicePairing);
                                    // Returning here stops the loop after the first match, so
                                    // later pairings in the same reply are not reported.
                                    return;
                                } else {
                                    skippedZeroSerials++;
                                }
                            }
                        }
                    }
                    // This is reached when every entry was empty, had no serial child, or was the
                    // single skipped zero serial; the promise still resolves, with a null value.
                    deferred.resolve(null);
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };

        int result = Dmi.requireInstance().AfiClient_AuthorityGetPairedDevices(getDeviceTypePairingRequest, getPairedDevicesContinuation);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_AuthorityGetPairedDevices, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Device-type tags requested by getPairedDevices, in request order; each one becomes an outer
     * TLV tag in that request.
     */
    static final int[] pairingTags = {1, 2};

    /**
     * Package-visible continuation holders, each overwritten by its promise method on every call,
     * so only the most recent call's continuation stays reachable through the field.
     */
    static Dmi.BasicContinuation setOutputSettingsContinuationJd;
    static Dmi.BasicArrayContinuation getOutputSettingsContinuation;
    static Dmi.BasicContinuation operateOutputsContinuation;
    static Dmi.BasicArrayContinuation getOutputStatesContinuation;
    static Dmi.BasicArrayContinuation getInputStatesContinuation;
    static Dmi.BasicArrayContinuation getPairedDevicesContinuation;
    /**
     * Private continuation holders, one per operation, assigned just before the matching Dmi call.
     * Two overlapping calls of the same operation share one field, so the earlier continuation is
     * no longer referenced from here once the second call starts.
     */
    private static Dmi.BasicArrayContinuation accessPointArrayContinuation;
    private static Dmi.BasicContinuation connectContinuationJd;
    private static Dmi.BasicContinuation identifyContinuationJd;
    private static Dmi.BasicContinuation disconnectContinuationJd;
    private static Dmi.BasicContinuation wifiConnectContinuationJd;
    private static Dmi.BasicContinuation wifiDisconnectContinuationJd;
    private static Dmi.BasicArrayContinuation wifiScanContinuationJd;
    private static Dmi.BasicContinuation extensionModuleContinuationJd;
    private static Dmi.BasicDeviceInformationContinuation informationContinuationJd;
    private static Dmi.BasicArrayContinuation enrollContinuationJd;
    private static Dmi.BasicArrayContinuation disenrollConfirmContinuationJd;
    private static Dmi.BasicContinuation enrollConfirmContinuationJd;
    private static Dmi.BasicContinuation enableDfuModeContinuationJd;
    private static Dmi.BasicContinuation afiLoginContinuationJd;
    private static Dmi.BasicArrayContinuation getLockSettingsContinuationJd;
    private static Dmi.BasicContinuation lockContinuationJd;
    private static Dmi.BasicContinuation unLockContinuationJd;
    private static Dmi.BasicContinuation setUtcTimeContinuationJd;
    private static Dmi.BasicContinuation setPairedContinuationJd;
    private static Dmi.BasicContinuation setLockSettingsContinuationJd;
    private static Dmi.BasicContinuation initiateAutoCalibrationContinuationJd;
    private static Dmi.BasicContinuation setCalibrationPointContinuationJd;

    /**
     * Sends an identify request and resolves with the status from its continuation.
     */
    static Promise<DmiStatus, DmiException, Void> identifyDevice() {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        identifyContinuationJd = getBasicContinuation(deferred, "AfiClient_DeviceIdentify");
        int result = Dmi.requireInstance().AfiClient_DeviceIdentify(identifyContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_DeviceIdentify, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Starts the lock's automatic calibration and resolves once the continuation reports an
     * accepted status; calibration results are not returned here.
     */
    static Promise<DmiStatus, DmiException, Void> initiateAutoCalibration() {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        initiateAutoCalibrationContinuationJd = getBasicContinuation(deferred, "AfiClient_LockInitiateAutoCalibration");
        int result = Dmi.requireInstance().AfiClient_LockInitiateAutoCalibration(initiateAutoCalibrationContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_LockInitiateAutoCalibration, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Requests the states of the given inputs and resolves with a DmiInputGetStates wrapping the
     * unparsed reply. List order sets the request order, and duplicate ids are sent twice.
     */
    static Promise<DmiInputGetStates, DmiException, Void> getInputStates(List<Dmi_AfiClient_UMV3.InputID> inputIds) {
        Deferred<DmiInputGetStates, DmiException, Void> deferred = new DeferredObject<>();
        List<TLV> tlvs = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.InputID inputId : inputIds) {
            // Each input becomes an outer TLV tagged with the input's ordinal, holding one empty
            // child with tag 1 that names the state value being requested.
            TLV[] states = {new TLV(1, new TLV[0])};
            tlvs.add(new TLV(inputId.ordinal(), states));
        }
        byte[] idBytes = TLV.concatenate(tlvs);
        DanaUtils.logDebug("tlv( ids ): ", DanaUtils.bytesToHex(idBytes));

        getInputStatesContinuation = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_InputsGetStates, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    // The raw reply array is passed to the model along with its status; decoding
                    // it is left to DmiInputGetStates.
                    deferred.resolve(new DmiInputGetStates(dmiStatus, array));
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };

        int result = Dmi.requireInstance().AfiClient_InputsGetStates(idBytes, getInputStatesContinuation);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_InputsGetStates, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Issues AfiClient_LockOperate with operation code 3, which unlockMechanism contrasts with
     * code 2; the same code appears in the log label so the two can be told apart.
     */
    static Promise<DmiStatus, DmiException, Void> lockMechanism() {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        lockContinuationJd = getBasicContinuation(deferred, "AfiClient_LockOperate 3");
        int result = Dmi.requireInstance().AfiClient_LockOperate(3, lockContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_LockOperate 3, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

    /**
     * Shared factory for continuations that report only a status. The name is used solely in the
     * debug log; accepted statuses resolve with a DmiStatus and others reject with the mapped
     * exception.
     */
    private static Dmi.BasicContinuation getBasicContinuation(final Deferred<DmiStatus, DmiException, Void> deferred, final String fName) {
        return new BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                DanaUtils.logDebug("continuation applied: ", fName, ", dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiStatus(dmiStatus));
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
    }

    /**
     * Requests settings for the given outputs and resolves with a DmiOutputGetSettings wrapping
     * the unparsed reply.
     */
    static Promise<DmiOutputGetSettings, DmiException, Void> getOutputSettings(List<Dmi_AfiClient_UMV3.OutputID> outputIds) {
        Deferred<DmiOutputGetSettings, DmiException, Void> deferred = new DeferredObject<>();
        List<TLV> tlvs = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.OutputID outputId : outputIds) {
            // Each output is asked for two settings through empty children tagged 1 and 2, nested
            // under an outer TLV tagged with the output's ordinal.
            TLV[] settings = {new TLV(1, new TLV[0]), new TLV(2, new TLV[0])};
            tlvs.add(new TLV(outputId.ordinal(), settings));
        }

        byte[] settingsBytes = TLV.concatenate(tlvs);
        DanaUtils.logDebug("settingsBytes: ", DanaUtils.bytesToHex(settingsBytes));

        getOutputSettingsContinuation = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_OutputsGetOutputSettings, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiOutputGetSettings(dmiStatus, array));
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
        int result = Dmi.requireInstance().AfiClient_OutputsGetOutputSettings(settingsBytes, getOutputSettingsContinuation);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_OutputsGetOutputSettings, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * The raw Deferred type lets one helper serve every result type. It only ever rejects, and a
     * status isError accepts leaves settlement to the continuation.
     */
    private static void handlePotentialError(final int dmiStatus, Deferred deferred) {
        if (isError(dmiStatus)) {
            deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
        }
    }

    /**
     * Same request layout as getInputStates but for output ids: one outer TLV per output ordinal,
     * each holding an empty tag 1 child. Resolves with the unparsed reply.
     */
    static Promise<DmiOutputGetStates, DmiException, Void> getOutputStates(List<Dmi_AfiClient_UMV3.OutputID> outputIds) {
        Deferred<DmiOutputGetStates, DmiException, Void> deferred = new DeferredObject<>();
        // generate data
        List<TLV> tlvs = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.OutputID outputId : outputIds) {
            TLV[] states = {new TLV(1, new TLV[0])};
            tlvs.add(new TLV(outputId.ordinal(), states));
        }

        byte[] idBytes = TLV.concatenate(tlvs);
        DanaUtils.logDebug("tlv( ids ): ", DanaUtils.bytesToHex(idBytes));

        getOutputStatesContinuation = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: AfiClient_OutputsGetStates, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiOutputGetStates(dmiStatus, array));
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };

        int result = Dmi.requireInstance().AfiClient_OutputsGetStates(idBytes, getOutputStatesContinuation);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_OutputsGetStates, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Drives several outputs in one request, one TLV per map entry. The order follows the map's
     * key iteration, so a HashMap gives no fixed order. An empty map sends an empty payload.
     */
    static Promise<DmiStatus, DmiException, Void> operateOutputs(Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.OutPutOperationValue> outputs) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        List<TLV> tlvs = new ArrayList<>();
        Set<Dmi_AfiClient_UMV3.OutputID> outputIds = outputs.keySet();
        for (Dmi_AfiClient_UMV3.OutputID outputId : outputIds) {
            // The TLV is tagged with the output's ordinal and carries the operation value's
            // ordinal as an integer value; the map's value is looked up by key for each entry.
            tlvs.add(new TLV(outputId.ordinal(), outputs.get(outputId).ordinal()));
        }

        byte[] operationTlvBytes = TLV.concatenate(tlvs);
        DanaUtils.logDebug("operationTlvBytes: ", DanaUtils.bytesToHex(operationTlvBytes));

        // Stored in a package-visible field, unlike most status-only continuations here, which are
        // private.
        operateOutputsContinuation = getBasicContinuation(deferred, "AfiClient_OutputsOperate");

        int result = Dmi.requireInstance().AfiClient_OutputsOperate(operationTlvBytes, operateOutputsContinuation);

        DanaUtils.logDebug("_DMI_ calling: AfiClient_OutputsOperate, dmiStatus: ", result);
        handlePotentialError(result, deferred);

        return deferred.promise();
    }

    /**
     * Writes output settings by concatenating each setting's own TLV encoding in list order, then
     * resolves with the status reported by the continuation.
     */
    static Promise<DmiStatus, DmiException, Void> setOutputSettings(List<Dmi_AfiClient_UMV3.UniversalOutputSetting> universalOutputSettings) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        // The continuation is created before the payload is built. It is kept in the
        // package-visible field and overwritten by the next call.
        setOutputSettingsContinuationJd = getBasicContinuation(deferred, "AfiClient_OutputsSetOutputSettings");
        List<TLV> tlvs = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.UniversalOutputSetting universalOutputSetting : universalOutputSettings) {
            tlvs.add(universalOutputSetting.toTlv());
        }
        byte[] settingsBytes = TLV.concatenate(tlvs);
        DanaUtils.logDebug("settingsBytes: ", DanaUtils.bytesToHex(settingsBytes));
        int result = Dmi.requireInstance().AfiClient_OutputsSetOutputSettings(settingsBytes, setOutputSettingsContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_OutputsSetOutputSettings, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Reads general PIN code information and resolves with the model that Dmi_AfiClient_PinCodes
     * parses from the reply.
     */
    static Promise<PinCodeInformation, DmiException, Void> getPinCodeInformation() {
        Deferred<PinCodeInformation, DmiException, Void> deferred = new DeferredObject<>();
        int result = Dmi.requireInstance().getPinCodesInformation(new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: pinCodesGetInformation, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    PinCodeInformation pinCodeInformation = Dmi_AfiClient_PinCodes.parsePinCodeInformation(array);
                    deferred.resolve(pinCodeInformation);
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: pinCodesGetInformation, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Fetches the PIN codes at the given indexes and resolves with a PinCodes list that keeps the
     * reply status.
     */
    static Promise<PinCodes, DmiException, Void> getPinCodes(byte[] pinCodeIndexs) {
        Deferred<PinCodes, DmiException, Void> deferred = new DeferredObject<>();
        DanaUtils.logDebug("pinCodeIndexs: ", DanaUtils.bytesToHex(pinCodeIndexs));
        // The index bytes are re-encoded by encodeDigitTemplate before sending; the raw indexes
        // appear only in the log.
        byte[] indezies = Dmi_AfiClient_PinCodes.encodeDigitTemplate(pinCodeIndexs);
        int result = Dmi.requireInstance().getPinCode(indezies, new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: pinCodesGetPinCode, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    List<PinCode> pinCodeList = Dmi_AfiClient_PinCodes.parsePinCodes(array);
                    PinCodes pinCodes = new PinCodes(dmiStatus, pinCodeList);
                    deferred.resolve(pinCodes);
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });

        DanaUtils.logDebug("_DMI_ calling: pinCodesGetPinCode, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Reads the PIN code settings and resolves with a map from setting to integer parsed from the
     * reply.
     */
    static Promise<PinCodeSettings, DmiException, Void> getPinCodeSettings() {
        Deferred<PinCodeSettings, DmiException, Void> deferred = new DeferredObject<>();
        // The request payload is the helper's default settings bytes, not values supplied by the
        // caller.
        byte[] defaultSettings = Dmi_AfiClient_PinCodes.defaultPinCodeSettingBytes();
        int result = Dmi.requireInstance().getPinCodesSettings(defaultSettings, new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: pinCodesGetSettings, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    Map<PinCodeSettings.PinCodeSetting, Integer> pinCodeSettings = Dmi_AfiClient_PinCodes.parsePinCodeSettings(array);
                    deferred.resolve(new PinCodeSettings(dmiStatus, pinCodeSettings));
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: pinCodesGetSettings, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Serializes the given PIN codes with pinCodesToBytes and sends them in one request. The log
     * line includes the PinCode list itself as well as the encoded bytes.
     */
    static Promise<DmiStatus, DmiException, Void> setPinCodes(List<PinCode> pinCodes) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        byte[] pinBytes = Dmi_AfiClient_PinCodes.pinCodesToBytes(pinCodes);
        DanaUtils.logDebug("pinCodes to set ", pinCodes, "\n pinBytes: ", DanaUtils.bytesToHex(pinBytes));
        int result = Dmi.requireInstance().setPinCode(pinBytes, new BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                DanaUtils.logDebug("continuation applied: pinCodesSetPinCodes, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiStatus(dmiStatus));
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: pinCodesSetPinCodes, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Encodes the settings map with getPinCodeSettingsBytes and resolves with the status once the
     * device applies them.
     */
    static Promise<DmiStatus, DmiException, Void> setPinCodeSettings(Map<PinCodeSettings.PinCodeSetting, Integer> pinCodeSettings) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        byte[] settingsBytes = Dmi_AfiClient_PinCodes.getPinCodeSettingsBytes(pinCodeSettings);
        int result = Dmi.requireInstance().setPinCodesSettings(settingsBytes, new BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                DanaUtils.logDebug("continuation applied: pinCodesSetSettings, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiStatus(dmiStatus));
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: pinCodesSetSettings, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Encodes the rule together with the requested handle and resolves with the handle the
     * continuation returns, not the one passed in.
     */
    static Promise<DmiTimeRestrictionHandle, DmiException, Void> setTimeRestrictionRule(int handle, PinCodeTimeRestrictionRule timeRestrictionRule) {
        Deferred<DmiTimeRestrictionHandle, DmiException, Void> deferred = new DeferredObject<>();
        byte[] restrictionRuleBytes = Dmi_AfiClient_PinCodes.encodeTimeRestrictionRule(handle, timeRestrictionRule);
        DanaUtils.logDebug("pinCodeTimeRestrictionRule to set ", timeRestrictionRule.toString());
        int result = Dmi.requireInstance().createTimeRestrictionRule(restrictionRuleBytes, new BasicUint16Continuation() {
            @Override
            public void run(int dmiStatus, int returnedHandle) {
                DanaUtils.logDebug("continuation applied: pinCodesSetTimeRestrictionRule, dmiStatus: ", dmiStatus, "handle: ", returnedHandle);
                if (!isError(dmiStatus)) {
                    // Callers should keep the returned handle, which is the value
                    // deleteTimeRestrictionRule and getTimeRestrictionRules take.
                    deferred.resolve(new DmiTimeRestrictionHandle(dmiStatus, returnedHandle));
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: pinCodesSetTimeRestrictionRule, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Reads the rules for the given handle. The reply bytes are logged in hex before the status is
     * checked, and the rules are decoded only when the status is accepted.
     */
    static Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> getTimeRestrictionRules(int handle) {
        Deferred<DmiPinCodesTimeRestrictionRules, DmiException, Void> deferred = new DeferredObject<>();
        int result = Dmi.requireInstance().getTimeRestrictionRules(handle, new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] array) {
                DanaUtils.logDebug("continuation applied: getTimeRestrictionRules, dmiStatus: ", dmiStatus, ", serialized: ", DanaUtils.bytesToHex(array));
                if (!isError(dmiStatus)) {
                    DmiPinCodesTimeRestrictionRules rules = new DmiPinCodesTimeRestrictionRules(dmiStatus, Dmi_AfiClient_PinCodes.parseTimeRestrictionRules(array));
                    deferred.resolve(rules);
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });
        DanaUtils.logDebug("_DMI_ calling: getTimeRestrictionRules, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * The calibration point is added to the log label of the continuation, so each call's callback
     * log shows which point it belongs to.
     */
    static Promise<DmiStatus, DmiException, Void> setCalibrationPoint(final int calibrationPoint) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        setCalibrationPointContinuationJd = getBasicContinuation(deferred, "AfiClient_LockSetCalibrationPoint " + calibrationPoint);
        int result = Dmi.requireInstance().AfiClient_LockSetCalibrationPoint(calibrationPoint, setCalibrationPointContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_LockSetCalibrationPoint, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }


    /**
     * Writes lock mechanism settings as three-byte TLVs, in the map's entry iteration order, and
     * resolves with the status. An empty map sends an empty payload.
     */
    static Promise<DmiStatus, DmiException, Void> setLockSettings(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> dmiLockSettings) {
        int numSettings = dmiLockSettings.size();
        // Every entry takes exactly three bytes, so one setting with ordinal 2 and value 5 is sent
        // as 02 01 05.
        byte[] settingsBytes = new byte[3 * numSettings];
        int settingsBytePos = 0;
        Set<Map.Entry<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer>> entrySet = dmiLockSettings.entrySet();
        for (Map.Entry<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> entry : entrySet) {
            settingsBytes[settingsBytePos++] = (byte) entry.getKey().ordinal();
            settingsBytes[settingsBytePos++] = 1; // length
            // Only the low 8 bits of the value are sent, so 300 goes out as 0x2C and -1 as 0xFF.
            settingsBytes[settingsBytePos++] = (byte) (int) entry.getValue();
        }

        DanaUtils.logDebug("setLockSettings, settings: ", dmiLockSettings, ",\nsettingsBytes: ", DanaUtils.bytesToHex(settingsBytes));

        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        setLockSettingsContinuationJd = getBasicContinuation(deferred, "AfiClient_LockSetSettings");
        int result = Dmi.requireInstance().AfiClient_LockSetSettings(settingsBytes, setLockSettingsContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_LockSetSettings, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Writes one pairing back to the device, using the same nesting that getPairedDevices reads:
     * the role as the outer tag, with serial and product type children.
     */
    static Promise<DmiStatus, DmiException, Void> setPairedDevice(DevicePairing dmiPairing) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        setPairedContinuationJd = new BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                DanaUtils.logDebug("continuation applied: AfiClient_AuthoritySetPairedDevices, dmiStatus: ", dmiStatus);
                // errors reported by the continuation reject the promise
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiStatus(dmiStatus));
                } else {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));
                }
            }
        };
        // Tag 1 carries the serial bytes and tag 2 the product type, matching the two children
        // requested in getPairedDevices.
        List<TLV> idT = new ArrayList<>();
        idT.add(new TLV(1, dmiPairing.getSerialId().serialBytes));
        idT.add(new TLV(2, dmiPairing.getProduct_type()));

        byte[] serialId = TLV.concatenate(idT);
        // Wrapping under the role tag yields a single top-level TLV, and its raw bytes form the
        // whole request.
        TLVUtils tlvPairing = new TLV(dmiPairing.getRole(), serialId);

        DanaUtils.logDebug("tlvPairing.bytes: ", DanaUtils.bytesToHex(tlvPairing.rawBytes));

        // The continuation assigned above is passed here, and it settles the promise once the
        // device reports the result.
        int result = Dmi.requireInstance().AfiClient_AuthoritySetPairedDevices(tlvPairing.rawBytes, setPairedContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_AuthoritySetPairedDevices, dmiStatus: ", result);
        // An immediate error status rejects here, as an error in the continuation does.
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * The UTC value is forwarded unchanged, without range or unit checks, and the promise resolves
     * with the continuation's status.
     */
    static Promise<DmiStatus, DmiException, Void> setUtcTime(int utc) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        setUtcTimeContinuationJd = getBasicContinuation(deferred, "AfiClient_TimeSetUtc");
        int result = Dmi.requireInstance().AfiClient_TimeSetUtc(utc, setUtcTimeContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_TimeSetUtc, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * The UTC value and the transitions are encoded into one payload by Dmi_AfiClient_Time; an
     * empty transition list is passed to the encoder as is.
     */
    static Promise<DmiStatus, DmiException, Void> setTimeZoneInformation(int utc, List<TimeZoneTransition> timeZoneTransitions) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        byte[] timeZoneInformationBytes = Dmi_AfiClient_Time.encodeTimeZoneInformation(utc, timeZoneTransitions);

        int result = Dmi.requireInstance().setTimeZoneInformation(timeZoneInformationBytes, new BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                DanaUtils.logDebug("continuation applied: AfiClient_TimeSetTimeZoneInformationTlv, dmiStatus: ", dmiStatus);
                if (!isError(dmiStatus)) {
                    deferred.resolve(new DmiStatus(dmiStatus));
                } else {
                    DmiException exception = DmiException.getExceptionFromDmiStatusInteger(dmiStatus);
                    deferred.reject(exception);
                }
            }
        });

        DanaUtils.logDebug("_DMI_ calling: AfiClient_TimeSetTimeZoneInformationTlv, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return deferred.promise();
    }

    /**
     * Issues AfiClient_LockOperate with operation code 2, which is otherwise identical to
     * lockMechanism with code 3, and resolves with the status.
     */
    static Promise<DmiStatus, DmiException, Void> unlockMechanism() {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();
        unLockContinuationJd = getBasicContinuation(deferred, "AfiClient_LockOperate 2");
        int result = Dmi.requireInstance().AfiClient_LockOperate(2, unLockContinuationJd);
        DanaUtils.logDebug("_DMI_ calling: AfiClient_LockOperate 2, dmiStatus: ", result);
        handlePotentialError(result, deferred);
        return promise;
    }

}
