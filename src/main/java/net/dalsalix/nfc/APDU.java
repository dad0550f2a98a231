/*
 * Parses a raw ISO 7816-4 command APDU into its header bytes, command data and expected response
 * length, and keeps them in final fields. The static parse method picks one of the four command
 * cases, in short or extended form, from the array's total length and the byte after the header,
 * then passes the fields to the constructor; the getters only return them. Malformed input is
 * reported as IllegalArgumentException.
 */
package net.dalsalix.nfc;

import java.util.Arrays;

public class APDU {

    private final int cla;
    private final int ins;
    private final int p1;
    private final int p2;
    /**
     * lc is 0 and data is null when the command has no data field.
     */
    private final int lc;
    private final byte[] data;
    /**
     * le is 0 when no response length was encoded; an encoded zero means 256 in short form or
     * 65536 in extended form.
     */
    private final int le;

    public APDU(int cla, int ins, int p1, int p2, int lc, byte[] data, int le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.lc = lc;
        this.data = data;
        this.le = le;
    }

    public static APDU parse(byte[] apdu) {

        // APDU_LELc1 is where the extended two-byte length starts and APDU_LELc2 is where extended
        // data starts, because an extended length is a 0x00 marker at offset 4 followed by two
        // bytes.
        final int APDU_CLA = 0, APDU_INS = 1, APDU_P1 = 2, APDU_P2 = 3, APDU_LC = 4, APDU_DATA = 5, APDU_LELc1 = 5, APDU_LELc2 = 7;

        if (apdu.length < 4) {
            throw new IllegalArgumentException("APDU too short.");
        }

        int cla = apdu[APDU_CLA] & 0xff;
        int ins = apdu[APDU_INS] & 0xff;
        int p1 = apdu[APDU_P1] & 0xff;
        int p2 = apdu[APDU_P2] & 0xff;

        // case 1: header only
        if (apdu.length == 4) {
            return new APDU(cla, ins, p1, p2, 0, null, 0);
        }

        // Case 2: header + Le (short)
        if (apdu.length == 5) {
            int le = apdu[APDU_LC] & 0xff;
            if (le == 0) {
                le = 256;
            }
            return new APDU(cla, ins, p1, p2, 0, null, le);
        }

        // A nonzero byte at offset 4 is a one-byte Lc, and zero marks extended encoding; arrays of
        // length 4 or 5 already returned, so this byte always exists.
        boolean isShortLc = apdu[APDU_LC] != 0;

        //
        // SHORT APDU
        //
        if (isShortLc) {
            int lc = apdu[APDU_LC] & 0xff;
            // Example: 00 D6 00 00 03 AA BB declares 3 data bytes but only 2 remain, so it is
            // rejected.
            if (lc > apdu.length - APDU_DATA) {
                // No space for the data
                throw new IllegalArgumentException("APDU has invalid format.");
            }

            byte[] data = Arrays.copyOfRange(apdu, APDU_DATA, APDU_DATA + lc);

            // Case 3: header + lc + data
            if (apdu.length == APDU_DATA + lc) {
                return new APDU(cla, ins, p1, p2, lc, data, 0);
            }
            // Case 4: header + lc + data + le (short)
            else if (apdu.length == APDU_DATA + lc + 1) {
                int le = apdu[APDU_DATA + lc] & 0xff;
                if (le == 0) {
                    le = 256;
                }
                return new APDU(cla, ins, p1, p2, lc, data, le);
            } else {
                throw new IllegalArgumentException("APDU has invalid format.");
            }
        }
        //
        // EXTENDED APDU
        //
        else {
            // Only a 6-byte array can fail here, since shorter ones returned above.
            if (apdu.length < APDU_LELc2) {
                // Even if the APDU is allowed to have no Lc, there should be
                // enough space for Le.
                throw new IllegalArgumentException("APDU has invalid format.");
            }

            // The *Lc* is encoded from byte 5 to 6.
            int lc = ((apdu[APDU_LELc1] & 0xff) << 8) | (apdu[APDU_LELc1 + 1] & 0xff);

            // Case 2: header + Le (extended)
            if (apdu.length == APDU_LELc2) {
                // With exactly seven bytes the two bytes after the marker are Le, not Lc, so the
                // value just read is reused.
                int le = lc;
                if (le == 0) {
                    le = 65536;
                }
                return new APDU(cla, ins, p1, p2, 0, null, le);
            }

            // Example: 00 A4 04 00 00 00 02 AA BB gives lc 2 and length 9 = 7 + 2, so case 3. An
            // lc of 0 followed by more bytes is rejected.
            if (lc == 0 || lc > apdu.length - APDU_LELc2) {
                // The declared data size is invalid.
                throw new IllegalArgumentException("APDU has invalid format.");
            }

            byte[] data = Arrays.copyOfRange(apdu, APDU_LELc2, APDU_LELc2 + lc);

            // Case 3: header + lc + data
            if (apdu.length == APDU_LELc2 + lc) {
                return new APDU(cla, ins, p1, p2, lc, data, 0);
            }

            // Case 4: header + lc + data + le (extended)
            else if (apdu.length == APDU_LELc2 + lc + 2) {
                // Extended Le is two big-endian bytes right after the data, with no marker.
                int le = ((apdu[APDU_LELc2 + lc] & 0xff) << 8) | (apdu[APDU_LELc2 + lc + 1] & 0xff);

                if (le == 0) {
                    le = 65536;
                }
                return new APDU(cla, ins, p1, p2, lc, data, le);
            } else {
                throw new IllegalArgumentException("APDU has invalid format.");
            }
        }
    }

    public int getCla() {
        return cla;
    }

    public byte[] getData() {
        return data;
    }

    public int getIns() {
        return ins;
    }

    public int getLc() {
        return lc;
    }

    public int getLe() {
        return le;
    }

    public int getP1() {
        return p1;
    }

    public int getP2() {
        return p2;
    }

}
