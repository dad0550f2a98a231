package net.dalsalix.nfc;

import java.io.IOException;

/** A connection to a tag that reads and writes whole NDEF messages. */
public interface NdefConnection {

    void close() throws IOException;

    void connect() throws IOException;

    String describe();

    byte[] getCachedNdefMessage();

    int getMaxSize();

    byte[] getNdefMessage() throws IOException;

    void writeNdefMessage(byte[] message) throws IOException;
}
