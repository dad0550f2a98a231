/*
 * Lists configuration items as plain constants with no byte codes, so only names and ordinals
 * identify them.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum ConfigItem {

        DIRECT_UNLOCK,
        AUTO_UNLOCK,
        MODE,
        ALWAYS_ON_UNLOCK,
        DET_CONFIG,
        ACCESSORY_CONNNECT,
        ADMIN_ASSOCIATE,
        KEY_ASSOCIATE,
        KEY_CALIBRATION
}
