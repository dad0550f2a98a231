/*
 * Lists gateway states without byte codes, so constants are identified by name or ordinal.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum GatewayState {


    GW_NORMAL,
    GW_ASSOCIATE,
    GW_BUSY,
    GW_BUSY_ASSOCIATE,
    GW_UNKNOWN
}
