/*
 * Serializes an AuthRef body: a B7 value 2, the raw key-reference bytes, then the 16-bit target
 * key index.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.AuthRef;

public class AuthRefCodec extends Codec<AuthRef> {
    @Override
    protected  void writeBody(PrimitivesWriter writer, AuthRef value, int version) {
        writer.WriteB7((byte)2);
        writer.WriteBytes(value.getKeyRef());
        writer.WriteUInt16(value.getTrgKeyIdx());
    }
}
