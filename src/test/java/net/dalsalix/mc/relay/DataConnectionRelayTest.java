package net.dalsalix.mc.relay;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataConnectionRelayTest {

    /** Plays the server's side of the socket: a frame on connect and after each answer, then its close. */
    static class Server implements WebSocketFactory {
        final List<String> frames;
        final int closeCode;
        final String closeReason;
        final List<String> answers = new ArrayList<>();
        HttpRequest request;
        WebSocket.Listener listener;

        Server(int closeCode, String closeReason, String... frames) {
            this.frames = new ArrayList<>(Arrays.asList(frames));
            this.closeCode = closeCode;
            this.closeReason = closeReason;
        }

        void next() {
            if (!frames.isEmpty()) listener.onMessage(frames.remove(0));
            if (frames.isEmpty()) listener.onDisconnect(closeCode, closeReason);
        }

        @Override
        public WebSocket create(HttpRequest request, WebSocket.Listener listener, Integer timeout) {
            this.request = request;
            this.listener = listener;
            return new WebSocket() {
                public void connect() { listener.onConnect(); next(); }
                public void disconnect() { }
                public void send(String data) { answers.add(data); next(); }
            };
        }

        @Override
        public WebSocketFactory withInterceptor(HttpRequestInterceptor interceptor) {
            return HttpUtils.applyRequestInterceptor(this, interceptor);
        }
    }

    /** Plays the lock: answers each transmit with 90 00, or fails if told to. */
    static class Lock implements AsyncDataConnection {
        final List<byte[]> received = new ArrayList<>();
        final boolean fail;
        Lock(boolean fail) { this.fail = fail; }
        public Promise<Void> closeAsync() { return Async.first(); }
        public Promise<Void> connectAsync(CancellationToken ct) { return Async.first(); }
        public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) { received.add(data); return Async.first(); }
        public Promise<byte[]> receiveAsync(CancellationToken ct) {
            return fail ? Async.PromiseFromException(new IOException("tag lost")) : Async.PromiseFromResult(new byte[]{(byte) 0x90, 0});
        }
    }

    private static Object relay(Server server, Lock lock, List<Float> progress) {
        return await(new DataConnectionRelayImpl(server).relayAsync(
                HttpUtils.buildRequestInterceptorFromHeaders(Collections.singletonList(new HttpHeader("Authorization", "Bearer t"))),
                lock, "ws://127.0.0.1:1/relay", null, progress::add, CancellationTokens.None));
    }

    @Test
    public void serverFramesReachTheLockAndItsAnswersGoBackUntilTheResult() {
        Server server = new Server(1000, "ok", "{\"progress\":0.5,\"data\":[1,2]}", "{\"result\":\"done\",\"resultType\":\"String\"}");
        Lock lock = new Lock(false);
        List<Float> progress = new ArrayList<>();
        assertEquals("done", relay(server, lock, progress));
        assertEquals("Bearer t", server.request.getHttpHeaders().get(0).getValue());
        assertArrayEquals(new byte[]{1, 2}, lock.received.get(0));
        assertEquals(Collections.singletonList("{\"data\":[-112,0]}"), server.answers);
        assertEquals(0.5f, progress.get(0), 0);
    }

    @Test
    public void failuresBecomeTkExceptionsByCloseReasonOrResultDescriptor() {
        Server lockFails = new Server(1000, "ok", "{\"data\":[1]}", "{\"result\":\"late\"}");
        assertEquals("LockCommunicationError", ((TkException) relay(lockFails, new Lock(true), new ArrayList<>())).getErrorCode());
        assertEquals(Collections.singletonList("{\"state\":\"PermError\"}"), lockFails.answers);

        Server closed = new Server(4000, "DifferentDevice", "{\"data\":[1]}");
        assertEquals("DifferentDevice", ((TkException) relay(closed, new Lock(false), new ArrayList<>())).getErrorCode());

        Server described = new Server(4000, "?", "{\"resultType\":\"TkErrorDescriptor\",\"result\":{\"errorCode\":\"Lock.Busy\"}}");
        assertEquals("Lock.Busy", ((TkException) relay(described, new Lock(false), new ArrayList<>())).getErrorCode());
    }
}
