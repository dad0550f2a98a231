package net.dalsalix.mc.tlcp;

import static ai.unloc.unloc.testing.LegacyLock.message;
import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static net.dalsalix.crypt.CmacTest.hex;
import static net.dalsalix.mc.tlcp.TlcpCodecTest.publicState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.nfc.DataConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlcpConnectionTest {

    /** Answers every frame with a GetPublicState response carrying a state without push records. */
    public static class Lock implements DataConnection {
        public final List<byte[]> received = new ArrayList<>();
        public void close() {}
        public void connect() {}
        public byte[] transceive(byte[] data) throws java.io.IOException {
            received.add(data);
            byte[] response = net.dalsalix.nfc.Utils.concatBytes(hex("010205010000"), publicState(0));
            response[4] = (byte) (publicState(0).length & 0xff);
            try {
                return message(new TapkeyRecord(RecordType.Response, response));
            } catch (ProtocolException e) {
                throw new java.io.IOException(e);
            }
        }
    }

    /** A hello opens the session; a command's response with a new public state updates it. */
    @Test
    public void exchangeUpdatesTheSession() throws Exception {
        Lock lock = new Lock();
        AsyncDataConnection async = ConnectionUtils.asAsyncDataConnection(lock);
        TlcpConnection connection = new TlcpConnection(new ServerClock(),
                ConnectionUtils.asTlcpMessageConnection(async, 100), TransportChannel.NFC_RW);
        connection.processHelloMessage(message(new TapkeyRecord(RecordType.SessionNonce, hex("01010055")),
                new TapkeyRecord(RecordType.PublicState, publicState(3))));
        assertTrue(connection.getSession().isHasMoreCompletedPushRecords());
        assertEquals(95, connection.getMaxSize());

        @SuppressWarnings("unchecked")
        List<Entity> entities = (List<Entity>) await(connection.transceiveAsync(
                Arrays.asList(new TapkeyRecord(RecordType.Command, hex("0100"))), null, CancellationTokens.None));
        assertEquals(1, ((Response) entities.get(0)).getResponseCode());
        assertFalse(connection.getSession().isHasMoreCompletedPushRecords());
        assertEquals(1, lock.received.size());

        Object error = await(async.receiveAsync(CancellationTokens.None));
        assertEquals("no response pending", ((Exception) error).getMessage());
    }
}
