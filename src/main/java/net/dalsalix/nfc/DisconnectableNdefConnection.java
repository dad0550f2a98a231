package net.dalsalix.nfc;

public interface DisconnectableNdefConnection extends NdefConnection, Disconnectable {
}
