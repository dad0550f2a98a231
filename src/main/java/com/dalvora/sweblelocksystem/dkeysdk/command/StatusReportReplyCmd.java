/*
 * Decodes a status report payload: the first byte picks the report type, and every later byte
 * becomes two uppercase hex digits in one string.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.StatusReportType;

import java.util.List;

public class StatusReportReplyCmd extends CmdResponse {
    private static final PacketType commandCode = PacketType.STATUS_REPORT_CMD;

    private StatusReportType status;
    private String hexData;

    public StatusReportReplyCmd(List<Byte> payload) {
        super(commandCode);

        // An empty payload makes get(0) throw, and a one-byte payload leaves the hex string empty.
        status = StatusReportType.fromCode(payload.get(0));

        StringBuilder hex = new StringBuilder(payload.size()-1);
        for (int i = 1; i < payload.size(); ++i)
        {
            // Each Byte is formatted as unsigned, so the bytes 0x0A and 0xFF become "0AFF".
            hex.append( String.format("%02X", payload.get(i)));
        }
        hexData = hex.toString();
    }

    public String getHexData() {
        return hexData;
    }
    public StatusReportType getStatus() {
        return status;
    }

    // The names the procedures use for the members above.
    public StatusReportType getReportType() {
        return getStatus();
    }

    public String getData() {
        return getHexData();
    }
}
