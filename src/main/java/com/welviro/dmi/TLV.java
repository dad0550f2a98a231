/*
 * Represents one tag-length-value record plus any records that follow it in the same byte array;
 * the byte-level parsing and encoding come from TLVUtils. Iterating a TLV or calling
 * findChildByTag first builds, once, a list holding this record followed by each record parsed
 * from the remaining trailing bytes. parseNested reads a record's value as a new record sequence,
 * so nested structures are walked one level at a time. Outgoing records are made with the
 * tag-and-value constructors and joined into one array with concatenate.
 */
package com.welviro.dmi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class TLV extends TLVUtils implements Iterable<TLV> {
    /**
     * Null until initTLVList runs. It then holds this record first and afterwards the records that
     * follow it in the array, not the records nested in its value.
     */
    List<TLV> children;

    /**
     * Sizes the result from each record's encoded length, then copies the encodings in list order;
     * an empty list gives an empty array.
     */
    static byte[] concatenate(List<TLV> tlvlist) {
        int arraysize = 0;
        for (TLV tlv : tlvlist) {
            arraysize += tlv.asBytes().length;
        }

        byte[] tlvBytes = new byte[arraysize];
        int idx = 0;
        for (TLV tlv : tlvlist) {
            System.arraycopy(
                    tlv.asBytes(),
                    0,
                    tlvBytes,
                    idx,
                    tlv.asBytes().length);

            idx += tlv.asBytes().length;
        }

        return tlvBytes;
    }

    private void initTLVList() {
        if (children == null) {
            children = new ArrayList<TLV>();
            children.add(this);

            TLVUtils nextTLV = this;

            // Each new TLV is parsed from the previous record's trailing bytes, and the walk stops
            // at the first record that leaves none.
            while (nextTLV.trailingBytes().length > 0) {
                TLV tlv = new TLV(nextTLV.trailingBytes());
                children.add(tlv);
                nextTLV = tlv;
            }
        }
    }

    TLV(byte[] tlvbytes) {
        super(tlvbytes);
    }

    /**
     * Finds the first child tlv in the list that is of the tag specified. If no matching tag is
     * found, null is returned.
     */
    TLV findChildByTag(int tag) {
        // Searches this record as well as the ones after it, and the first matching tag wins, so a
        // later duplicate is never returned.
        initTLVList();

        for (TLV tlv : children) {
            if (tlv.tag == tag) {
                return tlv;
            }
        }

        return null;
    }

    /**
     * Builds debug text for an output-setting record from child tags 1 and 2 of its nested value.
     * If either tag is absent the child is null, and the method throws a NullPointerException.
     */
    String describeSettings() {
        String description = toDebugString() + "\n";

        TLV child = parseNested().findChildByTag(1); //Pulse Delay
        description += "   <<TLV" + "        " + Integer.toHexString(child.tag) + " Tag (Pulse Delay) " + "\n";
        description += "                  " + Integer.toHexString(child.length) + "(length) " + "\n";
        description += "                    " + DanaUtils.bytesToHex(child.valueBytes()) + " (Value= " + child.valueAsInt() + ") " + "\n";


        child = parseNested().findChildByTag(2); //Pulse Time
        description += "                " + Integer.toHexString(child.tag) + " Tag (Pulse Time) " + "\n";
        description += "                  " + Integer.toHexString(child.length) + "(length) " + "\n";
        description += "                    " + DanaUtils.bytesToHex(child.valueBytes()) + " (Value= " + child.valueAsInt() + ") " + "\n";

        return description;

    }

    /* -------------------------------------------------------------------------------------------
     * Data access methods
     * ------------------------------------------------------------------------------------------- */

    byte[] valueBytes() {
        return values;
    }

    int valueAsInt() {
        // Values of up to four bytes are read little-endian: {0x10, 0x27} gives 0x2710 = 10000,
        // and an empty value gives 0. A four-byte value with its top bit set comes out negative.
        if (values.length > 4) {
            throw new RuntimeException("This TLV is to big to be a number, number of bytes: " +
                    values.length);
        }

        int value = 0;
        for (int i = 0; i < values.length; i++) {
            value |= ((0xFF & values[i]) << (8 * i));
        }

        return value;
    }

    String valueAsString() {
        byte[] bytesToParse;

        // Only one trailing zero byte is removed, and the bytes are decoded with the platform
        // default charset.
        if (values.length > 0 && values[values.length - 1] == 0) {
            // remove trailing zero
            bytesToParse = Arrays.copyOf(values, values.length - 1);
        } else {
            // no trailing zero so parse entire thing
            bytesToParse = Arrays.copyOf(values, values.length);
        }

        return new String(bytesToParse);
    }

    TLV parseNested() {
        // Reads this record's value bytes as a fresh record sequence, whose first record is the
        // first nested child.
        return new TLV(values);
    }

    /* -------------------------------------------------------------------------------------------
     * Implement Iterator for TLV
     * ------------------------------------------------------------------------------------------- */

    @Override
    public Iterator<TLV> iterator() {
        // The iteration covers the list built by initTLVList, so it starts with this record
        // itself.
        initTLVList();
        return children.iterator();
    }

    /* -------------------------------------------------------------------------------------------
     * Constructors for creating from scratch
     * ------------------------------------------------------------------------------------------- */

    /**
     * Constructor for outgoing TLVs. Primitive value.
     */
    TLV(int tag, byte[] values) {
        super(tag, values);
    }

    /**
     * Constructor for outgoing TLVs. Primitive value.
     */
    TLV(int tag, int primitiveValue) {
        // The int is encoded through the inherited intToBytes before the record is built.
        super(tag, intToBytes(primitiveValue));
    }

    /**
     * Constructor for creating an outgoing TLV. NestedValue.
     */
    TLV(int tag, TLV... children) {
        // The given TLVs are the nested records that form the value, as
        // UniversalOutputSetting.toTlv uses them for pulse delay and pulse time.
        super(tag, children);
    }
}
