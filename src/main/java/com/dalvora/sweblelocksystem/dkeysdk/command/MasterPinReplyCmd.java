package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.io.UnsupportedEncodingException;

public class MasterPinReplyCmd extends CmdResponse {

    private static final String TAG = "o0";

    private static final PacketType COMMAND_TYPE = PacketType.MASTER_PIN_REQ_REPLY_CMD;

    /**
     * Starts as eight zero bytes and keeps that value when the given PIN is longer than 8
     * characters.
     */
    private byte[] pin = new byte[8];

    /**
     * Creates a new MasterPinReplyCmd with the supplied Master PIN-code.
     *
     * @param masterPin - The Master PIN-code. Must only contain the characters '0'-'9', otherwise
     *                  it will be replaced with '0'.
     */
    public MasterPinReplyCmd(String masterPin) {
        super(COMMAND_TYPE);
        setPin(masterPin);
    }

    /**
     * Sets the PIN-code. Must only contain the characters '0'-'9', otherwise it will be replaced
     * with '0'.
     *
     * @param pin - The Master PIN-code
     */
    private void setPin(String pin) {

        // A PIN of up to 8 characters replaces the buffer with its UTF-8 bytes, so the stored
        // array is only as long as the PIN.
        if (pin.length() <= 8) {
            try {
                this.pin = pin.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger2.logException(e, TAG, "");
            }
        }

        // Check each character if it is a number or not
        for (int i = 0; i < pin.length(); i++) {
            // Characters 0x30 through 0x39 are numbers in the ASCII table
            if (this.pin[i] < 0x30 || this.pin[i] > 0x39) {
                Logger2.logError(TAG, "Master PIN contains non-numeric characters.");
                // Replace character with a '0'
                this.pin[i] = 0x30;
            }
        }
    }

    @Override
    public byte[] toBytes() {
        // The PIN takes a fixed eight-byte field, padded with zero bytes, as the length byte says.
        byte[] bytes = new byte[2 + 8];
        bytes[0] = packetType.getCode();
        bytes[1] = 8;
        System.arraycopy(pin, 0, bytes, 2, pin.length);
        return bytes;
    }
}
