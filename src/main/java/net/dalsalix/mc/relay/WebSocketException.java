package net.dalsalix.mc.relay;

import java.io.IOException;

import net.dalsalix.mc.model.ValidityError;

/** The web socket reported an error. */
public class WebSocketException extends IOException {

    private final ValidityError validityError;

    public WebSocketException(ValidityError validityError, String message) {
        super(message);
        this.validityError = validityError;
    }
}
