package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/** A connection that sends and receives whole frames asynchronously. */
public interface AsyncDataConnection {

    Promise<Void> closeAsync();

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<byte[]> receiveAsync(CancellationToken cancellationToken);

    Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken);
}
