package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.util.BitConverter;

/**
 * Whole messages over a transport that may cut them into pieces: each message goes out behind its
 * length (2 bytes, little-endian), so an empty message is sent too, and a receive gathers pieces
 * until one whole message is there; what comes after it waits for the next receive.
 */
public class TkBtStream implements AsyncDataConnection {

    private final AsyncDataConnection transport;
    private byte[] received = new byte[0];

    public TkBtStream(AsyncDataConnection transport) {
        this.transport = transport;
    }

    @Override
    public Promise<Void> closeAsync() {
        return transport.closeAsync();
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {
        received = new byte[0];
        return transport.connectAsync(cancellationToken);
    }

    @Override
    public Promise<Void> transmitAsync(byte[] message, CancellationToken cancellationToken) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(BitConverter.GetUInt16Bytes(message.length));
        out.writeBytes(message);
        return transport.transmitAsync(out.toByteArray(), cancellationToken);
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
        if (received.length >= 2) {
            int length = BitConverter.ToUInt16(Arrays.copyOf(received, 2));
            if (received.length >= 2 + length) {
                byte[] message = Arrays.copyOfRange(received, 2, 2 + length);
                received = Arrays.copyOfRange(received, 2 + length, received.length);
                return Async.PromiseFromResult(message);
            }
        }
        return transport.receiveAsync(cancellationToken).continueAsyncOnUi(piece -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(received);
            out.writeBytes(piece);
            received = out.toByteArray();
            return receiveAsync(cancellationToken);
        });
    }
}
