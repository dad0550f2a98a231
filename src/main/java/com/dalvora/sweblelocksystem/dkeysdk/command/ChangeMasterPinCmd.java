package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.io.UnsupportedEncodingException;

public class ChangeMasterPinCmd extends CmdResponse {
    private static final String logTag = "h";

    private static final PacketType commandCode = PacketType.CHANGE_MASTER_PIN_CMD;

    /**
     * These eight zero bytes remain only when a PIN is longer than eight characters.
     */
    private byte[] oldPin = new byte[8];
    private byte[] newPin = new byte[8];

    public ChangeMasterPinCmd(String oldPin, String newPin) {
        super(commandCode);
        setOldPin(oldPin);

        setNewPin(newPin);
    }

    private void setNewPin(String newPin) {
        // A PIN of up to eight characters replaces the buffer with its own length. toBytes pads
        // a shorter PIN with zero bytes to eight bytes.
        if (newPin.length() <= 8) {
            try {
                this.newPin = newPin.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger2.logException(e, logTag, "");
            }
        }

        // Replace any non-digit byte with '0'.
        for (int i = 0; i < newPin.length(); i++) {
            // Any byte outside ASCII '0' to '9' becomes '0', so "12a4" is sent as "1204".
            if (this.newPin[i] < 0x30 || this.newPin[i] > 0x39) {
                Logger2.logError(logTag, "Master PIN contains non-numeric characters.");
                this.newPin[i] = 0x30;
            }
        }
    }

    /**
     * Follows the same length and digit rules as setNewPin.
     */
    private void setOldPin(String oldPin) {
        if (oldPin.length() <= 8) {
            try {
                this.oldPin = oldPin.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger2.logException(e, logTag, "");
            }
        }

        // Replace any non-digit byte with '0'.
        for (int i = 0; i < oldPin.length(); i++) {
            if (this.oldPin[i] < 0x30 || this.oldPin[i] > 0x39) {
                Logger2.logError(logTag, "Master PIN contains non-numeric characters.");
                this.oldPin[i] = 0x30;
            }
        }
    }

    @Override
    public byte[] toBytes() {
        // Each PIN takes a fixed eight-byte field, padded with zero bytes. The payload is 18 bytes.
        byte payload[] = new byte[8 + 8 + 2];

        payload[0] = commandCode.getCode();
        // The length byte is fixed at 16, the size of two eight-byte PINs.
        payload[1] = (byte) 16;

        // Copy contents of oldPin array to the payload.
        System.arraycopy(this.oldPin, 0, payload, 2, Math.min(this.oldPin.length, 8));
        // Copy contents of newPin array to the payload.
        System.arraycopy(this.newPin, 0, payload, 2 + 8, Math.min(this.newPin.length, 8));

        return payload;
    }
}
