/*
 * Wraps one PacketType as a command or response: the same value fills response and packetType, and
 * every query reads response. A continuation flag, false unless passed in, marks a follow-on
 * message, and toBytes gives a two-byte frame of the packet code followed by zero.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class CmdResponse {

    protected PacketType response;
    protected PacketType packetType;
    private boolean continuation;

    public CmdResponse(PacketType response) {
        this.response = response;
        this.packetType = response;
        this.continuation = false;
    }

    public CmdResponse(PacketType id, boolean continuation) {
        this.response = id;
        this.packetType = id;
        this.continuation = continuation;
    }


    public PacketType getResponse()
    {
        return response;
    }

    public PacketType getType()
    {
        return response;
    }

    /**
     * Only exactly AUTH_SECRET_KEY counts; AUTH_MASTER_PIN_AND_SECRET_KEY gives false.
     */
    public boolean requiresSecretKey()
    {
        return response.getAuthLevel() == AuthType.AUTH_SECRET_KEY;
    }

    public boolean isIntermediate()
    {
        // The code is a signed byte, so codes 0x80 and above are negative and also count as
        // intermediate, for example (byte)0x90 is -112.
        return response.getCode() < 80;
    }

    public boolean isContinuation()
    {
        return continuation;
    }


    public byte[] toBytes(){
        byte[] r = new byte[2];
        r[0] = response.getCode();
        r[1] = 0;
        return r;
    }

    @Override
    public String toString(){
        return "CmdRsp{" +
                "id=" + response +
                ", continuation=" + continuation +
                '}';
    }



}
