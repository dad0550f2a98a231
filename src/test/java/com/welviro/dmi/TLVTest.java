package com.welviro.dmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TLVTest {
    @Test
    public void parsesSiblingsNestedEntriesAndLittleEndianValues() {
        // tag 1 = 0x0102 (LE), tag 2 nests {tag 5 = "ab"}, tag 3 is empty
        TLV tlv = new TLV(new byte[]{1, 2, 0x02, 0x01, 2, 4, 5, 2, 'a', 'b', 3, 0});
        assertEquals(0x0102, tlv.findChildByTag(1).valueAsInt());
        assertEquals("ab", tlv.findChildByTag(2).parseNested().findChildByTag(5).valueAsString());
        assertEquals(0, tlv.findChildByTag(3).length);
        assertNull(tlv.findChildByTag(4));
        List<Integer> tags = new ArrayList<>();
        for (TLV t : tlv) tags.add(t.tag);
        assertEquals(List.of(1, 2, 3), tags);
        assertEquals(0, new TLV(new byte[0]).length);
    }

    @Test
    public void builtEntriesReadBack() {
        TLV built = new TLV(7, new TLV(1, -300), new TLV(2, new byte[]{9}));
        byte[] bytes = TLV.concatenate(List.of(built, new TLV(8, new TLV[0])));
        assertArrayEquals(new byte[]{7, 9, 1, 4, (byte) 0xD4, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, 2, 1, 9, 8, 0}, bytes);
        TLV parsed = new TLV(bytes);
        assertEquals(-300, parsed.parseNested().findChildByTag(1).valueAsInt());
        assertEquals(8, parsed.findChildByTag(8).tag);
    }
}
