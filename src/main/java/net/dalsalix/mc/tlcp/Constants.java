package net.dalsalix.mc.tlcp;

import java.nio.charset.StandardCharsets;

/** Constants of the TLCP protocol. */
public class Constants {

    /** The external type name of the NDEF record that carries a TLCP message. */
    public static final byte[] TK_NDEF_RECORD_TYPE = "net.dalsalix.mc:tlcp".getBytes(StandardCharsets.US_ASCII);
}
