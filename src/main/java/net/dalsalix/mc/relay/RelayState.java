package net.dalsalix.mc.relay;

/** Where an NFC relay stands: relaying, waiting for the tag to come back, or done. */
public enum RelayState {
    Normal,
    WaitingForTag,
    Completed
}
