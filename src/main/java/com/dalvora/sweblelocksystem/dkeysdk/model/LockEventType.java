/*
 * Names five lock event kinds as a plain enum with no byte codes attached.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum LockEventType {
    UNLOCKED_DOOR,
    ASSOCIATED,
    BOUGHT_KEY,
    UNASSOCIATED,
    DEFAULT_EVENT
}
