/*
 * Lock states; an ActivatedDevice starts UNKNOWN until setLockState is called.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public enum LockState {
	UNLOCKED,
	UNLOCKED_HOOK_OUT,
	LOCKED,
	LOCKED_HOOK_OUT,
	UNKNOWN;
}
