package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Lets the server talk to a lock or card: the data frames the server sends over a web socket go
 * to the data connection and its answers go back. Resolves with the result the server sends last.
 */
public interface DataConnectionRelay {

    Promise<String> relayAsync(HttpRequestInterceptor interceptor, AsyncDataConnection connection, String url,
                               Integer connectTimeoutMs, Action1<Float, RuntimeException> onProgress,
                               CancellationToken token);

    /** As relayAsync, over an NFC tag that may go away and come back (handed in by the relay's TagConsumer). */
    NfcRelay<String> relayRecoverableAsync(HttpRequestInterceptor interceptor, byte[] uid, String url,
                                           Action1<Float, RuntimeException> onProgress, CancellationToken token);
}
