/*
 * Wraps async websocket connections, websocket factories, the sockets they create and their
 * listeners in decorators that forward each call and log its start, completion or failure through
 * Log.d. Async calls go through execAsync, which logs the start and then chains failure and
 * completion logging onto the returned promise. Synchronous calls go through execSync, which logs
 * around a direct call. Each wrapper takes an instance number from a static counter, and a factory
 * wrapper hands its own number to every socket and listener it wraps, so their log lines can be
 * matched up.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.utils.Log;

public class WebSocketUtils {

    private static final String TAG = WebSocketUtils.class.getSimpleName();

    /**
     * Intercepts calls to websocket methods and logs them.
     *
     * @param websocket The websocket to wrap.
     * @return Logging wrapper of the given websocket.
     */
    public static AsyncWebSocketConnection applyLogging(AsyncWebSocketConnection websocket) {
        // A null connection stays null rather than being wrapped, so an optional connection can be
        // passed straight through.
        if (websocket == null)
            return null;

        // Post-increment, so the first wrapped connection gets 0 and the next gets 1. This counter
        // is separate from the factory counter, so both kinds of wrapper can log the same number.
        final int instanceId = loggingAsyncDataConnectionVersion++;

        return new AsyncWebSocketConnection() {

            // Fixes the interface name and this wrapper's instance number, so each override
            // supplies only the call, a method name, a start-line argument and an optional result
            // formatter.
            private <TOut> Promise<TOut> execAsync(Func<Promise<TOut>, RuntimeException> func, String methodName, String args, Func1<TOut, String, RuntimeException> wrappedInToStringFunc) {
                return WebSocketUtils.execAsync(
                        func,
                        "AsyncWebSocketConnection",
                        instanceId,
                        methodName,
                        args,
                        wrappedInToStringFunc);
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                return execAsync(
                        () -> websocket.connectAsync(ct),
                        "connectAsync",
                        null,
                        null);
            }

            @Override
            public Promise<DisconnectMessage> disconnectAsync() {
                // Logged under the name "closeAsync". The completion line shows the disconnect
                // message's code and reason.
                return execAsync(
                        () -> websocket.disconnectAsync(),
                        "closeAsync",
                        null,
                        m -> "code " + m.getCode() + ", reason " + m.getReason());
            }

            @Override
            public Promise<String> receiveAsync(CancellationToken ct) {
                // The received string itself is the formatted result, so each incoming message
                // appears in full on its completion line.
                return execAsync(
                        () -> websocket.receiveAsync(ct),
                        "receiveAsync",
                        null,
                        m -> m);
            }

            @Override
            public Promise<Void> transmitAsync(String data, CancellationToken ct) {
                // The outgoing data is shown on the start line after " Out: ".
                return execAsync(
                        () -> websocket.transmitAsync(data, ct),
                        "transmitAsync",
                        data,
                        null);
            }
        };

    }

    /**
     * Listener callbacks are synchronous, so each one is routed through execSync with the instance
     * number of the factory wrapper that created it.
     */
    private static WebSocket.Listener applyLogging(WebSocket.Listener listener, final int instanceId) {
        return new WebSocket.Listener() {

            private void execSync(Action<RuntimeException> action, String methodName, String args) {
                // Adapts the Action to a Func returning null so execSync's generic path can be
                // reused. No formatter is passed, so completion lines carry no result.
                WebSocketUtils.execSync(
                        () -> {
                            action.invoke();
                            return null;
                        },
                        "WebSocket.Listener",
                        instanceId,
                        methodName,
                        args,
                        null);
            }

            @Override
            public void onConnect() {
                execSync(
                        () -> listener.onConnect(),
                        "onConnect",
                        null);
            }

            @Override
            public void onDisconnect(int code, String reason) {
                execSync(
                        () -> listener.onDisconnect(code, reason),
                        "onDisconnect",
                        reason + " (" + code + ")");
            }

            @Override
            public void onError(ValidityError error) {
                execSync(
                        () -> listener.onError(error),
                        "onError",
                        "" + error);
            }

            @Override
            public void onMessage(String message) {
                execSync(
                        () -> listener.onMessage(message),
                        "onMessage",
                        message);
            }
        };
    }

    /**
     * Same decorator pattern as the listener wrapper, but for the outgoing side. Connect,
     * disconnect and send are logged under "WebSocket" with the factory's instance number.
     */
    private static WebSocket applyLogging(WebSocket websocket, final int instanceId) {
        return new WebSocket() {

            private void execSync(Action<RuntimeException> action, String methodName, String args) {
                WebSocketUtils.execSync(
                        () -> {
                            action.invoke();
                            return null;
                        },
                        "WebSocket",
                        instanceId,
                        methodName,
                        args,
                        null);
            }

            @Override
            public void connect() {
                execSync(
                        () -> websocket.connect(),
                        "connect",
                        null);
            }

            @Override
            public void disconnect() {
                execSync(
                        () -> websocket.disconnect(),
                        "disconnect",
                        null);
            }

            @Override
            public void send(String data) {
                execSync(
                        () -> websocket.send(data),
                        "send",
                        data);
            }
        };
    }

    /**
     * Intercepts calls to the given websocket factory and logs them.
     *
     * @param factory the factory to wrap
     * @return factory that forwards call to the given factory and logs them
     */
    public static WebSocketFactory applyLogging(WebSocketFactory factory) {
        // One number is drawn per factory wrapper, not per created socket, so every socket and
        // listener from this factory logs the same number.
        int instanceId = loggingWebSocketFactoryVersion++;
        return new WebSocketFactory() {
            @Override
            public WebSocket create(HttpRequest request, WebSocket.Listener listener, Integer proxyPort) {
                // The listener is wrapped before the underlying factory sees it, so callbacks
                // fired by the real socket pass through the logging listener.
                WebSocket.Listener wrappedListener = WebSocketUtils.applyLogging(listener, instanceId);
                WebSocket socket = factory.create(request, wrappedListener, proxyPort);
                return WebSocketUtils.applyLogging(socket, instanceId);
            }

            @Override
            public WebSocketFactory withInterceptor(HttpRequestInterceptor httpRequestInterceptor) {
                // An interceptor wraps this logging factory, so intercepted requests still reach
                // create here and still produce logged sockets.
                return HttpUtils.applyRequestInterceptor(this, httpRequestInterceptor);
            }
        };
    }

    /**
     * Logs the start synchronously, then runs func through Async.firstAsync. On the UI thread, a
     * failure is logged and rethrown so callers still see it, and CompletionLogger logs success
     * and passes the value on.
     */
    private static <TOut> Promise<TOut> execAsync(Func<Promise<TOut>, RuntimeException> func, String intfName, int instanceId, String methodName, String args, Func1<TOut, String, RuntimeException> wrappedInToStringFunc) {

        log(intfName, instanceId, methodName + " start" + (args != null ? " Out: " + args : ""));
        return Async.firstAsync(func::invoke)
                .catchOnUi(e -> {
                    log(intfName, instanceId, methodName + " failed. " + e);
                    throw e;
                })
                .continueOnUi(new CompletionLogger<>(intfName, instanceId, methodName, wrappedInToStringFunc));

    }

    /**
     * Synchronous counterpart of execAsync. Rethrowing the caught Exception compiles because func
     * is declared to throw only RuntimeException, so callers get the original exception unchanged.
     */
    private static <TOut> TOut execSync(Func<TOut, RuntimeException> func, String intfName, int instanceId, String methodName, String args, Func1<TOut, String, RuntimeException> wrappedInToStringFunc) {

        log(intfName, instanceId, methodName + " start" + (args != null ? " Out: " + args : ""));

        TOut res;
        try {
            res = func.invoke();
        } catch (Exception e) {
            log(intfName, instanceId, methodName + " failed. " + e);

            throw e;
        }

        // Mirrors CompletionLogger's message format, including the missing space before "In: ".
        log(intfName, instanceId, methodName + " completed" + (wrappedInToStringFunc != null ? "In: " + wrappedInToStringFunc.invoke(res) : ""));

        return res;

    }

    /**
     * Every line has the shape "<interface> <instance>: <message>", for example "WebSocket 3: send
     * start Out: hi".
     */
    static void log(String intfName, int instanceId, String msg) {
        Log.d(
                TAG,
                intfName + " " + instanceId + ": " + msg);
    }

    /**
     * Each applyLogging call that draws from one of these counters increments it exactly once.
     */
    private static int loggingAsyncDataConnectionVersion = 0;
    private static int loggingWebSocketFactoryVersion = 0;

}
