/*
 * Integer codes for two tag technologies, ISO-DEP and NDEF.
 */
package net.dalsalix.nfc;

public interface TkTagTechnology {
    public static final int ISO_DEP = 3;
    public static final int NDEF = 6;
}
