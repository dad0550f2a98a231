package net.dalsalix.nfc;

import java.io.IOException;

/** A connection to a tag that exchanges raw frames. */
public interface DataConnection {

    void close() throws IOException;

    void connect() throws IOException;

    byte[] transceive(byte[] data) throws IOException;
}
