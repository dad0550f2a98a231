/*
 * Immutable view of one key's progress inside UsdkState: its status plus optional detection,
 * operation, error, device metadata and debug fields. In Status, detect, unlock and lock each have
 * waiting, active, canceling, error, failed and not-supported variants, while preload and cancel
 * have fewer.
 */
package ai.unloc.unloc.usdk;

public class UsdkKeyState {
    public enum Status {
        preloading, preloaded, preloading_failed,

        detecting_waiting_for_other,
        detecting,
        detecting_detected,
        detecting_and_canceling,
        detecting_error,
        detecting_failed,
        detection_not_supported,

        unlocking_waiting_for_other,
        unlocking,
        unlocking_and_canceling,
        unlocked_successfully,
        unlocked_completed,
        unlocking_error,
        unlocking_failed,
        unlocking_not_supported,

        locking_waiting_for_other,
        locking,
        locking_and_canceling,
        locked_successfully,
        locked_completed,
        locking_error,
        locking_failed,
        locking_not_supported,

        canceling, canceled,
    }

    public final UsdkKey key;
    public final Status status;

    /**
     * These fields use boxed or reference types, so each may be null, unlike a primitive field.
     */
    public final Boolean fetching;
    public final Double detectedStrength;
    public final Integer detectedRawRssi;
    public final String detectionString;
    public final Double operationProgress;
    public final String manualLockInstruction;
    public final String manualLockCode;

    public final Integer errorCode;
    public final UsdkErrorType errorType;
    public final String errorMessage;

    public final Double metaBattery;
    public final String metaFirmware;
    public final String operationId;
    public final String metaVendorForwardData;

    /**
     * The only field that is not final, so it can be changed after construction.
     */
    public Integer recentDevicesDetected;

    public final String debugTasks;
    public final String debugTaskHistory;



    /**
     * Arguments are stored as given, with no copying or checks. Two neighbouring parameters of the
     * same type, such as manualLockInstruction and manualLockCode, still compile if they are
     * swapped, so call sites need care.
     */
    public UsdkKeyState(UsdkKey key, Status status, Boolean fetching, Double detectedStrength, Integer detectedRawRssi, String detectionString, Double operationProgress, String manualLockInstruction, String manualLockCode, Integer errorCode, UsdkErrorType errorType, String errorMessage, Double metaBattery, String metaFirmware, String operationId, String metaVendorForwardData, Integer recentDevicesDetected, String debugTasks, String debugTaskHistory) {
        this.key = key;
        this.status = status;

        this.fetching = fetching;
        this.detectedStrength = detectedStrength;
        this.detectedRawRssi = detectedRawRssi;
        this.detectionString = detectionString;
        this.operationProgress = operationProgress;
        this.manualLockInstruction = manualLockInstruction;
        this.manualLockCode = manualLockCode;

        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;

        this.metaBattery = metaBattery;
        this.metaFirmware = metaFirmware;
        this.operationId = operationId;
        this.metaVendorForwardData = metaVendorForwardData;

        this.recentDevicesDetected = recentDevicesDetected;
        this.debugTasks = debugTasks;
        this.debugTaskHistory = debugTaskHistory;
    }
}
