package net.dalsalix.mc.relay;

import net.dalsalix.mc.model.ValidityError;

/** A web socket that sends text frames; what happens on it reaches its Listener. */
public interface WebSocket {

    interface Listener {

        void onConnect();

        /** code -1 and a null reason when the server sent no close frame. */
        void onDisconnect(int code, String reason);

        void onError(ValidityError error);

        void onMessage(String message);
    }

    /** Starts connecting; the listener hears when it is done. */
    void connect();

    void disconnect();

    void send(String data);
}
