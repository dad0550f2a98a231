/*
 * Holds one command for one key as a mutable record: the command, its lifecycle status, and a Data
 * bag of detection, progress, error and metadata values that key states are built from. Each
 * status setter except setNotSupported also clears the transient detection and progress values.
 * snapshot copies the Data, so a captured task is unaffected by later setter calls, while the key
 * object stays shared. Identity is by uuid, through an equals overload that does not replace
 * Object.equals.
 */
package ai.unloc.unloc.usdk.impl;

import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;

public class UsdkTask {
	public final String uuid;
	public UsdkKey key;
	public final UsdkKey.Vendor vendor;
	public Command command;
	public Status status;
	public Data data;

	public UsdkTask(String uuid, UsdkKey key, UsdkKey.Vendor vendor, Command command, Status status, Data data) {
		this.uuid = uuid;
		this.key = key;
		this.vendor = vendor;
		this.command = command;
		this.status = status;
		this.data = data;
	}

	/**
	 * Copies only the three detection fields from another task, leaving status and all other data
	 * untouched.
	 */
	public void copyDetectedStrength(UsdkTask task) {
		this.data.detectedStrength = task.data.detectedStrength;
		this.data.detectedRawRssi = task.data.detectedRawRssi;
		this.data.detectionString = task.data.detectionString;
	}

	/**
	 * Overloads rather than overrides equals, so it is chosen only when the argument's static type
	 * is UsdkTask; List.remove and indexOf still compare by reference.
	 */
	public boolean equals(UsdkTask that) {
		return this.uuid.equals(that.uuid);
	}

	public boolean hasKey(UsdkKey key) {
		return this.key.id.equals(key.id);
	}

	public boolean hasKeyId(String keyId) {
		return this.key.id.equals(keyId);
	}

	/**
	 * The completing statuses still count as not completed, so this becomes true only at the
	 * second step of a finish.
	 */
	public boolean isCompleted() {
		switch (status) {
			case success_completed:
			case error_completed:
			case canceled:
			case not_supported:
				return true;
			default:
				return false;
		}
	}

	public boolean isPending() {
		return status == Status.pending;
	}

	/**
	 * Canceling, and every completing or completed setter, nulls the detection and progress
	 * fields, so a finished task carries no stale strength into its key state.
	 */
	public void setCanceled() {
		String message = "cancelled: " + this.uuid;
		this.status = Status.canceled;

		data.detectedStrength = null;
		data.detectedRawRssi = null;
		data.detectionString = null;
		data.operationProgress = null;
	}

	public void setCanceling() {
		String message = "cancelling: " + this.uuid;
		this.status = Status.canceling;

		data.detectedStrength = null;
		data.detectedRawRssi = null;
		data.detectionString = null;
		data.operationProgress = null;
	}

	/**
	 * The raw RSSI is cleared because this strength is not derived from one.
	 */
	public void setDetectedStrength(Double detectedStrength, String detectionString) {
		data.detectedStrength = detectedStrength;
		data.detectedRawRssi = null;
		data.detectionString = detectionString;
	}

	public void setDetectedStrengthRssi(Integer rssi, String detectionString) {
		data.detectedRawRssi = rssi;
		data.detectionString = detectionString;

		if (rssi != null) {
			// Maps RSSI linearly so that -100 gives 0.0 and -30 gives 1.0, then clamps the result;
			// -65 gives 0.5 and -110 gives 0.0.
			double strength = ((double) rssi - -100.0) / 70.0;
			this.data.detectedStrength = Math.min(1.0, Math.max(0.0, strength));
		} else {
			this.data.detectedStrength = null;
		}
	}

	public void setErrorCompleted() {
		String message = "error completed: " + this.uuid;
		this.status = Status.error_completed;

		data.detectedStrength = null;
		data.detectedRawRssi = null;
		data.detectionString = null;
		data.operationProgress = null;
	}

