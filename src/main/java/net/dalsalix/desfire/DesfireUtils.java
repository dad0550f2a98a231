package net.dalsalix.desfire;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.IsoDepConnection;

public class DesfireUtils {

    /**
     * Probe sent once on connect. Only the length of its response is examined.
     */
    private static final byte[] DUMMY_ISO_FRAME = new byte[]{0x00, (byte) 0xb0, 0x00, 0x00, 0x01};

    /**
     * Applies settings suitable for communication with Desfire cards on the given connection.
     *
     * @param conn the IsoDepConnection to configure
     */
    public static void configureDesfireSettings(IsoDepConnection conn) {
        conn.setTimeout(500);
    }

    /**
     * Wraps the provided {@link IsoDepConnection} in a decorator which transparently converts Desfire
     * commands into ISO 7816 frames.
     *
     * @param conn the connection to wrap
     * @return a wrapped {@link IsoDepConnection}
     */
    public static IsoDepConnection translateDesfireToIso(final IsoDepConnection conn) {
        // Decorator that passes close, timeout and describe straight to the inner connection.
        return new IsoDepConnection() {

            /*
             * We do not know whether the target supports the native desfire
             * commands or the ISO frames wrapping them. On connect, a dummy
             * frame is sent; a response of at least two bytes indicates
             * ISO frame support. Stays null if detection failed.
             */
            private Boolean targetInIsoMode;

            // Converts an ISO-wrapped command into native form: CLA must be 0x90, and the result
            // is INS followed by the data field. Parse failures surface as IOException.
            private byte[] unwrapIsoApdu(byte[] frame) throws IOException {
                APDU apdu;

                try {
                    apdu = APDU.parse(frame);
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }

                if (apdu.getCla() != 0x90) {
                    throw new IOException();
                }

                return Utils.concatBytes(new byte[]{(byte) apdu.getIns()}, apdu.getData());
            }

            // A native response has its status byte first. ISO form moves the data to the front
            // and appends 0x91 and that status. Example: {0x00, 0xAA, 0xBB} becomes {0xAA, 0xBB,
            // 0x91, 0x00}. An empty response is rejected.
            private byte[] wrapResponse(byte[] response) throws IOException {
                if (response.length < 1) {
                    throw new IOException();
                }

                return Utils.concatBytes(Arrays.copyOfRange(response, 1, response.length), new byte[]{
                        (byte) 0x91,
                        response[0]});
            }

            @Override
            public void close() throws IOException {
                conn.close();
            }

            @Override
            public void connect() throws IOException {
                // connect on the inner connection.
                conn.connect();

                // Check frame support. Ignore errors.
                try {
                    // A reply of under two bytes selects native mode. If the probe throws, connect
                    // still succeeds, but targetInIsoMode stays null and every transceive then
                    // fails.
                    byte[] response = conn.transceive(DesfireUtils.DUMMY_ISO_FRAME);
                    targetInIsoMode = response.length >= 2;
                } catch (IOException ex) {
                    // ignore.
                }
            }

            @Override
            public String describe() {
                return "translateDesfireToIso->" + conn.describe();
            }

            @Override
            public int getTimeout() {
                return conn.getTimeout();
            }

            @Override
            public void setTimeout(int timeout) {
                conn.setTimeout(timeout);
            }

            @Override
            public byte[] transceive(byte[] command) throws IOException {
                // Fails until connect has completed its probe successfully.
                if (targetInIsoMode == null) {
                    throw new IOException();
                }

                byte[] actualCommand = command;

                // Callers always pass ISO-wrapped commands. These are unwrapped only when the
                // target speaks native commands.
                if (!targetInIsoMode) {
                    actualCommand = unwrapIsoApdu(command);
                }

                byte[] response = conn.transceive(actualCommand);

                if (!targetInIsoMode) {
                    response = wrapResponse(response);
                }

                return response;
            }
        };
    }

}
