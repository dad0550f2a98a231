/*
 * Builds a packet that carries a code. It holds the packet type, a length byte, the code-type
 * byte, and then the data. The only constructor stores a PIN and sets the type to CODE_TYPE_PIN,
 * which selects the first branch of toBytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CodeType;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class SendCodeCmd extends CmdResponse {

    private final static PacketType command = PacketType.SEND_CODE_CMD;

    private CodeType codeType;
    private byte[] pinBytes;
    private byte[] codeBytes;
    private byte[] extraBytes;

    public SendCodeCmd(String pin) {
        super(command);
        // getBytes uses the platform default charset. For a PIN of ASCII digits such as "1234" it
        // gives 4 bytes, so the packet is 7 bytes long with a length byte of 5.
        pinBytes = pin.getBytes();
        codeType = CodeType.CODE_TYPE_PIN;
    }

    @Override
    public byte[] toBytes() {
        if (codeType == CodeType.CODE_TYPE_PIN) {
            byte[] toSend = new byte[3+pinBytes.length];
            toSend[0] = packetType.getCode();
            // The length byte counts the code-type byte plus the data, which is two less than the
            // array length, and only its low 8 bits are kept.
            toSend[1] = (byte) (1+pinBytes.length);
            toSend[2] = codeType.getCode();
            System.arraycopy(pinBytes, 0, toSend, 3, pinBytes.length);
            return toSend;
        } else {
            byte[] toSend = new byte[3+codeBytes.length+extraBytes.length];
            toSend[0] = packetType.getCode();
            toSend[1] = (byte) (1+codeBytes.length+extraBytes.length);
            toSend[2] = codeType.getCode();
            System.arraycopy(codeBytes, 0, toSend, 3, codeBytes.length);
            System.arraycopy(extraBytes, 0, toSend, 3+codeBytes.length, extraBytes.length);
            return toSend;
        }
    }
}
