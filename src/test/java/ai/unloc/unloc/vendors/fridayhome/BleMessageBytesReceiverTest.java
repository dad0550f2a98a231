package ai.unloc.unloc.vendors.fridayhome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The uno frame rule the fridayhome exchange rests on: byte 0 is the data length, read unsigned. */
public class BleMessageBytesReceiverTest {
    @Test
    public void unoFrameWithADataLengthOver127IsCompleteNotInvalid() {
        BleMessageBytesReceiver receiver = new BleMessageBytesReceiver(true, false, false);
        byte[] frame = new byte[200 + 4];
        frame[0] = (byte) 200;
        receiver.pushReceivedMessageBytes(frame);
        assertTrue(receiver.hasValidMessageBytes());
        assertFalse(receiver.hasInvalidMessageBytes());
    }
}
