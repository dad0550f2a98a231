package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.utils.Holder;

/** Hands a dequeued frame (null: none in time) to TkBleTransport.processReceivedFrame. */
final class ProcessReceivedFrameContinuation implements Func1<Holder<byte[]>, Promise<Void>, RuntimeException> {

    private final TkBleTransport transport;
    private final Holder<Boolean> confirmationRequestedHolder;
    private final CancellationToken token;
    private final Holder<Integer> windowStartHolder;
    private final Holder<Integer> ackedOffsetHolder;
    private final Holder<Integer> sentOffsetHolder;
    private final Holder<Integer> retransmitCounterHolder;
    private final Holder<Boolean> receivedNewHolder;
    private final Holder<Boolean> awaitingAckHolder;
    private final boolean isWaitingForAck;
    private final int dataToTransmitLength;
    private final Holder<Integer> sendLoopCounterHolder;
    private final byte[] dataToTransmit;
    private final Holder<Boolean> transmitDoneHolder;

    ProcessReceivedFrameContinuation(TkBleTransport transport, Holder<Boolean> confirmationRequestedHolder,
                                     CancellationToken token, Holder<Integer> windowStartHolder,
                                     Holder<Integer> ackedOffsetHolder, Holder<Integer> sentOffsetHolder,
                                     Holder<Integer> retransmitCounterHolder, Holder<Boolean> receivedNewHolder,
                                     Holder<Boolean> awaitingAckHolder, boolean isWaitingForAck,
                                     int dataToTransmitLength, Holder<Integer> sendLoopCounterHolder,
                                     byte[] dataToTransmit, Holder<Boolean> transmitDoneHolder) {
        this.transport = transport;
        this.confirmationRequestedHolder = confirmationRequestedHolder;
        this.token = token;
        this.windowStartHolder = windowStartHolder;
        this.ackedOffsetHolder = ackedOffsetHolder;
        this.sentOffsetHolder = sentOffsetHolder;
        this.retransmitCounterHolder = retransmitCounterHolder;
        this.receivedNewHolder = receivedNewHolder;
        this.awaitingAckHolder = awaitingAckHolder;
        this.isWaitingForAck = isWaitingForAck;
        this.dataToTransmitLength = dataToTransmitLength;
        this.sendLoopCounterHolder = sendLoopCounterHolder;
        this.dataToTransmit = dataToTransmit;
        this.transmitDoneHolder = transmitDoneHolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Promise<Void> invoke(Holder<byte[]> receivedFrameHolder) {
        return transport.processReceivedFrame(confirmationRequestedHolder, token, windowStartHolder,
                ackedOffsetHolder, sentOffsetHolder, retransmitCounterHolder, receivedNewHolder, awaitingAckHolder,
                isWaitingForAck, dataToTransmitLength, sendLoopCounterHolder, dataToTransmit, transmitDoneHolder,
                receivedFrameHolder);
    }
}
