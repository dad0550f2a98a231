package net.dalsalix.nfc;

public interface DisconnectableIsoDepConnection extends IsoDepConnection, Disconnectable {
}
