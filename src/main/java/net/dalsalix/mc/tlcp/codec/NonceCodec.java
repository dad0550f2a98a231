/*
 * Decodes a nonce from a single length-prefixed blob.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Nonce;

public class NonceCodec extends Codec<Nonce> {

    @Override
    protected Nonce readBody(PrimitivesReader reader, int version) {
        return new Nonce(reader.ReadBlob());
    }

}
