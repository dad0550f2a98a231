package net.dalsalix.mc.model.relay;

/** Data the relay hands to the lock or card; the answer goes back in a WebSocketResponseFrame. */
public class WebSocketDataRequestFrame extends WebSocketRequestFrame {

    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
