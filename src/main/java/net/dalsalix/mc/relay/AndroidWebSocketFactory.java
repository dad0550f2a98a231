/*
 * Adapts the com.neovisionaries WebSocket client to the program's own WebSocket and
 * WebSocketFactory types. create builds a library factory, gives it the stored SSL context when
 * there is one, opens a socket for the request URI and copies the request's headers onto it. It
 * then attaches an adapter that turns library callbacks into calls on the supplied listener, and
 * returns a wrapper that only forwards connect, disconnect and send. Connecting is asynchronous,
 * so every outcome reaches the caller later through the listener. withInterceptor hands this
 * factory to HttpUtils for wrapping.
 */
package net.dalsalix.mc.relay;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.SocketException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.utils.Log;

public class AndroidWebSocketFactory
    implements WebSocketFactory
{
    // ****************************
    // *** FIELDS

    private final static String LOG_TAG = AndroidWebSocketFactory.class.getSimpleName();

    /**
     * May be null; setSSLContext is then skipped and the library factory keeps whatever SSL setup
     * it was constructed with.
     */
    private final SSLContext sslContext;

    // ****************************
    // *** CONSTRUCTION

    public AndroidWebSocketFactory(SSLContext sslContext) {

        this.sslContext = sslContext;
    }

    // ****************************
    // *** METHODS

    @Override
    public WebSocket create(
        HttpRequest request,
        WebSocket.Listener listener,
        Integer timeout)
    {
        // A fresh library factory is built on every call, so no library factory state carries over
        // from one socket to the next.
        com.neovisionaries.ws.client.WebSocketFactory webSocketFactory =
            new com.neovisionaries.ws.client.WebSocketFactory();

        if (sslContext != null) {

            webSocketFactory.setSSLContext(sslContext);
        }

        // ****************************
        // *** CREATE SOCKET

        final com.neovisionaries.ws.client.WebSocket webSocket;

        try {

            // Any Throwable from createSocket, checked ones such as IOException included, reaches
            // the caller unchanged even though create declares none.
            webSocket = webSocketFactory.createSocket(request.getUri());
        }
        catch (Throwable e) {

            // Rethrows checked exceptions without declaring them.
            throw uncheckedThrow(e);
        }

        // ****************************
        // *** ADD CUSTOM HEADERS

        if (request.getHttpHeaders() != null) {

            // Headers are added before connecting so they are part of the opening handshake; a
            // null header list adds nothing.
            for (HttpHeader header : request.getHttpHeaders()) {

                webSocket.addHeader(header.getName(), header.getValue());
            }
        }

        // ****************************
        // *** ATTACH EVENT HANDLER

        webSocket.addListener(new WebSocketAdapter() {

            @Override
            public void handleCallbackError(com.neovisionaries.ws.client.WebSocket websocket, Throwable cause) throws Exception {

                // Logs exceptions thrown from listener code before the adapter's default handling
                // runs.
                Log.e(LOG_TAG, "Unhandled exception in web socket callback.", cause);

                super.handleCallbackError(websocket, cause);
            }

            @Override
            public void onConnectError(com.neovisionaries.ws.client.WebSocket websocket,
                                       com.neovisionaries.ws.client.WebSocketException exception)
            {
                Log.i(LOG_TAG, "Couldn't connect to web socket.", exception);

                // Connect failures and later socket errors both become the single
                // NetworkRelatedError value, so the listener cannot tell them apart.
                listener.onError(ValidityError.NetworkRelatedError);
            }

            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket websocket, Map<String, List<String>> headers)
                throws SocketException
            {
                listener.onConnect();

                // The listener hears onConnect before the read timeout is applied; a null timeout
                // leaves the socket's timeout as it was.
                if (timeout != null) {

                    websocket.getSocket().setSoTimeout(timeout);
                }
            }

            @Override
            public void onDisconnected(
                com.neovisionaries.ws.client.WebSocket websocket,
                WebSocketFrame serverCloseFrame,
                WebSocketFrame clientCloseFrame,
                boolean closedByServer)
            {
                // Only the server's close frame is reported: when the server sent none, the
                // listener gets code -1 and a null reason, and the client frame and closedByServer
                // flag are ignored.
                listener.onDisconnect(
                    serverCloseFrame == null ? -1 : serverCloseFrame.getCloseCode(),
                    serverCloseFrame == null ? null : serverCloseFrame.getCloseReason());
            }

            @Override
            public void onError(com.neovisionaries.ws.client.WebSocket websocket,
                                com.neovisionaries.ws.client.WebSocketException cause)
            {
                Log.i(LOG_TAG, "Web socket error.", cause);

                listener.onError(ValidityError.NetworkRelatedError);
            }

            @Override
            public void onTextMessage(
                com.neovisionaries.ws.client.WebSocket websocket,
                String value)
            {
                // Only text frames are forwarded; other frame callbacks keep the adapter's empty
                // defaults.
                listener.onMessage(value);
            }
        });

        // ****************************
        // *** RETURN ABSTRACTION

        return new WebSocket() {

            @Override
            public void connect() {

                // Returns at once; success or failure arrives later through onConnected or
                // onConnectError.
                webSocket.connectAsynchronously();
            }

            @Override
            public void disconnect() {

                webSocket.disconnect();
            }

            @Override
            public void send(String data) {

                webSocket.sendText(data);
            }
        };
    }

    @Override
    public WebSocketFactory withInterceptor(HttpRequestInterceptor interceptor) {
        return HttpUtils.applyRequestInterceptor(this, interceptor);
    }

    /**
     * The cast to T is erased at run time, so the throwable is thrown as it is, while callers
     * infer T as unchecked; the RuntimeException return type lets them write throw
     * uncheckedThrow(e) so the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
