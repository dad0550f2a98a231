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


import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.TlcpConnectionTest;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.ConnectionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandExecutionFacadeImplTest {

    /** The public state is queried with an unsigned GetPublicState command and paired with the server time. */
    @Test
    public void queryPublicStateSendsTheCommandAndReturnsTheLocksState() throws Exception {
        ServerClock clock = new ServerClock();
        TlcpConnectionTest.Lock lock = new TlcpConnectionTest.Lock();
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
