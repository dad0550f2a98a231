package net.dalsalix.mc.model.relay;

/**
 * A frame the server sends over the relay's web socket: data for the lock or the final result.
 * GsonUtils tells them apart by the fields they carry. progress: how far the job is (may be null).
 */
public abstract class WebSocketRequestFrame {

    private Float progress;

    public Float getProgress() {
        return progress;
    }
}