	/**
	 * Error details survive both error steps, because setErrorCompleted leaves them untouched.
	 */
	public void setErrorCompleting(Integer errorCode, UsdkErrorType errorType, String errorMessage, Integer recentDevicesDetected) {
		String message = "error completing: " + this.uuid;
		this.status = Status.error_completing;

		data.errorCode = errorCode;
		data.errorType = errorType;
		data.errorMessage = errorMessage;
		data.detectedStrength = null;
		data.detectedRawRssi = null;
		data.detectionString = null;
		data.operationProgress = null;
		data.recentDevicesDetected = recentDevicesDetected;
	}

	public void setFetching(boolean fetching) {
		// false is stored as null, so the field holds only TRUE or null.
		data.fetching = fetching ? true : null;
	}

	public void setMetaBattery(Double metaBattery) {
		data.metaBattery = metaBattery;
	}

	public void setMetaFirmware(String metaFirmware) {
		data.metaFirmware = metaFirmware;
	}

	public void setMetaVendorForwardData(String operationId, String metaVendorForwardData) {
		data.operationId = operationId;
		data.metaVendorForwardData = metaVendorForwardData;
	}

	/**
	 * Unlike the other terminal setters, this leaves the detection and progress fields as they
	 * were.
	 */
	public void setNotSupported() {
		this.status = Status.not_supported;
	}

	public void setOperationProgress(Double progress) {
		data.operationProgress = progress;
	}

	public void setSuccessCompleted() {
		String message = "completed: " + this.uuid;
		this.status = Status.success_completed;

		data.detectedStrength = null;
		data.detectedRawRssi = null;
		data.detectionString = null;
		data.operationProgress = null;
	}

	public void setSuccessCompleting() {
		String message = "completing: " + this.uuid;
		this.status = Status.success_completing;

		data.detectedStrength = null;
		data.detectedRawRssi = null;
		data.detectionString = null;
		data.operationProgress = null;
	}

	/**
	 * Data is copied field by field, but key is the same object.
	 */
	public UsdkTask snapshot() {
		return new UsdkTask(this.uuid, this.key, this.vendor, this.command, this.status, this.data != null ? this.data.snapshot() : null);
	}

	public void updateKey(UsdkKey key) {
		// Only a key with the same id may replace the current one; any other key throws an Error.
		if (!key.id.equals(this.key.id)) {
			throw new Error("WRONG KEY ID?");
		}

		this.key = key;
	}

	public static class Data {
		public Boolean fetching;
		public Double detectedStrength; // 0.0 = weakest detection, 1.0 = strongest detection

		public Integer detectedRawRssi;
		public String detectionString;

		public Double operationProgress;
		public String manualLockInstruction;
		public String manualLockCode;
		public Integer errorCode;
		public UsdkErrorType errorType;
		public String errorMessage;
		public Double metaBattery; // only based on the last reading
		public String metaFirmware;
		public String operationId;
		public String metaVendorForwardData;
		public Integer recentDevicesDetected;

		public Data(Boolean fetching, Double detectedStrength, Integer detectedRawRssi, String detectionString, Double operationProgress, String manualLockInstruction, String manualLockCode, Integer errorCode, UsdkErrorType errorType, String errorMessage, Double metaBattery, String metaFirmware, String operationId, String metaVendorForwardData, Integer recentDevicesDetected) {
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
		}

		/**
		 * Setters reassign these fields rather than altering the values they hold, so later setter
		 * calls on the original leave the copy unchanged.
		 */
		public Data snapshot() {
			return new Data(
					this.fetching,
					this.detectedStrength,
					this.detectedRawRssi,
					this.detectionString,
					this.operationProgress,
					this.manualLockInstruction,
					this.manualLockCode,
					this.errorCode,
					this.errorType,
					this.errorMessage,
					this.metaBattery,
					this.metaFirmware,
					this.operationId,
					this.metaVendorForwardData,
					this.recentDevicesDetected
			);
		}
	}

	/**
	 * A finish goes through two steps, completing and then completed, as UnknownUsdkVendorAdapter
	 * shows; statusFromTask reports each step differently.
	 */
	public enum Status {
		pending,

		running,
		running_and_canceling,      // running, cancel requested

		canceling,
		canceled,

		success_completing,
		success_completed,

		error_completing,
		error_completed,

		not_supported,
	}

	public enum Command {
		preload,
		detect,
		unlock,
		lock,
		cancel,
	}
}
