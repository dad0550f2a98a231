package net.dalsalix.mc.tlcp.model;

/**
 * The type of a TLCP record. MessageCodec writes the ordinal (7 bits) on the wire, so the order of
 * the constants is the wire format; the code names the types but not their numbers.
 */
public enum RecordType {
    Message,
    Command,
    Response,
    AuthRef,
    SessionNonce,
    PublicState,
    CryptContainer,
    ControlEvent
}
