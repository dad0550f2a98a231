package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;

import java.util.List;

/**
 * Acknowledge response
 *
 */
public class AckResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.ACK_RSP;

    /**
     * Response code
     */
    private ResponseCode status;

    /**
     * Request type
     */
    private PacketType requestType;

    /**
     * Constructor
     *
     * @param status      Response code
     * @param requestType Request type
     */
    public AckResponse(ResponseCode status, PacketType requestType) {
        super(responseType);
        this.status = status;
        this.requestType = requestType;
    }

    /**
     * Creates bytes according to data model
     *
     * @return response as bytes according to data model
     */
    @Override
    public byte[] toBytes() {
        // Layout is type code, length byte 0x02 for the two payload bytes that follow, then status
        // code and request type code, four bytes in all.
        byte[] data = {packetType.getCode(), (byte) 0x02, status.getCode(), requestType.getCode()};
        return data;
    }

    /**
     * Gets request type
     *
     * @return request type
     */
    public PacketType getRequestType() {
        return requestType;
    }

    /**
     * Gets response code
     *
     * @return response code
     */
    public ResponseCode getStatus() {
        return status;
    }

    /**
     * Sets response code, byte-list
     *
     * @param data byte list decrypted data
     */
    public AckResponse(List<Byte> data) {
        super(responseType);
        int index = 0;

        // The payload starts straight with the status, with no type or length header. At least two
        // bytes are needed or List.get throws IndexOutOfBoundsException.
        status = ResponseCode.fromCode(data.get(index++));
        requestType = PacketType.fromCode(data.get(index++));
    }
}
