/*
 * Collects the ISO 7816-4 instruction codes and status words that the card-emulation code uses, so
 * that responses can be returned by name. Instruction bytes stay plain ints so they can be
 * compared with parsed APDU fields. Each status word is built once as a two-byte array through
 * Utils.toUInt16Bytes and can be returned directly as a complete response.
 */
package net.dalsalix.nfc.ce;

import net.dalsalix.nfc.Utils;

public class ISO7816Constants {
  /**
   * Instruction codes are compared with APDU.getIns() results, which is why they are ints rather
   * than bytes; SELECT FILE is the only one that SelectableTag checks.
   */
  public static final int INS_READ_BINARY = 0xB0;
  public static final int INS_UPDATE_BINARY = 0xD6;
  public static final int INS_ISO_GETDATA = 0xCA;
  public static final int INS_SELECT_FILE = 0xA4;

  // 0x9000
  public static final byte[] SW_NO_ERROR = Utils.toUInt16Bytes(0x9000);

  /**
   * Status words ending in 00 carry a length in their low byte (61xx for bytes remaining, 6Cxx for
   * the correct Le), and these constants hold that byte as zero.
   */
  public static final byte[] SW_BYTES_REMAINING_00 = Utils.toUInt16Bytes(0x6100);

  public static final byte[] SW_WRONG_LENGTH = Utils.toUInt16Bytes(0x6700);
  public static final byte[] SW_SECURITY_STATUS_NOT_SATISFIED = Utils.toUInt16Bytes(0x6982);
  public static final byte[] SW_FILE_INVALID = Utils.toUInt16Bytes(0x6983);
  public static final byte[] SW_DATA_INVALID = Utils.toUInt16Bytes(0x6984);
  public static final byte[] SW_CONDITIONS_NOT_SATISFIED = Utils.toUInt16Bytes(0x6985);
  public static final byte[] SW_COMMAND_NOT_ALLOWED = Utils.toUInt16Bytes(0x6986);
  public static final byte[] SW_APPLET_SELECT_FAILED = Utils.toUInt16Bytes(0x6999);
  public static final byte[] SW_WRONG_DATA = Utils.toUInt16Bytes(0x6A80);
  public static final byte[] SW_FUNC_NOT_SUPPORTED = Utils.toUInt16Bytes(0x6A81);
  public static final byte[] SW_FILE_NOT_FOUND = Utils.toUInt16Bytes(0x6A82);
  public static final byte[] SW_RECORD_NOT_FOUND = Utils.toUInt16Bytes(0x6A83);
  public static final byte[] SW_INCORRECT_P1P2 = Utils.toUInt16Bytes(0x6A86);
  public static final byte[] SW_WRONG_P1P2 = Utils.toUInt16Bytes(0x6B00);

  public static final byte[] SW_CORRECT_LENGTH_00 = Utils.toUInt16Bytes(0x6C00);
  public static final byte[] SW_INS_NOT_SUPPORTED = Utils.toUInt16Bytes(0x6D00);
  public static final byte[] SW_CLA_NOT_SUPPORTED = Utils.toUInt16Bytes(0x6E00);
  public static final byte[] SW_UNKNOWN = Utils.toUInt16Bytes(0x6F00);
  public static final byte[] SW_FILE_FULL = Utils.toUInt16Bytes(0x6A84);

  public static final byte[] SW_LOGICAL_CHANNEL_NOT_SUPPORTED = Utils.toUInt16Bytes(0x6881);
  public static final byte[] SW_SECURE_MESSAGING_NOT_SUPPORTED = Utils.toUInt16Bytes(0x6882);
  public static final byte[] SW_WARNING_STATE_UNCHANGED = Utils.toUInt16Bytes(0x6200);
  public static final byte[] SW_LAST_COMMAND_EXPECTED = Utils.toUInt16Bytes(0x6883);
  public static final byte[] SW_COMMAND_CHAINING_NOT_SUPPORTED = Utils.toUInt16Bytes(0x6884);
}
