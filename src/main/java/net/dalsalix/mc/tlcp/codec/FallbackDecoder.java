package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;

import net.dalsalix.mc.tlcp.ProtocolException;

/**
 * Wraps multiple decoders and reads using the first decoder that was able to decode the input stream.
 */
public class FallbackDecoder<T> extends Codec<T> {

    private final Codec<? extends T>[] codecs;

    public FallbackDecoder(Codec<? extends T> ... codecs) {
        this.codecs = codecs;
    }

    @Override
    public T read(InputStream inputStream)
    {
        try {
            inputStream.mark(10000);

            for (Codec<? extends T> codec : this.codecs)
            {
                try {
                    inputStream.reset();
                } catch (IOException e) {
                    throw new ProtocolException(0);
                }

                T result = codec.read(inputStream);

                if (result != null)
                    return result;
            }

            // Return null for failure.
            return null;
        } catch (ProtocolException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
