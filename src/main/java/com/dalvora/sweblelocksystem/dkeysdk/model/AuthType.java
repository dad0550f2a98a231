/*
 * Lists four authentication levels with no codes; CmdResponse compares them by identity.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum AuthType {
    AUTH_NONE,
    AUTH_MASTER_PIN,
    AUTH_SECRET_KEY,
    AUTH_MASTER_PIN_AND_SECRET_KEY
}
