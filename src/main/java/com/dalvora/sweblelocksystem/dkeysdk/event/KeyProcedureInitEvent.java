/*
 * Event of type KEY_PROCEDURE_INIT_EVENT recording the start of a key procedure: its kind, a
 * result code, a step count, flags and a duration, all read back through plain getters.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigItem;

@SuppressWarnings("unused")
public class KeyProcedureInitEvent extends DetectorEvent {

    private ConfigItem keyProcedureType;

    private int resultCode;
    private int stepCount;
    private int flags;
    private long duration;

    /**
     * The keyProcedureState argument is stored as resultCode; command is accepted but not stored,
     * so no getter can return it.
     */
    public KeyProcedureInitEvent(String date, String detectorId, long startTime, long endTime, int code, ConfigItem keyProcedureType, int keyProcedureState, int stepCount, int command, int flags, long duration) {
        super(date, EventType.KEY_PROCEDURE_INIT_EVENT, detectorId, startTime, endTime, code);
        this.keyProcedureType = keyProcedureType;
        this.resultCode = keyProcedureState;
        this.stepCount = stepCount;
        this.flags = flags;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public int getFlags() {
        return flags;
    }

    public ConfigItem getKeyProcedureType() {
        return keyProcedureType;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getResultCode() {
        return resultCode;
    }

}
