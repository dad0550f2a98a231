package net.dalsalix.nfc;

/** A DataConnection to an ISO 14443-4 (IsoDep) tag. */
public interface IsoDepConnection extends DataConnection {

    String describe();

    int getTimeout();

    void setTimeout(int timeout);
}
