package net.dalsalix.mc.model.relay;

/** The relay's answer to a data frame: the lock's or card's reply, or why there is none. */
public class WebSocketResponseFrame {

    /** TempError: the tag went away and may come back; PermError: the exchange failed. */
    public enum ResponseFrameState {
        TempError,
        PermError
    }

    private final byte[] data;
    private final ResponseFrameState state;

    public WebSocketResponseFrame(byte[] data) {
        this.data = data;
        this.state = null;
    }

    public WebSocketResponseFrame(ResponseFrameState state) {
        this.data = null;
        this.state = state;
    }
}
