package net.dalsalix.mc.manager;

import static ai.unloc.unloc.testing.LegacyLock.message;
import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static net.dalsalix.crypt.CmacTest.hex;
import static net.dalsalix.mc.tlcp.TlcpCodecTest.publicState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.nfc.DataConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandExecutionFacadeImplTest {

    /** The lock answers a GetPublicState command with its state. */
    static class Lock implements DataConnection {
        final List<byte[]> received = new ArrayList<>();
        public void close() {}
        public void connect() {}
        public byte[] transceive(byte[] data) throws java.io.IOException {
            received.add(data);
            byte[] state = publicState(0);
            byte[] response = net.dalsalix.nfc.Utils.concatBytes(hex("010205010000"), state);
            response[4] = (byte) state.length;
            try {
                return message(new TapkeyRecord(RecordType.Response, response));
            } catch (net.dalsalix.mc.tlcp.ProtocolException e) {
                throw new java.io.IOException(e);
            }
        }
    }

    /** The public state is queried with an unsigned GetPublicState command and paired with the server time. */
    @Test
    public void queryPublicStateSendsTheCommandAndReturnsTheLocksState() throws Exception {
        ServerClock clock = new ServerClock();
        Lock lock = new Lock();
        TlcpConnection connection = new TlcpConnection(clock, ConnectionUtils.asTlcpMessageConnection(
                ConnectionUtils.asAsyncDataConnection(lock), 100), TransportChannel.NFC_RW);
        connection.processHelloMessage(message(new TapkeyRecord(RecordType.SessionNonce, hex("01010055")),
                new TapkeyRecord(RecordType.PublicState, publicState(0))));
        CommandExecutionFacadeImpl facade = new CommandExecutionFacadeImpl(null, null, null,
                new CommandProtocolManagerImpl(clock, null, null, null), null, null, null, clock, null);

        PublicStateInfo info = (PublicStateInfo) await(facade.queryPublicStateAsync(connection, CancellationTokens.None));
        assertArrayEquals(hex("0102"), info.getPublicState().getId());
        // One message with one Command record: codec version 1, no flags, command type 8 (GetPublicState).
        assertArrayEquals(message(new TapkeyRecord(RecordType.Command, hex("010008"))), lock.received.get(0));
        assertEquals(1, lock.received.size());
    }
}
