package net.dalsalix.mc.relay;

import java.io.IOException;

/** The tag stopped answering, maybe only for a moment: the relay may wait for it to come back. */
public class TagTemporarilyLostException extends IOException {

    public TagTemporarilyLostException(Throwable cause) {
        super(cause);
    }
}
