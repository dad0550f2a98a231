/*
 * Outcomes a procedure reports when it ends; ModeChangeHandler sets one through stop and passes it
 * to finishProcedure and disconnect.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

public enum SessionResult {
    SUCCESS,
    SUCCESS_NO_INTERNET,
    STOPPED,
    STOPPED_NO_INTERNET,
    TIMEOUT,
    DISCONNECTED,
    KICKED_OUT,
    FAILURE,
    FAILURE_BAD_PASSWORD,
    NOT_ASSOCIATED,
    NO_KEYS_AVAILABLE,
    MITM_ATTACK,
    PROT_VERSION_TOO_LOW,
    STOPPED_LOW_BATTERY,
    STOPPED_NEED_LOGIN,
    STOPPED_SERVER_AUTH_FAILED,
}
