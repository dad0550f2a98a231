package net.dalsalix.mc.manager;

/** The server could not be reached or did not answer. */
public class ServerCommunicationException extends RuntimeException {

    public ServerCommunicationException(Exception cause) {
        super(cause);
    }
}
