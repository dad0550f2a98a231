package net.dalsalix.mc.ble;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertArrayEquals;

import android.os.Handler;
import android.os.Looper;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.io.ByteArrayOutputStream;

import net.dalsalix.mc.utils.ObserverSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TkBleTransportTest {

    /**
     * The lock's side of the framing, 20-byte frames: answers a hello, collects data frames, and once a
     * frame asks for confirmation answers with the collected bytes reversed in its own data frame.
     */
    static class Peer implements AsyncIoConnection {
        final ObserverSubject<byte[]> received = new ObserverSubject<>();
        final ByteArrayOutputStream collected = new ByteArrayOutputStream();
        int lastFrameFromApp;

        public Promise<Void> closeAsync() { return Async.first(); }
        public Promise<Void> connectAsync(CancellationToken token) { return Async.first(); }
        public int getMaxFrameSize() { return 20; }
        public Observable<Void> getOnConnectionLost() { return new ObserverSubject<Void>().getObservable(); }
        public Observable<byte[]> getOnDataReceived() { return received.getObservable(); }

        public Promise<Void> transmitAsync(byte[] frame, CancellationToken token) {
            int n = frame.length;
            if ((frame[n - 1] & 0xff) == 0xff) {
                answer(new byte[] {1, 2, 20, 0, 16, 0, (byte) 0xff});
            } else if ((frame[n - 2] & 0x7f) != 0x7f) {
                lastFrameFromApp = frame[n - 2] & 0x7f;
                collected.write(frame, 0, n - 2);
                if ((frame[n - 2] & 0x80) != 0) {
                    byte[] data = collected.toByteArray();
                    byte[] reply = new byte[data.length + 2];
                    for (int i = 0; i < data.length; i++) reply[i] = data[data.length - 1 - i];
                    reply[data.length] = 1;
                    reply[data.length + 1] = (byte) lastFrameFromApp;
                    answer(reply);
                }
            }
            return Async.first();
        }

        void answer(byte[] frame) {
            new Handler(Looper.getMainLooper()).post(() -> received.invoke(frame));
        }
    }

    /** A message longer than one frame goes out in 18-byte chunks and the peer's answer comes back. */
    @Test
    public void transceiveSplitsIntoFramesAndReceivesTheAnswer() {
        Peer peer = new Peer();
        TkBleTransport transport = new TkBleTransport(peer, 16);
        await(transport.connectAsync(CancellationTokens.None));
        byte[] message = new byte[40];
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        byte[] answer = (byte[]) await(transport.transceiveAsync(message, CancellationTokens.None));
        assertArrayEquals(message, peer.collected.toByteArray());
        byte[] reversed = new byte[40];
        for (int i = 0; i < 40; i++) reversed[i] = message[39 - i];
        assertArrayEquals(reversed, answer);
    }
}
