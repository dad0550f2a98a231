package net.dalsalix.mc.tlcp.model;

/**
 * A lock's answer to a command: its response code (see ResponseCode), the caller data sent back
 * and the decoded extra data of the response's type.
 */
public class Response extends Entity {

    private final int responseCode;
    private final byte[] callerData;
    private final Object extraData;

    public Response(int responseCode, byte[] callerData, Object extraData) {
        this.responseCode = responseCode;
        this.callerData = callerData;
        this.extraData = extraData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getCallerData() {
        return callerData;
    }

    public Object getExtraData() {
        return extraData;
    }
}
