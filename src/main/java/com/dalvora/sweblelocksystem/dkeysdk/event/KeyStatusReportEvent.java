/*
 * Event of type KEY_STATUS_REPORT_EVENT holding a status report type with two data strings; Lombok
 * supplies the getters.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

import com.dalvora.sweblelocksystem.dkeysdk.model.StatusReportType;

import lombok.Getter;

public class KeyStatusReportEvent extends DetectorEvent {
    @Getter
    StatusReportType statusReportType;
    @Getter
    String data;
    @Getter
    String extraData;

    public KeyStatusReportEvent() {}

    /**
     * The report type comes in as an int and is narrowed to a byte before lookup, so 0x101 looks
     * up the same as 0x01; end time and code are both set to -1.
     */
    public KeyStatusReportEvent(String date, int statusReportType, String data, String extraData, String detectorId, long startTime) {
        super(date, EventType.KEY_STATUS_REPORT_EVENT, detectorId, startTime, -1, -1);
        this.statusReportType = StatusReportType.fromCode((byte) statusReportType);
        this.data = data;
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return "KeyStatusReportEvent{" +
                "statusReportType=" + statusReportType +
                ", data=" + data +
                '}' + " " + super.toString();
    }
}
