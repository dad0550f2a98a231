package net.dalsalix.mc.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads through to the inner stream and, while sniffing is on, copies each byte read to the
 * sniff stream.
 */
public class SniffingInputStream extends FilterInputStream {

    private final OutputStream sniffStream;
    private boolean sniffing;

    public SniffingInputStream(InputStream inner, OutputStream sniffStream, boolean sniffing) {
        super(inner);
        this.sniffStream = sniffStream;
        this.sniffing = sniffing;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0 && sniffing) {
            sniffStream.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        if (read > 0 && sniffing) {
            sniffStream.write(buffer, offset, read);
        }
        return read;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
