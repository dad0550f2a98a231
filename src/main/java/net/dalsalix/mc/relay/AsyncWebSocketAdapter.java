/*
 * Turns the callback-driven WebSocket into a promise-based connection whose events are read in
 * order from a queue. create captures the current scheduler and gives the factory a listener that
 * posts each callback onto that scheduler as a typed event in an AsyncQueue. connectAsync,
 * receiveAsync and disconnectAsync pull those events through dequeueAsync, which also records any
 * disconnect it passes. A state field and the pending connection promise decide which calls are
 * allowed: connectAsync must succeed before receiveAsync or transmitAsync, and disconnectAsync
 * chains after any connect still in progress.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.utils.Holder;

public class AsyncWebSocketAdapter
    implements AsyncWebSocketConnection
{
    // ****************************
    // *** FIELDS

    private final WebSocket webSocket;

    /**
     * Filled only by the listener built in create and read only through dequeueAsync, so events
     * are consumed in arrival order.
     */
    private final AsyncQueue<WebSocketEvent> queue;

    /**
     * Goes Disconnected to ConnectionPending to Connected on a successful connect, back to
     * Disconnected on a failed one, and Connected to DisconnectionPending to Disconnected in
     * disconnectAsync.
     */
    private ConnectionState state;

    /**
     * Set when a Disconnect event is dequeued, cleared when a new connect starts; while it is set,
     * verifyConnectedAsync rejects sends and receives even if state still reads Connected.
     */
    private DisconnectMessage disconnectMessage;

    /**
     * Non-null while a connectAsync chain is unfinished; it blocks a second connect and lets
     * disconnectAsync wait for the first.
     */
    private Promise<Void> pendingConnectionPromise;

    // ****************************
    // *** CONSTRUCTION

    private AsyncWebSocketAdapter(
        WebSocket webSocket,
        AsyncQueue<WebSocketEvent> queue)
    {
        this.webSocket = webSocket;
        this.queue = queue;
        this.state = ConnectionState.Disconnected;
    }

    // ****************************
    // *** UTILITIES

    private static <T> boolean arrayContains(T[] array, T value) {

        // Compares with Objects.equals, so null entries are handled; an empty array never matches.
        for (T item : array) {

            if (Objects.equals(item, value)) {

                return true;
            }
        }

        return false;
    }

    // ****************************
    // *** FACTORY

    public static AsyncWebSocketAdapter create(
        WebSocketFactory socketFactory,
        HttpRequest request,
        Integer timeout)
    {
        // Taken at creation time so that callbacks from the socket's threads are handed back to
        // this scheduler.
        AsyncScheduler scheduler =
            AsyncSchedulers.current();

        AsyncQueue<WebSocketEvent> queue =
            new AsyncQueue<>();

        WebSocket webSocket = socketFactory.create(
            request,
            new WebSocket.Listener() {

                private void enqueue(WebSocketEventType type, Object data) {
                    // Payload is null for Connect, a DisconnectMessage for Disconnect, a
                    // ValidityError for Error and the text for Message.
                    scheduler.post(() -> queue.enqueue(new WebSocketEvent(type, data)));
                }

                @Override
                public void onConnect() {
                    enqueue(WebSocketEventType.Connect, null);
                }

                @Override
                public void onDisconnect(int statusCode, String message) {
                    enqueue(WebSocketEventType.Disconnect, new DisconnectMessage(statusCode, message));
                }

                @Override
                public void onError(ValidityError error) {
                    enqueue(WebSocketEventType.Error, error);
                }

                @Override
                public void onMessage(String message) {
                    enqueue(WebSocketEventType.Message, message);
                }
            },
            timeout);

        return new AsyncWebSocketAdapter(webSocket, queue);
    }

    // ****************************
    // *** IMPLEMENTATION

    private Promise<WebSocketEvent> dequeueAsync(
        boolean failOnUnexpected,
        CancellationToken cancellationToken,
        WebSocketEventType... expectedEventTypes)
    {
        // Carries the matching event out of the loop, whose own result only says Continue or
        // Break.
        Holder<WebSocketEvent> result = new Holder<>();

        // Dequeues events one by one until one of expectedEventTypes arrives, then resolves to
        // that event.
        return Async
            .loopAsync(() ->
            {
                return Async
                    .firstAsync(() -> queue.dequeueAsync(null, cancellationToken))
                    .continueOnUi(current -> {

                        // A null wrapper from the queue fails the loop with IllegalStateException.
                        if (current == null) {

                            throw uncheckedThrow(new IllegalStateException());
                        }

                        switch (current.value.eventType) {

                            case Disconnect:
                                // Recorded before the type check, so later verifyConnectedAsync
                                // calls see the disconnect even when this event makes the current
                                // call fail.
                                disconnectMessage = (DisconnectMessage)current.value.data;
                                break;

                            default:
                                break;
                        }

                        // Example: receiveAsync expects Message and Disconnect, so an Error event
                        // fails it with WebSocketException, and a stray Connect fails it with
                        // IOException "unexpected web socket event 'Connect' while expecting
                        // [Message, Disconnect]".
                        if (!arrayContains(expectedEventTypes, current.value.eventType)) {

                            if (failOnUnexpected) {

                                switch (current.value.eventType) {

                                    case Disconnect:
                                        throw uncheckedThrow(
                                            new IOException("disconnected"));

                                    case Error:
                                        throw uncheckedThrow(
                                            new WebSocketException(
                                                (ValidityError)current.value.data,
                                                "web socket error '" + current.value.data + "'"));

                                    default:
                                        throw uncheckedThrow(
                                            new IOException(
                                                "unexpected web socket event '" + current.value.eventType + "' " +
                                                    "while expecting " + Arrays.toString(expectedEventTypes)));
                                }
                            }
                            else {

                                // Unwanted events are dropped here; disconnectAsync uses this path
                                // with a 5-second token, so Messages that arrive before the
                                // Disconnect are skipped and the token is checked after each one.
                                cancellationToken.throwIfCancellationRequested();

                                return LoopResult.Continue;
                            }
                        }
                        else {

                            result.value = current.value;

                            return LoopResult.Break;
                        }
                    });
            })
            .continueOnUi(unused -> {

                return result.value;
            });
    }

    /**
     * Fails with "not connected" unless a connect completed, and with "disconnected" once a
     * Disconnect was recorded, whatever state says.
     */
    private Promise<Void> verifyConnectedAsync() {

        return Async.first(() -> {

            if (state != ConnectionState.Connected) {

                throw uncheckedThrow(new IOException("not connected"));
            }

            if (disconnectMessage != null) {

                throw uncheckedThrow(new IOException("disconnected"));
            }

            return null;
        });
    }

    // ****************************
    // *** AsyncWebSocketConnection

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {

        // ****************************
        // *** EXCLUSIVE CONNECTION CHECK

        if (this.pendingConnectionPromise != null) {

            // Rejected at once, before any state check, while an earlier connectAsync promise is
            // unfinished.
            return Async.PromiseFromException(
                new IllegalStateException("connection already pending"));
        }

        // ****************************
        // *** DEFINITION

        Promise<Void> promise = Async
            .first(() -> {

                if (state != ConnectionState.Disconnected) {

                    throw uncheckedThrow(new IOException("already connected"));
                }

                // Cleared so a disconnect from an earlier session does not mark the new one as
                // disconnected.
                disconnectMessage = null;
                // connect only starts the handshake; the Connect event is awaited in the next
                // step.
                webSocket.connect();
                state = ConnectionState.ConnectionPending;

                return null;
            })
            .continueAsyncOnUi(unused ->
            {
                // With failOnUnexpected true, a connect error or early disconnect fails the chain
                // instead of being skipped.
                return dequeueAsync(true, cancellationToken, WebSocketEventType.Connect)
                    .asVoid();
            })
            .catchAsyncOnUi(cause ->
            {
                // When an earlier step fails, the socket is disconnected, errors from that
                // disconnect are swallowed, state returns to Disconnected and the original cause
                // is rethrown to the caller.
                return Async
                    .executeAsync(() ->
                    {
                        webSocket.disconnect();
                        return (Void)null;
                    })
                    .catchOnUi(inner -> null)
                    .continueOnUi(unused -> {

                        state = ConnectionState.Disconnected;

                        throw uncheckedThrow(cause);
                    });
            })
            .continueOnUi(unused -> {

                // Reached only after the Connect event arrived, since every failure is rethrown
                // above.
                state = ConnectionState.Connected;

                return null;
            });

        // The stored promise is the one without the finally step, and disconnectAsync waits on it.
        this.pendingConnectionPromise = promise;

        return promise.finallyOnUi(() -> {

            // Clears the field only if it still holds this call's promise.
            if (this.pendingConnectionPromise == promise) {

                this.pendingConnectionPromise = null;
            }
        });
    }

    @Override
    public Promise<DisconnectMessage> disconnectAsync() {

        return Async
            .firstAsync(() ->
            {
                // Chaining on an in-flight connect lets its outcome settle state before the switch
                // below reads it.
                Promise<Void> pending =
                    pendingConnectionPromise;

                return pending == null ?
                    Async.first() :
                    pending;
            })
            .continueAsyncOnUi(unused ->
            {
                // Disconnected or DisconnectionPending resolve to null, ConnectionPending fails
                // with IllegalStateException, and only Connected goes on to close the socket.
                switch (state) {

                    case DisconnectionPending:
                    case Disconnected:
                        return Async.PromiseFromResult(null);

                    case ConnectionPending:
                        return Async.PromiseFromException(
                            new IllegalStateException());

                    default:
                        state = ConnectionState.DisconnectionPending;
                        break;
                }

                return Async
                    .executeAsync(() ->
                    {
                        webSocket.disconnect();
                        return (Void)null;
                    })
                    .continueAsyncOnUi(other ->
                    {
                        // A Disconnect already dequeued earlier, for instance by receiveAsync, is
                        // returned without waiting.
                        if (disconnectMessage != null) {

                            return Async.PromiseFromResult(disconnectMessage);
                        }
                        else {

                            // Otherwise waits on a 5000 ms token for the Disconnect event,
                            // skipping other events, and stores its message.
                            return dequeueAsync(false, CancellationTokens.fromTimeout(5 * 1000), WebSocketEventType.Disconnect)
                                .continueOnUi(message -> {

                                    return disconnectMessage = (DisconnectMessage) message.data;
                                });
                        }
                    })
                    .finallyOnUi(() -> state = ConnectionState.Disconnected);
            });
    }

    @Override
    public Promise<String> receiveAsync(CancellationToken cancellationToken) {

        // Resolves to the next text message, or to null when a Disconnect comes first; an Error
        // event fails it with WebSocketException.
        return Async
            .firstAsync(this::verifyConnectedAsync)
            .continueAsyncOnUi(unused -> dequeueAsync(
                true,
                cancellationToken,
                WebSocketEventType.Message,
                WebSocketEventType.Disconnect))
            .continueOnUi(message -> {

                switch (message.eventType) {

                    case Disconnect:
                        return null;

                    case Message:
                        return (String)message.data;

                    default:
                        // The dequeue above only returns Message or Disconnect events, so this
                        // branch just completes the switch.
                        throw uncheckedThrow(new IllegalStateException());
                }
            });
    }

    @Override
    public Promise<Void> transmitAsync(String message, CancellationToken cancellationToken) {

        return Async
            .firstAsync(this::verifyConnectedAsync)
            .continueAsyncOnUi(unused ->
            {
                // Completes once webSocket.send returns, after the connection check has passed.
                return Async.executeAsync(() ->
                {
                    webSocket.send(message);
                    return null;
                });
            });
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable thrown) throws T {
        // The erased cast lets checked exceptions escape lambdas that cannot declare them, and the
        // return type lets call sites write throw.
        throw (T) thrown;
    }

    // ****************************
    // *** INTERNAL TYPES

    private enum ConnectionState {

        Disconnected,

        ConnectionPending,

        Connected,

        DisconnectionPending,
    }

    /**
     * Pairs an event type with its payload, whose runtime type follows the event type and is cast
     * by readers.
     */
    private static class WebSocketEvent {

        public WebSocketEvent(
            WebSocketEventType eventType,
            Object data)
        {
            this.eventType = eventType;
            this.data = data;
        }

        private final WebSocketEventType eventType;
        private final Object data;
    }

    private enum WebSocketEventType {

        Connect,

        Message,

        Disconnect,

        Error
    }
}
