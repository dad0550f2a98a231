/*
 * Parses a detector name payload of serial number, door type and a 12-byte name, and can encode
 * the same three fields again through toBytes. This layout has no side or access bytes, so the
 * name starts at byte 5, and the name is decoded as UTF-8 instead of ISO-8859-1.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DetectorNameCmd extends CmdResponse {

    private static final String TAG = "p";

    private static final PacketType COMMAND_TYPE = PacketType.DET_TYPE_NAME_CMD;

    private long serialNumber;
    private DoorType detectorType;
    private String name;

    public DetectorNameCmd(List<Byte> data) {
        super(COMMAND_TYPE);

        // The serial is read from bytes 0 to 3 as an unsigned big-endian number, so 00 00 01 00
        // gives 256.
        serialNumber = (((long) data.get(0).byteValue() & 0xff) << 24) |
                ((long) (data.get(1).byteValue() & 0xff) << 16) |
                ((long) (data.get(2).byteValue() & 0xff) << 8) |
                ((long) (data.get(3).byteValue() & 0xff) << 0);
        detectorType = DoorType.fromCode((byte) (data.get(4).byteValue() & 0xff));
        // DEFAULT is stored as FRONT_DOOR, so the getter never returns DEFAULT.
        if (detectorType == DoorType.DEFAULT) {
            detectorType = DoorType.FRONT_DOOR;
        }
        // The name takes bytes 5 to 16, so the payload must hold at least 17 bytes.
        name = parseName(data.subList(5, 17));
    }

    /**
     * NULs become spaces so that trim removes the padding. A multi-byte UTF-8 character cut off at
     * the 12-byte boundary decodes to a replacement character. If decoding fails, an empty string
     * is returned.
     */
    private String parseName(List<Byte> nameBytes) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(nameBytes.size());
        for (Byte b : nameBytes) {
            if (b == 0x00) {
                b = 0x20; //replace 0x00/NUL with 0x20/ASCII SPACE
            }
            outputStream.write(b);
        }
        String nameStr = "";
        try {
            nameStr = outputStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.logException(e, TAG, "");
        }
        return nameStr.trim();
    }

    @Override
    public byte[] toBytes() {
        // The packet is 19 bytes: the code, a length of 17, four serial bytes, the door code and
        // then the name from byte 7.
        byte[] bytes = new byte[19];

        bytes[0] = packetType.getCode();
        bytes[1] = 17;

        bytes[2] = (byte) ((serialNumber >> 24) & 0xFF);
        bytes[3] = (byte) ((serialNumber >> 16) & 0xFF);
        bytes[4] = (byte) ((serialNumber >> 8) & 0xFF);
        bytes[5] = (byte) ((serialNumber) & 0xFF);

        bytes[6] = detectorType.getCode();
        System.arraycopy(name.getBytes(), 0, bytes, 7, name.length());

        return bytes;
    }

    public String getName() {
        return name;
    }

    public DoorType getDetectorType() {
        return detectorType;
    }
}
