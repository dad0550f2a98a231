package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.nfc.AsyncDataConnection;

/** An AsyncDataConnection whose frames are TLCP messages of at most getMaxSize bytes. */
public interface TlcpMessageConnection extends AsyncDataConnection {

    int getMaxSize();
}
