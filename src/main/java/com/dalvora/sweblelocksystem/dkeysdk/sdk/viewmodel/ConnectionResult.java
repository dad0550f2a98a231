/*
 * Unlock outcomes that ActivatedDevice maps by name from OperationResult.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public enum ConnectionResult {
	SUCCESS,
	TIMEOUT,
	STOPPED,
	BATTERY_TOO_LOW,
	FAILURE, 
	FAILURE_BAD_PASSWORD,
	FAILURE_NOT_ACTIVATED
}
