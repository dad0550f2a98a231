package net.dalsalix.mc.model;

/** The outcome of a lock operation as the server and the SDK name it. */
public enum ValidityError {
    Ok,
    Generic,
    DifferentDevice,
    LockCommunicationError,
    NetworkRelatedError,
    ServerSideError,
    TransportProtocolError,
    UnexpectedLockResponseError,
    NfcTransportError,
    IllegalCardState,
    Forbidden,
    ConcurrencyError,
    LockProtocolError,
    UnknownCard,
    IllegalLockState,
    WrongLockMode,
    LockFwTooOld,
    SessionBroken,
    RecoverableCardProtocolError,
    CardProtocolError
}
