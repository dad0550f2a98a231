/*
 * Reassembles BLE notification chunks into one reply message, using a 500-byte buffer. Callers
 * push each chunk and then ask hasValidMessageBytes whether a whole message has arrived, popping
 * it if so. They ask hasInvalidMessageBytes whether more bytes arrived than the message declared.
 * Which framing rule applies depends on the uno/duo flags.
 */
package ai.unloc.unloc.vendors.fridayhome;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class BleMessageBytesReceiver {
    private static final String TAG = "FridayhomeUsdkByteRecv";

    private final boolean isUno;
    private final boolean isDuo;
    private final boolean dataVerbose;
    /**
     * The buffer's position counts the bytes received so far; clear() and popReceivedMessageBytes
     * reset it to zero.
     */
    private ByteBuffer bleReceivedMessageBytes;

    public BleMessageBytesReceiver(boolean isUno, boolean isDuo, boolean dataVerbose) {
        this.bleReceivedMessageBytes = ByteBuffer.allocate(500);
        this.isUno = isUno;
        this.isDuo = isDuo;
        this.dataVerbose = dataVerbose;
    }

    public void clear() {
        ((Buffer) this.bleReceivedMessageBytes).clear();
    }

    public boolean hasInvalidMessageBytes() {
        if (this.isUno) {
            if (this.bleReceivedMessageBytes.position() >= 4) {
                // In uno mode, byte 0 is an unsigned payload length and a full message is that
                // length plus 4 bytes. For example, 0x10 completes at 20 bytes and 0xC8 at 204
                // bytes; anything beyond that count is invalid.
                int dataLength = this.bleReceivedMessageBytes.get(0) & 0xFF;
                return this.bleReceivedMessageBytes.position() > (dataLength + 4);
            } else {
                return false;
            }
        } else if (isDuo) {
            return false;
        }

        return true;
    }

    public boolean hasValidMessageBytes() {
        if (this.isUno) {
            if (this.bleReceivedMessageBytes.position() >= 4) {
                int dataLength = this.bleReceivedMessageBytes.get(0) & 0xFF;
                return this.bleReceivedMessageBytes.position() == (dataLength + 4);
            }
            return false;
        } else if (isDuo) {
            // Duo mode has no length header, so the first non-empty push counts as a complete
            // message and hasInvalidMessageBytes never reports an overflow.
            return this.bleReceivedMessageBytes.position() > 0;
        }

        return false;
    }

    public byte[] popReceivedMessageBytes() {
        // Copies only bytes 0 to position-1 of the backing array, then resets, so the next message
        // starts at offset 0.
        byte[] bleRespData = new byte[this.bleReceivedMessageBytes.position()];
        byte[] receivedData = this.bleReceivedMessageBytes.array();
        for (int i = 0; i < this.bleReceivedMessageBytes.position(); i++) {
            bleRespData[i] = receivedData[i];
        }
        ((Buffer) this.bleReceivedMessageBytes).clear();
        return bleRespData;
    }

    public void pushReceivedMessageBytes(byte[] receivedData) {
        // A chunk that would take the total to 500 bytes or more is dropped whole, and the buffer
        // stays unchanged.
        if (this.bleReceivedMessageBytes.position() + receivedData.length < 500) {
            this.bleReceivedMessageBytes.put(receivedData);
            if (dataVerbose) {
                String logMessage = "BLE->APP received " + receivedData.length + " bytes, total of " + this.bleReceivedMessageBytes.position() + " bytes";
                if (!this.hasValidMessageBytes()) {
                    this.hasInvalidMessageBytes();
                }
            }

        }
    }
}
