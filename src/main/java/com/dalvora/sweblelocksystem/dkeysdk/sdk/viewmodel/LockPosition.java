/*
 * Lock positions; an ActivatedDevice starts UNKNOWN until setLockPosition is called.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public enum LockPosition {
	OPEN,
	CLOSED,
	UNKNOWN
}
