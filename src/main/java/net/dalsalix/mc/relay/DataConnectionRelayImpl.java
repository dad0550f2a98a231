package net.dalsalix.mc.relay;

import com.google.gson.TypeAdapter;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;

import java.io.IOException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.nfc.IsoDepConnection;

public class DataConnectionRelayImpl
        implements DataConnectionRelay {

    private static final String LOG_TAG = DataConnectionRelayImpl.class.getSimpleName();

    /**
     * Static, so enableDebugLogging affects every instance; it is read each time a relay starts.
     */
    private static boolean DEBUG;


    private final WebSocketFactory webSocketFactory;

    public DataConnectionRelayImpl(WebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
    }

    private static TkException buildException(ValidityError error, WebSocketResultFrame traceFrame) {
        TkErrorDescriptor tkErrorDescriptor = getErrorDescriptor(error, traceFrame);
        return new TkException(tkErrorDescriptor);
    }

    private static String buildResponseFrame(WebSocketResponseFrame responseFrame) {
        return GsonUtils.toJson(responseFrame);
    }

    /**
     * A result typed "TkErrorDescriptor" in the trace frame wins over `error`. Without it, the
     * descriptor is built from the error name, with Generic used when error is null.
     */
    private static TkErrorDescriptor getErrorDescriptor(ValidityError error, WebSocketResultFrame traceFrame) {
        if (traceFrame == null ||
                traceFrame.getResult() == null ||
                !"TkErrorDescriptor".equals(traceFrame.getResultType())) {
            return new TkErrorDescriptor((error != null ? error : ValidityError.Generic).toString(),
                    null, null);
        }

        TypeAdapter<TkErrorDescriptor> tkErrorDescriptorTypeAdapter =
                GsonUtils.getInstance().<TkErrorDescriptor>getAdapter(TkErrorDescriptor.class);
        return tkErrorDescriptorTypeAdapter.fromJsonTree(traceFrame.getResult());
    }

    private static WebSocketRequestFrame parseMessage(String message) {
        return GsonUtils.fromJson(message, WebSocketRequestFrame.class);
    }

    /**
     * Handler for a failed response transmit. It always throws, so the Void return type only fits
     * the handler signature. The cause is logged, not attached.
     */
    static Void failTransmit(AsyncException asyncException) {
        Log.d(LOG_TAG, "Couldn't transmit response frame via websocket.", asyncException);
        throw buildException(ValidityError.NetworkRelatedError, null);
    }

    // Aborts a loop that is about to continue if cancellation has been requested.
    static LoopResult checkCancellation(CancellationToken token, LoopResult loopResult) {
        // Only Continue is checked, so a Break ends the loop normally even after cancellation was
        // requested.
        if (loopResult == LoopResult.Continue) {
            token.throwIfCancellationRequested();
        }
        return loopResult;
    }

    /**
     * Both connections are disconnected or closed in every outcome once the WebSocket object was
     * created.
     */
    @Override
    public Promise<String> relayAsync(HttpRequestInterceptor interceptor,
                                      AsyncDataConnection connection,
                                      String url,
                                      Integer connectTimeoutMs,
                                      Action1<Float, RuntimeException> onProgress,
                                      CancellationToken token) {

        // Filled by the cleanup step after disconnect and read only in the last continuation. If
        // disconnect failed or never ran it stays empty, the code becomes -1 and the relay fails
        // even after a complete exchange.
        Holder<AsyncWebSocketConnection.DisconnectMessage> disconnectHolder = new Holder<>();


        // Connect WebSocket. Wait until WebSocket and NFC connection are both established
        // before we intend to continue.
        return Async.first(() -> {

            HttpRequest httpRequest =
                    new HttpRequest.Builder()
                            .setUri(url)
                            .build();

            WebSocketFactory webSocketFactory = this.webSocketFactory;

            if (DEBUG)
                webSocketFactory = WebSocketUtils.applyLogging(webSocketFactory);

            AsyncWebSocketConnection webSocket =
                    AsyncWebSocketAdapter.create(
                            interceptor != null
                            ? webSocketFactory.withInterceptor(interceptor)
                            : webSocketFactory,
                            httpRequest,
                            connectTimeoutMs);

            if (DEBUG)
                webSocket = WebSocketUtils.applyLogging(webSocket);

            return webSocket;

        }).continueAsyncOnUi(webSocket -> {

            // WebSocket initialized. Connect and pass on the WebSocket.
            return Async
                    .firstAsync(() -> Async.whenAll(
                            webSocket.connectAsync(token),
                            connection.connectAsync(token)))
                    .continueAsyncOnUi(ig -> {

                        // Reached only after the WebSocket and the data connection both connected.
                        // Holds the result frame, which is also the value the loop resolves with.
                        final Holder<WebSocketResultFrame> endFrame = new Holder<>();

                        // One iteration per received WebSocket message. Break only on a null
                        // message; any thrown exception, including cancellation after a Continue,
                        // ends the loop with an error.
                        return Async
                                .firstWithAsyncStackTraceEnabled(false)
                                .continueAsyncOnUi(disabledAsyncStackTrace ->
                                        Async.loopAsync(() ->

                                // Catch close exceptions during loop.
                                Async
                                .firstAsync(() -> webSocket.receiveAsync(token))

                                .catchOnUi((AsyncException ex) -> {
                                    // Once the result frame is in, a receive error becomes a null
                                    // message, which ends the loop with Break. Before the result
                                    // frame, receive errors fail the relay.
                                    if (endFrame.value != null) {
                                        // We have already received our result frame.
                                        // Receive of a dispose frame probably failed, because
                                        // the server side has already closed the channel =>
                                        // Ignore.
                                        Log.w(LOG_TAG, "Received an error after the result frame. Ignoring.", ex);
                                        return null;
                                    }
                                    else
                                        throw ex;
                                })

                                        // Deserialize received message.
                                .continueOnUi(msg -> {
                                    // A null message means the socket has nothing more to deliver;
                                    // it is passed on as null so the next step breaks the loop.
                                    if (msg == null)
                                        return null;
                                    WebSocketRequestFrame requestFrame;
                                    try
                                    {
                                        requestFrame = DataConnectionRelayImpl.parseMessage(msg);
                                    }
                                    catch (Exception e) {
                                        Log.e(LOG_TAG, "Couldn't parse received message.", e);
                                        // Any parse failure becomes TransportProtocolError; the
                                        // parse exception itself is only logged.
                                        throw DataConnectionRelayImpl.buildException(
                                                ValidityError.TransportProtocolError, null);
                                    }

                                    if (onProgress != null)
                                        onProgress.invoke(requestFrame.getProgress());

                                    return requestFrame;
                                })

                                        // Individually handle receive received frames.
                                .continueAsyncOnUi(frame -> {

                                    if (frame == null) {
                                        // Stop
                                        return Async.PromiseFromResult(LoopResult.Break);
                                    }

                                    // After the result frame only the closing null message is
                                    // accepted; any further frame fails the relay.
                                    if (endFrame.value != null) {
                                        return Async.PromiseFromException(new IllegalStateException(
                                                "received data after result frame was received"));
                                    }

                                    // The result frame gets no response. The loop continues so
                                    // that the server's close can still be received.
                                    if (frame instanceof WebSocketResultFrame) {
                                        endFrame.value = (WebSocketResultFrame) frame;
                                        return Async.PromiseFromResult(LoopResult.Continue);
                                    }

                                    // Every frame that is not a result frame is treated as a data
                                    // frame.
                                    final WebSocketDataRequestFrame dataFrame =
                                            (WebSocketDataRequestFrame) frame;

                                    // Transceive errors.
                                    Holder<ValidityError> transcieveErrorHolder = new Holder<>();

                                    // Transcieve on card.
                                    return Async
                                    .firstAsync(() -> connection.transmitAsync(dataFrame.getData(), token))
                                    .continueAsyncOnUi(ig2 -> connection.receiveAsync(token))

                                            // Build response frame.
                                    .continueOnUi(data -> new WebSocketResponseFrame(data))
                                    .catchOnUi(ex -> {
                                        // Build response frame.
                                        Exception innerEx = ex.getSyncSrcException();
                                        // A lost tag is answered with TempError and the loop
                                        // continues, letting the server resend once a tag is back.
                                        if (innerEx instanceof TagTemporarilyLostException) {
                                            Log.i(LOG_TAG, "Tag temporarily lost. Will allow to retry.", ex);
                                            return new WebSocketResponseFrame(
                                                    WebSocketResponseFrame.ResponseFrameState.TempError);
                                        }
                                        else if (innerEx instanceof IOException) {
                                            Log.d(LOG_TAG, "Couldn't transceive data; aborting", ex);
                                            // Answered with PermError instead of failing at once;
                                            // the error is remembered and thrown after the
                                            // response is sent.
                                            transcieveErrorHolder.value = ValidityError.LockCommunicationError;
                                            return new WebSocketResponseFrame(
                                                    WebSocketResponseFrame.ResponseFrameState.PermError);
                                        }
                                        else {
                                            // Other failures end the relay without a response
                                            // frame being sent.
                                            throw ex;
                                        }
                                    })

                                            // Serialize response frame.
                                    .continueOnUi(responseFrame ->
                                            DataConnectionRelayImpl.buildResponseFrame(responseFrame))

                                            // Send response frame.
                                    .continueAsyncOnUi(dataResponseJson ->
                                            Async.firstAsync(() -> webSocket.transmitAsync(
                                                    dataResponseJson, token))
                                                    .catchOnUi(DataConnectionRelayImpl::failTransmit))

                                            // Throw exception in case of transceive error.
                                    .continueOnUi(ig2 -> {
                                        // This is checked only after the PermError response was
                                        // transmitted, so the server receives the response before
                                        // the relay fails with LockCommunicationError.
                                        ValidityError transciveError = transcieveErrorHolder.value;
                                        if (transciveError != null)
                                            throw DataConnectionRelayImpl
                                                    .buildException(transciveError, null);
                                        else
                                            return LoopResult.Continue;
                                    });

                                }).continueOnUi(
                                        loopResult -> checkCancellation(token, loopResult))

                        )).continueOnUi(ignored -> endFrame.value);

                    })
                    .finallyAsyncOnUi(() -> Async.whenAll(
                            // Disconnect websocket.
                            Async.firstAsync(() -> webSocket.disconnectAsync())
                                    .continueOnUi(reason -> {
                                        // A disconnect failure and a close failure are each
                                        // swallowed, so both cleanups always run and neither
                                        // replaces the relay's own error.
                                        disconnectHolder.value = reason;
                                        return null;

                                    }).catchOnUi((AsyncException asyncException) -> {
                                        Log.e(LOG_TAG, "couldn't disconnect websocket connection");

                                        // Not rethrowing generally makes sense here. We continue in order
                                        // to ensure that other resources are disposed.
                                        return null;

                                    }),

                            // Close connection.
                            Async.firstAsync(() -> connection.closeAsync())
                                    .catchOnUi((AsyncException asyncException) -> {
                                        Log.e(LOG_TAG, "couldn't disconnect data connection");
                                        // Not rethrowing generally makes sense here. We continue in order
                                        // to ensure that other resources are disposed.
                                        return null;
                                    })


                    ).asVoid());

        }).continueOnUi((frame) -> {

            // Runs only after both connections were disconnected and closed and the exchange loop
            // finished without error. The close code and reason decide the outcome: 1000 with "ok"
            // resolves with the result payload, and getAsString needs that payload to be a
            // primitive. Any other close fails. For example, code 4000 with reason
            // "LockCommunicationError" fails with that error, and code 4000 with reason "foo" or a
            // missing reason fails with ServerSideError.
            String disconnectReason =
                    disconnectHolder.value != null
                            ? disconnectHolder.value.getReason()
                            : null;

            int disconnectCode =
                    disconnectHolder.value != null
                            ? disconnectHolder.value.getCode()
                            : -1;

            // Evaluate. 1000 is the WebSocket normal closure code.
            if (disconnectCode != 1000 ||
                !"ok".equals(disconnectReason)) {

                // Parse close code and try to map it back to a validity error.
                ValidityError validityError = null;
                // The close reason must exactly match a ValidityError constant name; unknown or
                // missing reasons fall back to ServerSideError below.
                if (disconnectReason != null) {
                    try {
                        validityError = ValidityError.valueOf(disconnectReason);
                    } catch (IllegalArgumentException ex) {
                        Log.w(LOG_TAG, "Couldn't parse response code '" + disconnectReason + "'.");
                    }
                }

                if (validityError == null)
                    validityError = ValidityError.ServerSideError;

                // Throw.
                TkErrorDescriptor errorDescriptor = getErrorDescriptor(validityError, frame);
                // If the result frame carries a TkErrorDescriptor, that descriptor is thrown
                // instead of one built from the mapped error.
                throw new TkException(errorDescriptor);
            }


            // Resolve.
            return frame != null && frame.getResult() != null
                    ? frame.getResult().getAsString()
                    : null;
        });
    }




    /**
     * Variant whose data connection survives tag loss. Fresh connections for the same uid come in
     * through the returned TagConsumer, and Normal, WaitingForTag and Completed are published on
     * its observable.
     */
    @Override
    public NfcRelay<String> relayRecoverableAsync(HttpRequestInterceptor interceptor,
                                               byte[] uid,
                                               String url,
                                               Action1<Float, RuntimeException> onProgress,
                                               CancellationToken token) {

        final AsyncScheduler scheduler = AsyncSchedulers.current();
        final Holder<Func<RelayState, RuntimeException>> stateHolder = new Holder<>();
        final ObserverSubject<RelayState> subject = new ObserverSubject<>();

        final RecoverableIsoDepConnection recoverableConnection = new RecoverableIsoDepConnection(uid) {
            @Override
            public void replaceConnection(byte[] uid, IsoDepConnection isoDepConnection) {
                super.replaceConnection(uid, isoDepConnection);
                subject.invoke(stateHolder.value.invoke());
            }

            @Override
            public byte[] transceive(final byte[] apdu) throws IOException {
                try {
                    return super.transceive(apdu);
                }
                catch (IOException e) {
                    // The state is published through the scheduler captured at creation rather
                    // than on the thread that called transceive, while the exception still
                    // propagates directly.
                    scheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            subject.invoke(stateHolder.value.invoke());
                        }
                    });
                    throw e;
                }
            }
        };

        // Set once the relay promise settles, whether it succeeded or failed; from then on the
        // state is Completed whatever the connection holds.
        final Holder<Boolean> relayCompleted = new Holder<>();
        relayCompleted.value = false;
                // Must be set before any tag is handed in. The tag consumer is created only below,
                // so replaceConnection cannot run earlier.
                stateHolder.value = new Func<RelayState, RuntimeException>() {
                    @Override
                    public RelayState invoke() {
                        if (relayCompleted.value)
                            return RelayState.Completed;
                        return recoverableConnection.hasConnection() ? RelayState.Normal : RelayState.WaitingForTag;
                    }
                };

        // A null connect timeout is passed for the WebSocket.
        Promise<String> completedPromise = relayAsync(
                interceptor,
                ConnectionUtils.asAsyncDataConnection(recoverableConnection),
                url,
                null,
                onProgress,
                token)
                .finallyOnUi(new Action<RuntimeException>() {
                    @Override
                    public void invoke() {
                        relayCompleted.value = true;
                        subject.invoke(stateHolder.value.invoke());
                    }
                });

        NfcRelay.TagConsumer tagConsumer = new NfcRelay.TagConsumer() {
            @Override
            public void invoke(final byte[] uid, IsoDepConnection isoDepConnection) {
                recoverableConnection.replaceConnection(uid, isoDepConnection);
            }
        };

        // Publishes the initial state: WaitingForTag, since no tag was handed in yet, unless the
        // relay already completed.
        subject.invoke(stateHolder.value.invoke());

        return new NfcRelay<>(uid, tagConsumer, completedPromise, subject.getObservable());
    }


    public static void enableDebugLogging(boolean enable){
        DEBUG = enable;
    }


}
