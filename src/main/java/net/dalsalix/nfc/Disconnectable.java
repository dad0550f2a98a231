package net.dalsalix.nfc;

import java.io.IOException;

public interface Disconnectable {

    void forceDisconnection() throws IOException;
}
