package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/** A text web socket whose steps are promises. */
public interface AsyncWebSocketConnection {

    /** How the server closed the socket: its close code and reason (-1 and null without a close frame). */
    class DisconnectMessage {

        private final int code;
        private final String reason;

        public DisconnectMessage(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
    }

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<DisconnectMessage> disconnectAsync();

    Promise<String> receiveAsync(CancellationToken cancellationToken);

    Promise<Void> transmitAsync(String message, CancellationToken cancellationToken);
}
