/*
 * Writes the event type's enum ordinal as one byte, so reordering that enum changes the encoding.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.ControlEvent;

public class ControlEventCodec extends Codec<ControlEvent> {
    @Override
    protected void writeBody(PrimitivesWriter writer, ControlEvent value, int version) {
        writer.WriteByte((byte)value.getEventType().ordinal());
    }
}
