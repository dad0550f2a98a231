package com.dalvora.sweblelocksystem.dkeysdk.procedure;

/**
 * Keeps the service state
 * */
public enum ServiceState {
    STARTING,
    IDLE,
    BUSY,
    STOPPING
}
