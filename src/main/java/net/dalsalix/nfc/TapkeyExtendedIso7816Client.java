package net.dalsalix.nfc;

import java.io.IOException;
import java.util.Arrays;

/** An Iso1443-4-Client which supports the Waiting-Time-Extension of Tapkey.
  */
public class TapkeyExtendedIso7816Client extends Iso7816Client {

    /** APDUs for communicating with Waiting-Time-Extension. */
    private static final byte[] WTX_RESPONSE_APDU = new byte[] {};

    private static final byte[] WTX_POSSIBLE_APDU = new byte[] {};

    /** Constructor. */
    public TapkeyExtendedIso7816Client(IsoDepConnection tag, boolean supportWtx) {
        super(tag);
        this.customWtx = supportWtx;
    }

    /** Overwrite transceive to enable support for Wtx.
      */
    @Override
    protected byte[] transceive(byte[] data) throws IOException
    {
        byte[] rsp;

        rsp = super.transceive(data);

        if (customWtxEnabled) {
            while (Arrays.equals(rsp, TapkeyApduContstants.WTX_RequestWtxResponse)) {
                rsp = super.transceive(WTX_RESPONSE_APDU);
            }
        }

        return rsp;
    }

    /** Info: true if Tapkey-WTX support is enabled.
      */
    public Boolean customWtxEnabled = null;

    // True if Tapkey-WTX support is requested on connect.
    public final boolean customWtx;

    @Override
    public void connect() throws IOException {

        super.connect();

        try {

            if (customWtx) {
                byte[] r;
                r = super.transceive(WTX_POSSIBLE_APDU);
                customWtxEnabled = r[0] == (byte) 0x90 && r[1] == 0;
            } else {
                customWtxEnabled = false;
            }

        } catch (IOException ex) {
            super.close();
            throw ex;
        } catch (RuntimeException ex) {
            super.close();
            throw ex;
        }
    }
}
