package com.dalvora.sweblelocksystem.dkeysdk.association.model;

/**
 * UNKNOWN is the starting value in ActivatedDevice2 until a door state is set.
 */
public enum DoorState {
    /**
     * DoorState OPEN.
     */
    OPEN,
    /**
     * DoorState CLOSED.
     */
    CLOSED,
    /**
     * DoorState UNKNOWN.
     */
    UNKNOWN;
}
