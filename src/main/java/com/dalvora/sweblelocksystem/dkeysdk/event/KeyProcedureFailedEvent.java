/*
 * Event of type KEY_PROCEDURE_FAILED_EVENT that describes a failed key procedure by its kind, a
 * result value and a duration. A BLE status report can be attached after construction.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

import com.dalvora.sweblelocksystem.dkeysdk.database.BleStatusReport;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigItem;

import lombok.Getter;

@SuppressWarnings("unused")
public class KeyProcedureFailedEvent extends DetectorEvent {
    /**
     * Lombok generates getters for the three annotated fields; bleStatusReport has a setter but no
     * getter.
     */
    @Getter
    private ConfigItem keyProcedureType;

    @Getter
    private int result;

    @Getter
    private long duration;

    /**
     * Null until setBleStatusReport is called; toString then prints it as null.
     */
    private BleStatusReport bleStatusReport;

    public KeyProcedureFailedEvent(String date, String detectorId, long startTime, long endTime, int code, ConfigItem keyProcedureType, int result, long duration) {
        super(date, EventType.KEY_PROCEDURE_FAILED_EVENT, detectorId, startTime, endTime, code);
        this.keyProcedureType = keyProcedureType;
        this.result = result;
        this.duration = duration;
    }

    public void setBleStatusReport(BleStatusReport bleStatusReport) {
        this.bleStatusReport = bleStatusReport;
    }

    @Override
    public String toString() {
        // super.toString() is Object's, because neither Event nor DetectorEvent overrides it, so
        // the text ends with the class name and hash code.
        return "KeyProcedureFailedEvent{" +
                "keyProcedureType=" + keyProcedureType +
                ", result=" + result +
                ", duration=" + duration +
                ", bleStatusReport=" + bleStatusReport +
                "} " + super.toString();
    }
}
