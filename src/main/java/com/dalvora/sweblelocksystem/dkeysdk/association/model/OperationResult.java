package com.dalvora.sweblelocksystem.dkeysdk.association.model;

/**
 * Result values for detector operations
 */
public enum  OperationResult {
    /**
     * A successful operation
     */
    SUCCESS,
    /**
     * The operation timed out.
     */
    TIMEOUT,
    /**
     * The operation was stopped.
     */
    STOPPED,
    /**
     * The operation failed because then battery in the detector is too low.
     */
    BATTERY_TOO_LOW,
    /**
     * The operation failed.
     */
    FAILURE,
    /**
     * The detector could not authenticate since password is wrong
     */
    FAILURE_BAD_PASSWORD,
    /**
     * The detector is not activated.
     */
    FAILURE_NOT_ACTIVATED
}
