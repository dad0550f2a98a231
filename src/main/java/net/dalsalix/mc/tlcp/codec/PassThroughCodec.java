/*
 * Decodes a record by taking every remaining byte of the stream as its payload, tagged with the
 * record type fixed at construction.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.utils.StreamUtils;

public class PassThroughCodec extends Codec<PassThroughRecord> {

    private final RecordType recordType;

    public PassThroughCodec(RecordType recordType) {
        this.recordType = recordType;
    }

    @Override
    public PassThroughRecord read(InputStream inputStream) {
        try {
            byte[] payload = null;

            try {
                // Reads to the end of the stream, so anything after this record in the same stream
                // becomes part of the payload.
                payload = StreamUtils.readToEnd(inputStream);
            } catch (IOException e) {
                // Read failures become code 0 with the original message and leave through
                // sneakyThrow, since read declares no checked exceptions.
                throw new ProtocolException(0, e.getMessage());
            }

            return new PassThroughRecord(recordType, payload);
        } catch (ProtocolException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
