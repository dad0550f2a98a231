package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/** A connection that sends frames of at most getMaxFrameSize bytes and reports received ones. */
public interface AsyncIoConnection {

    Promise<Void> closeAsync();

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    int getMaxFrameSize();

    Observable<Void> getOnConnectionLost();

    Observable<byte[]> getOnDataReceived();

    Promise<Void> transmitAsync(byte[] frame, CancellationToken cancellationToken);
}
