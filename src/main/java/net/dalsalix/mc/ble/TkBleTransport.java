/*
 * Adds windowed, acknowledged framing on top of an AsyncIoConnection. connectAsync opens the inner
 * link, registers observers that push raw frames into rxInFramesQueue, and exchanges hello control
 * frames to learn the peer's version, frame size and window size. transmitAsync, receiveAsync and
 * transceiveAsync all go through transmitReceiveAsync, which allows only one operation at a time
 * and sets up the shared holders that transmitReceiveLoopAsync works on. On each pass of that
 * loop, processReceivedFrame applies the peer's acknowledgements, buffers in-order payloads in
 * rxOutBuffer and sends the next data frame or a bare acknowledgement. Frame counters and window
 * size carry over between operations, and closeAsync or a lost connection removes the observers.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class TkBleTransport implements AsyncDataConnection {   
    private final static String LOG_TAG = TkBleTransport.class.getSimpleName();
    
    /**
     * Data frames end in two header bytes: the sender's own frame id, whose top bit is
     * RequestConfirmation, then the id it acknowledges, whose top bit is DetectedPackageLoss. Both
     * flags are 0x80 but sit in different bytes, and a last byte of 0xff marks a control frame.
     */
    private final static byte TK_BLE_CONTROL_FRAME_TYPE_Hello = 1;
    private final static byte TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect = 1;

    private final static byte TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR      = (byte) 0xff;
    /**
     * Frame ids are 7 bits wide and count modulo 127, so valid ids run from 0 to 126 and 127 stays
     * free as the invalid id.
     */
    private final static int TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask              = 0x7f;
    private final static int TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation      = 0x80;
    private final static int TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss      = 0x80;
    
    // Max number of frame ids.
    private final static int TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS = 0x7f;
    
    /**
     * The minimum is only the floor when the window shrinks after a timeout. The maximum caps the
     * suggested window, the peer's advertised window and the out-of-order range. The default
     * applies when the peer sends no window byte.
     */
    private final static byte TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES = 6;
    private final static byte TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES = 63;
    private final static byte TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES = 16;
    
    // Number specifying the invalid frame id (used as "null" value).
    private final static int TK_BLE_TRANSPORT_INVALID_FRAMEID = 0x7f;
    
    // Length of the frame header (in bytes).
    private final static int FRAME_HEADER_SIZE = 2;
    
    /**
     * Version placed in our hello frames; decodeHelloFrame rejects a peer version of 1 or less
     * unless the reply is header-only.
     */
    private final static byte TK_BLE_TRANSPORT_VERSION = 0x02;
    
    /**
     * Raw frames pushed by the data observer; both negotiation and the transmit/receive loop
     * consume them.
     */
    private final AsyncQueue<byte[]> rxInFramesQueue = new AsyncQueue<>();
    /**
     * Payloads of in-order data frames with the two header bytes stripped; each finished receive
     * takes one entry, oldest first.
     */
    private final Queue<byte[]> rxOutBuffer = new ArrayDeque<>();
    
    // Maximum frame size.
    private int currentMaxFrameSize = 20;

    /**
     * Set from the peer's hello reply or hello request. While it is null, currentMaxFrameSize
     * stays at 20.
     */
    private HelloFrameData peerParameters = null;
    /**
     * Number of unconfirmed frames allowed in flight: -1 until negotiation, then reduced by
     * receive timeouts.
     */
    private int currentWindowSizeNofFrames = -1;
    
    // Number of the last transmitted frame.
    private int lastTransmittedFrameNo;
    
    // Number of the last received frame.
    private int lastReceivedFrameNo;
    
    // Timeout for read operations in milliseconds.
    private long readTimeoutMs = 750;
    
    // Timeout for write operations in milliseconds.
    private long writeTimeoutMs = 2_000;
    
    // Underlying data connection.
    private final AsyncIoConnection innerConnection;

    /**
     * Window advertised in our own hello frames; the constructor keeps it within 1..63.
     */
    private final int suggestedWindowSizeNofFrames;

    /**
     * The data observer reads it to drop frames after a close or loss, and transmitReceiveAsync
     * refuses work unless it is Connected.
     */
    private ConnectionState connectionState = ConnectionState.NotConnected;

    private ObserverRegistration dataReceivedListenerRegistration;
    private ObserverRegistration connectionLostListenerRegistration;

    /**
     * Non-null while a transmit/receive operation runs. It blocks a second operation, and the
     * connection-lost observer sets it to tell the running loop.
     */
    private Holder<Boolean> pendingTransmitReceiveConnectionLost;

    /**
     * Rejects window suggestions outside 1..63; the connection is only stored here, not opened.
     */
    public TkBleTransport(AsyncIoConnection connection, int suggestedWindowSizeNofFrames) {
        if(suggestedWindowSizeNofFrames <= 0 || suggestedWindowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES) {
            throw new IllegalArgumentException();
        }
        this.innerConnection = connection;
        this.suggestedWindowSizeNofFrames = suggestedWindowSizeNofFrames;
    }

    
    // Subtracts <code>j</code> from <code>i</code>, modulo <code>TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS</code>.
    private static int TK_BLE_TRANSPORT_FRAMEID_MINUS(int i, int j) {
        // Example: FRAMEID_MINUS(3, 120) adds 127 because 3 < 120, so the result is 130 - 120 =
        // 10.
        return (i<j ? i+TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS : i) - j;
    }
    
    // Checks whether frame id <code>j</code> lies at most <code>chunkLengthMax</code> frames after <code>i</code>.
    private static boolean TK_BLE_TRANSPORT_IS_IN_WINDOW(int i, int j, int chunkLengthMax) {        
        // Example: i = 120, j = 5 and chunkLengthMax = 63 unroll j to 132, and 132 <= 183, so j
        // lies in the window; j equal to i also counts.
        return j+(j<i?TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS:0) <= i+chunkLengthMax;        
    }
    
    private static int TK_BLE_TRANSPORT_NEXT_FRAME_ID(int frameId) {
        // Wraps 126 to 0, so the invalid id 127 is never assigned as a frame number.
        return (frameId + 1) % TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
    }

    /**
     * Removes both inner-connection observers so that the next connectAsync registers fresh ones.
     * It also clears rxInFramesQueue and cancels its pending dequeues, so a waiting loop or
     * negotiation does not keep waiting.
     */
    private void cleanup() {   
        if (connectionLostListenerRegistration != null) {
             connectionLostListenerRegistration.close();
             connectionLostListenerRegistration = null;
        }

        if (dataReceivedListenerRegistration != null) {
            dataReceivedListenerRegistration.close();
            dataReceivedListenerRegistration = null;
        }

        rxInFramesQueue.clearAndCancelPending();
    }

    /**
     * Parses a hello laid out as [type, version, size low, size high, window, flags, 0xff].
     * Anything unusable gives null, but a well-formed hello with version 1 or less or a size under
     * 20 throws IOException. expectRequestConfirmation must match whether the flags byte is
     * nonzero: true for a peer's request, false for a reply to ours.
     */
    private static HelloFrameData decodeHelloFrame(byte[] response, boolean expectRequestConfirmation) {
        if (response == null) {
            return null;
        }

        // A header-only response (version 1) specifies neither the maximum frame size nor a window size.
        if(response.length == FRAME_HEADER_SIZE) {
            // Treated as a version 1 peer with 20-byte frames and a window of 16; version 1 later
            // stops currentMaxFrameSize from being raised.
            return new HelloFrameData(1, 20, TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES);
        }

        if(response.length < 6) {
            Log.i(LOG_TAG, "Unexpected hello response length.");
        } else if(response[response.length-1] != TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR) {
            Log.i(LOG_TAG, "Unexpected hello response indicator.");
        } else if((response[response.length-2] != 0) != expectRequestConfirmation) {
            Log.i(LOG_TAG, "Unexpected hello response flags.");
        }
        // Analyze hello response.
        else if (response[0] == TK_BLE_CONTROL_FRAME_TYPE_Hello) {
            int version = response[1];
            if (version <= 1)
                throw sneakyThrow(new IOException());

            // Little-endian 16-bit value, for example bytes 0xF4 0x01 give 0x01F4 = 500.
            int maxFrameDataSize = (response[2] & 0xFF) + ((response[3] & 0xFF) << 8);
            if (maxFrameDataSize < 20)
                throw sneakyThrow(new IOException());

            // Window size, falling back to the default if the peer doesn't specify one.
            int windowSizeNofFrames =
                    4 < response.length-2
                            ? (response[4] & 0xFF)
                            : TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES;

            // A six-byte hello has no window byte (4 < 6 - 2 is false) and gets the default. A
            // window of 0 becomes 1, and anything above 63 becomes 63.
            if(windowSizeNofFrames < 1) {
                windowSizeNofFrames = 1;
            } else if(windowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES) {
                windowSizeNofFrames = TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES;
            }

            return new HelloFrameData(version, maxFrameDataSize, windowSizeNofFrames);
        } else {
            Log.i(LOG_TAG, "Unexpected hello response message type.");
        }

        return null;
    }

    /**
     * Builds the seven-byte layout that decodeHelloFrame reads. With requestConfirmation, the
     * flags byte holds 0x80 plus the id two past lastTransmittedFrameNo, so it is nonzero and the
     * peer treats the frame as a request. Without it the flags are 0, which is what a reply must
     * carry.
     */
    private byte[] encodeHelloControlFrame(HelloFrameData helloFrameData, boolean requestConfirmation) {
        return new byte[] {
                TK_BLE_CONTROL_FRAME_TYPE_Hello,
                (byte)helloFrameData.getVersion(),

                (byte)(helloFrameData.getWillAcceptMaxFrameSize() & 0xff),
                (byte)((helloFrameData.getWillAcceptMaxFrameSize()>>8) & 0xff),

                (byte)helloFrameData.getWindowSizeNofFrames(),

                (byte)((requestConfirmation
                    ? (TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation | TK_BLE_TRANSPORT_NEXT_FRAME_ID(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo)))
                    : 0)),

                TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR
        };
    }

    /**
     * Payload per data frame after the two header bytes, e.g. 18 bytes at the initial frame size
     * of 20.
     */
    private int getFrameMaxPayloadSize()
    {
        return currentMaxFrameSize - FRAME_HEADER_SIZE;
    }

    /**
     * Sends our hello (version 2, size 0xffff, suggested window) and waits up to readTimeoutMs for
     * a reply, repeating until a reply decodes with a zero flags byte. Empty or undecodable
     * replies just retry. A decode that throws, or a cancellation, fails the loop, and
     * connectAsync then closes.
     */
    private Promise<Void> negotiateParametersAsync(CancellationToken token)
    {
        return Async.loopAsync(
                () -> Async.firstAsync(() ->
                        innerConnection.transmitAsync(
                                encodeHelloControlFrame(
                                        new HelloFrameData(
                                                TK_BLE_TRANSPORT_VERSION,
                                                0xffff,
                                                suggestedWindowSizeNofFrames),
                                        true),
                                token))
                .continueAsyncOnUi(v -> rxInFramesQueue.dequeueAsync(readTimeoutMs, token))
                .continueOnUi(response -> {
                    if (response == null || response.value == null)
                        return LoopResult.Continue;

                    token.throwIfCancellationRequested();

                    // A header-only reply decodes as a version 1 peer and ends negotiation.
                    peerParameters = decodeHelloFrame(response.value, false);
                    if (peerParameters == null)
                        return LoopResult.Continue;
                    currentWindowSizeNofFrames = peerParameters.getWindowSizeNofFrames();

                    return LoopResult.Break;
                })
        );
    }

    // Transmits and receives data.    
    private Promise<byte[]> transmitReceiveAsync(byte[] dataToTransmit, boolean responseExpected, CancellationToken token) {
        // An empty array is rejected, but null is allowed and means receive only. A pending
        // operation is reported before the connection state is checked.
        if (dataToTransmit != null && dataToTransmit.length == 0)
        {
            return Async.PromiseFromException(new IllegalArgumentException());
        }

        if (pendingTransmitReceiveConnectionLost != null)
        {
            return Async.PromiseFromException(new IllegalStateException("operation already pending"));
        }

        if (connectionState != ConnectionState.Connected)
        {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        // A pure receive first hands out payloads left from earlier frames, such as ones that
        // arrived during a transmit, without using the link.
        if (responseExpected && dataToTransmit == null)
        {
            byte[] bufferedResponse = rxOutBuffer.poll();
            if (bufferedResponse != null) {
                return Async.PromiseFromResult(bufferedResponse);
            }
        }

        // This holder marks the operation as pending and is also what the connection-lost observer
        // sets to true.
        Holder<Boolean> connectionLostHolder = pendingTransmitReceiveConnectionLost = new Holder<>(false);
        int dataToTransmitLength = dataToTransmit == null ? 0 : dataToTransmit.length;
        Holder<Integer> ackedOffsetHolder = new Holder<>(0);
        // The window starts right after the last frame sent, so frame numbering continues across
        // operations.
        Holder<Integer> windowStartHolder = new Holder<>(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo));
        Holder<Integer> sendLoopCounterHolder = new Holder<>(0);
        Holder<Integer> sentOffsetHolder = new Holder<>(0);
        Holder<Integer> retransmitCounterHolder = new Holder<>(0);
        // Without an expected response, receiving counts as already done, so only confirmation of
        // the data can end the loop. With no data, transmission counts as done from the start.
        Holder<Boolean> receivedNewHolder = new Holder<>(!responseExpected);
        Holder<Boolean> transmitDoneHolder = new Holder<>(dataToTransmit == null || dataToTransmitLength == 0);

        // All per-operation state lives in these holders so that the asynchronous steps share and
        // update it.
        return Async.firstWithAsyncStackTraceEnabled(false)
            .continueAsyncOnUi(new TransmitReceiveContinuation(
                    this,
                    windowStartHolder,
                    dataToTransmit,
                    sentOffsetHolder,
                    dataToTransmitLength,
                    connectionLostHolder,
                    token,
                    ackedOffsetHolder,
                    retransmitCounterHolder,
                    receivedNewHolder,
                    sendLoopCounterHolder,
                    transmitDoneHolder,
                    responseExpected));
    }

    // Checks whether frameId lies in the range [baseFrameId, i), modulo the number of frame ids.
    static boolean isFrameIdInWindow(int baseFrameId, int i, int frameId) {
        // Example: baseFrameId 120, i 5 and frameId 2 unroll to j = 132 and k = 129, and 120 <=
        // 129 < 132, so 2 is inside; a frameId equal to i is outside.
        int j = i < baseFrameId
            ? i + TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS
            : i;

        int k = frameId < baseFrameId
            ? frameId + TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS
            : frameId;

        return k >= baseFrameId && k < j;
    }

    @Override
    public Promise<Void> closeAsync() {
        // The state becomes NotConnected before cleanup, so the data observer drops frames that
        // arrive during shutdown.
        boolean wasConnected = connectionState == ConnectionState.Connected;
        connectionState = ConnectionState.NotConnected;

        cleanup();

        Promise<Void> disconnectPromise;
        if (wasConnected) {
            // The disconnect control frame is sent only if the link was Connected. Sending it and
            // the 50 ms pause share one 500 ms token, and a failure is only logged.
            CancellationToken disconnectTimeoutCt = CancellationTokens.fromTimeout(500);
            disconnectPromise = innerConnection.transmitAsync(new byte[] { TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect }, disconnectTimeoutCt)
                .continueAsyncOnUi(v -> Async.delayAsync(50, disconnectTimeoutCt))
                .catchOnUi(e -> {
                    // Discard errors, will disconnect anyway.
                    Log.i(LOG_TAG, "Couldn\'t send disconnect frame to BLE peer. " + e.getMessage());
                    return null;
                });
        } else {
            disconnectPromise = Async.first();
        }

        // Runs whether or not the disconnect step succeeded, so the inner connection is closed in
        // both cases.
        return disconnectPromise.continueAsyncOnUiWithAsyncResult(ar -> {
            // Always try to close anyway, to ensure we're in a disconnected state.
            return innerConnection.closeAsync();
        });
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {
        if(connectionState != ConnectionState.NotConnected) {
            return Async.PromiseFromException(new IllegalStateException("already connected"));
        }
        // Observers are registered only when absent; cleanup sets them to null, so a reconnect
        // after a close registers fresh ones.
        if(connectionLostListenerRegistration == null) {
            connectionLostListenerRegistration = innerConnection.getOnConnectionLost().addObserver(
                    nil -> {
                        // Marks the running operation, if there is one, so that its loop fails
                        // with ConnectionLostException on its next pass; then drops to
                        // NotConnected and removes the observers.
                        Holder<Boolean> pendingConnectionLost = pendingTransmitReceiveConnectionLost;
                        if (pendingConnectionLost != null) {
                            pendingConnectionLost.value = true;
                        }
                        connectionState = ConnectionState.NotConnected;
                        cleanup();
                    }
            );
        }
        if(dataReceivedListenerRegistration == null) {
            dataReceivedListenerRegistration = innerConnection.getOnDataReceived().addObserver(indata -> {

                // is disconnecting
                if(connectionState == ConnectionState.NotConnected) {
                    return;
                }

                rxInFramesQueue.enqueue(indata);
            });
        }

        // Cleared so that parameters from an earlier connection don't carry over.
        peerParameters = null;

        connectionState = ConnectionState.Connecting;
        return Async.firstAsync(() -> innerConnection.connectAsync(cancellationToken))
            .continueAsyncOnUi(v -> {
                // Connected is set before negotiating so that, if negotiation fails, closeAsync
                // sees a connected link and sends the disconnect frame.
                connectionState = ConnectionState.Connected;

                return negotiateParametersAsync(cancellationToken);
            })
            .catchAsyncOnUi(e -> closeAsync().continueOnUi(v -> {
                throw e;
            }));
    }

    /**
     * Handles one pass of the loop: a non-null holder carries a received frame, and null is
     * handled as a receive timeout. It applies the peer's acknowledgement, accepts or rejects the
     * peer's data, then sends the next chunk or a bare acknowledgement. It returns that transmit's
     * promise, or a completed one when nothing needs sending.
     */
    public Promise processReceivedFrame(
            Holder<Boolean> confirmationRequestedHolder, CancellationToken cts, Holder<Integer> windowStartHolder, Holder<Integer> ackedOffsetHolder, Holder<Integer> sentOffsetHolder,
            Holder<Integer> retransmitCounterHolder, Holder<Boolean> receivedNewHolder, Holder<Boolean> awaitingAckHolder, boolean isWaitingForAck,
            int dataToTransmitLength, Holder<Integer> sendLoopCounterHolder, byte[] dataToTransmit, Holder<Boolean> transmitDoneHolder,
            Holder<byte[]> receivedFrameHolder) {
        if(receivedFrameHolder != null) {
            byte[] rxFrame = receivedFrameHolder.value;

            // Check minimum frame length.
            int rxFrameLength = rxFrame.length;
            if(rxFrameLength < FRAME_HEADER_SIZE)
                throw sneakyThrow(new IOException());

            // Parse frame header.
            int rxFrameId = rxFrame[rxFrameLength - 2] & 0xff;
            // The last byte is the id the peer acknowledges, with 0x80 set when the peer saw
            // package loss; 0xff here marks a control frame instead.
            int ackedFrameIdAndFlags = rxFrame[rxFrameLength - 1] & 0xff;
            int ackedFrameId = ackedFrameIdAndFlags & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;

            // Check for control frame.
            if(ackedFrameIdAndFlags == TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR) {
                // In a control frame the second-to-last byte holds the hello flags, and nonzero
                // means the peer asks for our parameters. We answer with flags 0, like any hello
                // reply. A control frame that doesn't decode falls through to the data handling
                // below.
                if (rxFrameId != 0) {
                    // Analyze hello request of the peer and answer it.
                    HelloFrameData possibleHelloResponseFrameData = decodeHelloFrame(rxFrame, true);
                    if(possibleHelloResponseFrameData != null) {
                        this.peerParameters = possibleHelloResponseFrameData;

                        currentWindowSizeNofFrames = possibleHelloResponseFrameData.getWindowSizeNofFrames();

                        byte[] helloFrame = encodeHelloControlFrame(new HelloFrameData(
                                TK_BLE_TRANSPORT_VERSION,
                                0xFFFF,
                                suggestedWindowSizeNofFrames),
                                false);

                        confirmationRequestedHolder.value = false;
                        return innerConnection.transmitAsync(helloFrame, cts);
                    }
                }
            }
            // Check for valid transmitted frame ID.
            else if (ackedFrameId != TK_BLE_TRANSPORT_INVALID_FRAMEID) {
                // Only acknowledgements for frames still in flight, from windowStart up to the
                // next id to send, move the window.
                if(isFrameIdInWindow(windowStartHolder.value, TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), ackedFrameId)) {
                    // Example: windowStart 120 and ack 2 confirm FRAMEID_MINUS(2, 120) + 1 = 10
                    // frames. At 18 bytes each, ackedOffset grows by 180, which can exceed the
                    // data length after a short final chunk; hence the >= comparisons elsewhere.
                    int confirmedChunks = TK_BLE_TRANSPORT_FRAMEID_MINUS(ackedFrameId, windowStartHolder.value) + 1;
                    windowStartHolder.value = TK_BLE_TRANSPORT_NEXT_FRAME_ID(ackedFrameId);
                    ackedOffsetHolder.value += confirmedChunks * getFrameMaxPayloadSize();
                    if ((ackedFrameIdAndFlags & TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss) != 0) {
                        // Peer detected package loss; resend everything after the confirmed frame.
                        lastTransmittedFrameNo = ackedFrameId;
                        // Together with rewinding lastTransmittedFrameNo, the next frame reuses id
                        // ackedFrameId + 1 and resends from the first unconfirmed byte.
                        sentOffsetHolder.value = ackedOffsetHolder.value;
                        retransmitCounterHolder.value = 0;
                        Log.i(LOG_TAG, "Peer detected package loss after frame " + ackedFrameId + "; retransmitting.");
                    }
                }
                else
                {
                    // c is windowStart minus 63, modulo 127; windowStart 10 gives 74. Acks for the
                    // 63 ids before the window repeat earlier confirmations and are ignored
                    // silently; only other ids are logged.
                    int c;
                    if(windowStartHolder.value >= TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES) {
                        c = windowStartHolder.value - TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES;
                    } else {
                        c = windowStartHolder.value + TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS - TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES;
                    }

                    if(!isFrameIdInWindow(c, windowStartHolder.value, ackedFrameId)) {
                        Log.d(LOG_TAG, "Peer confirmed unexpected frame ID; expected between " + c + " and " + windowStartHolder.value + " but received " + ackedFrameId + "; ignoring.");
                    }
                }
            }

            // Handle frame with data.
            int rxDataFrameId = rxFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;
            // The sender's id without the 0x80 flag; 127 means the frame carries no data.
            if(rxDataFrameId != TK_BLE_TRANSPORT_INVALID_FRAMEID) {
                int expectedFrameId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);

                // The peer's request bit is kept so that this pass sends a frame even if there is
                // no new data.
                confirmationRequestedHolder.value = (rxFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation) != 0;

                // If received packet had the expected number...
                if(rxDataFrameId == expectedFrameId) {
                    // Only the exact next id is accepted. Its payload is buffered, and our next
                    // frame acknowledges it without the loss flag.
                    rxOutBuffer.add(Arrays.copyOfRange(rxFrame, 0, rxFrameLength-2));
                    lastReceivedFrameNo = rxDataFrameId;
                    receivedNewHolder.value = true;
                    awaitingAckHolder.value = false;
                }
                else if(TK_BLE_TRANSPORT_IS_IN_WINDOW(lastReceivedFrameNo, rxDataFrameId, TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES))
                {
                    // An id up to 63 ahead means frames were missed. Our acknowledgement of
                    // lastReceivedFrameNo then carries the loss flag and goes out at once, so the
                    // peer can resend from there.
                    awaitingAckHolder.value = true;

                    // Request retransmission.
                    confirmationRequestedHolder.value = true;
                    Log.i(LOG_TAG, "Packages lost, retransmitting; expected " + expectedFrameId + ", received " + rxDataFrameId + ".");
                }
                else {
                    // Ignore frame (do not forward to the application).
                    awaitingAckHolder.value = false;
                    Log.i(LOG_TAG, "Received unexpected frame ID; ignoring; expected " + expectedFrameId + ", received " + rxDataFrameId + ".");
                }
            }
            else if (rxFrameLength != FRAME_HEADER_SIZE) {
                // A frame without a data id must be header-only; extra bytes fail the operation.
                throw sneakyThrow(new IOException());
            }
        }
        else
        {
            int expectedFrameId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);
            if (isWaitingForAck)
            {
                // Only when sent bytes are still unconfirmed: rewind to the first unconfirmed
                // frame and shrink the window to three quarters, e.g. 16 becomes 12, 8 becomes 6,
                // and 6 stays 6.
                if (sentOffsetHolder.value > ackedOffsetHolder.value) {
                    lastTransmittedFrameNo = TK_BLE_TRANSPORT_FRAMEID_MINUS(windowStartHolder.value, 1);
                    sentOffsetHolder.value = ackedOffsetHolder.value;
                    retransmitCounterHolder.value = 0;

                    currentWindowSizeNofFrames = Math.max(currentWindowSizeNofFrames * 3 / 4, TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES);

                    Log.i(LOG_TAG, "Receive timeout while expecting frame " + expectedFrameId + ". Requesting retransmission. " +
                            "New window size: " + currentWindowSizeNofFrames + " frames");
                } else {
                    Log.i(LOG_TAG, "Receive timeout while expecting frame " + expectedFrameId + ".");
                }
            }
        }

        // Nothing needs to be sent if all data is sent and the peer didn't request a confirmation.
        if(!confirmationRequestedHolder.value && sentOffsetHolder.value >= dataToTransmitLength) {
            return Async.first();
        }

        // If all data sent so far has been confirmed by the peer, check whether larger frames can be sent by now.
        if(sendLoopCounterHolder.value.intValue() == ackedOffsetHolder.value.intValue()) {
            // sendLoopCounter holds the furthest offset ever sent, so equality with ackedOffset
            // means nothing is in flight. The frame size changes only then, because confirmed
            // chunks are turned into bytes using the current payload size. Only peers of version 2
            // or later raise it, to the smaller of the link's and the peer's limits.
            if (peerParameters != null && peerParameters.getVersion() >= 2) {
                currentMaxFrameSize = Math.min(
                        innerConnection.getMaxFrameSize(),
                        peerParameters.getWillAcceptMaxFrameSize());
            }
        }

        // Example: with 50 bytes, 36 already sent and an 18-byte payload, min(18, 14) gives a
        // 14-byte chunk.
        int chunkLength =
            Math.min(getFrameMaxPayloadSize(),
            sentOffsetHolder.value >= dataToTransmitLength ?
                            0
                            : dataToTransmitLength - sentOffsetHolder.value);

        // Check that window size is not exceeded.
        if(TK_BLE_TRANSPORT_FRAMEID_MINUS(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), windowStartHolder.value) >= currentWindowSizeNofFrames) {
            // A bare acknowledgement still goes out while the window is full.
            Log.d(LOG_TAG, "Window size limit reached; pausing.");
            chunkLength = 0;
        }

        // ...create and send next frame.
        byte[] txFrame = new byte[chunkLength + FRAME_HEADER_SIZE];
        // Every outgoing frame acknowledges the last in-order frame received, flagged if a gap was
        // seen.
        int rxframeId = lastReceivedFrameNo;
        if (awaitingAckHolder.value)
            rxframeId |= TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss;

        // With no payload the data id is 127, so the frame acts as a pure acknowledgement.
        int txframeId;
        if (chunkLength == 0) {
            txframeId = TK_BLE_TRANSPORT_INVALID_FRAMEID;
        }
        else {
            txframeId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo);
            // Confirmation is requested on the last chunk and otherwise about once per half
            // window. With a window of 16, the counter climbs to 8 over unflagged frames; the next
            // frame carries the flag and resets the counter to 1.
            if (retransmitCounterHolder.value < currentWindowSizeNofFrames / 2
                    && sentOffsetHolder.value + chunkLength < dataToTransmitLength) {
                retransmitCounterHolder.value++;
            } else {
                retransmitCounterHolder.value = 1;
                txframeId |= TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation;
            }

            System.arraycopy(dataToTransmit, sentOffsetHolder.value, txFrame, 0, chunkLength);
            lastTransmittedFrameNo = txframeId & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;
            sentOffsetHolder.value += chunkLength;
            // sendLoopCounter only grows, so a rewind after loss still records how far data was
            // already sent.
            sendLoopCounterHolder.value = Math.max(sentOffsetHolder.value, sendLoopCounterHolder.value);
            // Once set, transmitDone stays true even after a rewind lowers sentOffset.
            transmitDoneHolder.value = transmitDoneHolder.value | (sentOffsetHolder.value >= dataToTransmitLength);
        }
        // The header order matches the parser: the second-to-last byte is our id and the last byte
        // is our acknowledgement.
        txFrame[txFrame.length - 1] = (byte) rxframeId;
        txFrame[txFrame.length - 2] = (byte) txframeId;

        // Each frame write gets its own writeTimeoutMs limit on top of the caller's token.
        return innerConnection.transmitAsync(txFrame, CancellationTokens.withTimeout(cts, (int) writeTimeoutMs));
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken token)
    {
        // Passes null data, so this operation only ever sends acknowledgement frames.
        return transmitReceiveAsync(null, true, token);
    }

    /**
     * Sets the timeout for read operations in milliseconds.
     */
    public void setReadTimeoutMs(long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public void setWriteTimeoutMs(long writeTimeoutMs) {
        this.writeTimeoutMs = writeTimeoutMs;
    }

    public Promise<byte[]> transceiveAsync(byte[] dataToTransmit, CancellationToken token)
    {
        return transmitReceiveAsync(dataToTransmit, true, token);
    }

    @Override
    public Promise<Void> transmitAsync(byte[] dataToTransmit, CancellationToken token)
    {
        // Completes once every byte is confirmed; data the peer sends meanwhile stays in
        // rxOutBuffer for a later receive.
        return transmitReceiveAsync(dataToTransmit, false, token)
                .asVoid();
    }

    // Exchanges frames until all data is confirmed and, if expected, a response was received.
    public Promise transmitReceiveLoopAsync(
            Holder<Integer> windowStartHolder, byte[] dataToTransmit, Holder<Integer> sentOffsetHolder, int dataToTransmitLength,
            Holder<Boolean> connectionLostHolder, CancellationToken token, Holder<Integer> ackedOffsetHolder,
            Holder<Integer> retransmitCounterHolder, Holder<Boolean> receivedNewHolder, Holder<Integer> sendLoopCounterHolder,
            Holder<Boolean> transmitDoneHolder, boolean responseExpected, Void v) {
        // Each pass gets fresh confirmation and loss flags, while the window and offset holders
        // persist across passes.
        return Async.loopAsync(() -> {
            Holder<Boolean> confirmationRequestedHolder = new Holder<>(false);
            Holder<Boolean> awaitingAckHolder = new Holder<>(false);
            // framesInFlight counts ids from windowStart to the next id, e.g. windowStart 120 and
            // lastTransmitted 124 give 5. When nothing more may be sent, the pass waits up to
            // readTimeoutMs; otherwise it passes a timeout of 0 so sending continues.
            int framesInFlight = TK_BLE_TRANSPORT_FRAMEID_MINUS(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo),
                    windowStartHolder.value);
            boolean isWaitingForAck = dataToTransmit == null || framesInFlight >= currentWindowSizeNofFrames
                    || sentOffsetHolder.value >= dataToTransmitLength;
            return Async.firstAsync(() -> {
                // Checked before each dequeue so a connection lost between passes fails at once; a
                // failed dequeue is also converted by ConnectionLostRethrower.
                if (connectionLostHolder.value) {
                    return Async.PromiseFromException(new ConnectionLostException());
                }
                return rxInFramesQueue.dequeueAsync(isWaitingForAck ? readTimeoutMs : 0L, token)
                        .catchOnUi(new ConnectionLostRethrower(connectionLostHolder));
            }).continueAsyncOnUi(new ProcessReceivedFrameContinuation(this, confirmationRequestedHolder, token,
                    windowStartHolder, ackedOffsetHolder, sentOffsetHolder, retransmitCounterHolder, receivedNewHolder,
                    awaitingAckHolder, isWaitingForAck, dataToTransmitLength, sendLoopCounterHolder, dataToTransmit,
                    transmitDoneHolder)).continueOnUi(v1 -> {
                // Ends once all data is acknowledged and, if a response is expected, an in-order
                // data frame has arrived; the result is then the oldest buffered payload.
                if (receivedNewHolder.value && ackedOffsetHolder.value >= dataToTransmitLength) {
                    return LoopResult.Break;
                }
                token.throwIfCancellationRequested();
                return LoopResult.Continue;
            }).catchOnUi(e -> {
                // Unwraps AsyncException so that the original exception type is tested.
                Exception syncSrcException;
                if (e instanceof AsyncException) {
                    syncSrcException = ((AsyncException) e).getSyncSrcException();
                } else {
                    syncSrcException = e;
                }
                // A lost connection or cancellation after everything was exchanged ends the loop normally.
                if (!(syncSrcException instanceof ConnectionLostException)
                        && !(syncSrcException instanceof CancellationException) || !receivedNewHolder.value
                        || !transmitDoneHolder.value) {
                    throw e;
                }
                return LoopResult.Break;
            });
        }).continueOnUi(v1 -> responseExpected ? rxOutBuffer.remove() : null).finallyOnUi(() -> {
            // Runs after success or failure. It marks the holder so later users see the operation
            // as over, and clearing the field lets the next operation start.
            connectionLostHolder.value = true;
            pendingTransmitReceiveConnectionLost = null;
        });
    }

    /**
     * Throws a checked exception without declaring it; the RuntimeException return type lets
     * callers write throw sneakyThrow(...) so the branch visibly ends.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Connecting lasts only while the inner connection opens; negotiation already runs in
     * Connected.
     */
    private enum ConnectionState {
        NotConnected,
        Connecting,
        Connected
    }

    /**
     * Immutable hello parameters, used for both our hello and the peer's. The maximum frame size
     * covers the whole frame, including the two header bytes.
     */
    private static class HelloFrameData {
        private final int version;
        private final int willAcceptMaxFrameSize;
        private final int windowSizeNofFrames;

        public HelloFrameData(int version, int willAcceptMaxFrameSize, int windowSizeNofFrames)
        {
            this.version = version;
            this.willAcceptMaxFrameSize = willAcceptMaxFrameSize;
            this.windowSizeNofFrames = windowSizeNofFrames;
        }

        public int getVersion()
        {
            return this.version;
        }

        public int getWillAcceptMaxFrameSize()
        {
            return this.willAcceptMaxFrameSize;
        }

        public int getWindowSizeNofFrames()
        {
            return this.windowSizeNofFrames;
        }
    }
}
