package net.dalsalix.nfc;

/** Class containing proprietary APDU-related constants.
  */
public class TapkeyApduContstants {

    /** Constants. */

    // CLA for Tapkey proprietary apdus.
    public static final byte CLA = (byte) 0x74;

    // INS for wtx interrupt in initiator.
    public static final byte WTX_INS = (byte) 0x99;

    // P1 values for wtx interrupt in initiator.
    public static final byte WTX_Possible_P1 = (byte) 0x01;
    public static final byte WTX_Continue_P1 = (byte) 0x02;

    // RESPONSE for wtx interrupt of initiator.
    public static final byte[] WTX_RequestWtxResponse = Utils.toUInt16Bytes(0x7499);

    // INS of "reverse connection request"
    public static final byte ReverseConnection_INS = (byte) 0x72;

    // RESPONSE of unreversing a connection.
    public static final byte[]Response_UnreverseConnection = Utils.toUInt16Bytes(0x74d1);

    // INS for forced disconnection.
    public static final byte ForceDisconnection_INS = (byte) 0xd0;
}
