package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.utils.Holder;

/** Starts TkBleTransport's frame exchange loop with the state of one transmit/receive call. */
final class TransmitReceiveContinuation implements Func1<Void, Promise<byte[]>, RuntimeException> {

    private final TkBleTransport transport;
    private final Holder<Integer> windowStartHolder;
    private final byte[] dataToTransmit;
    private final Holder<Integer> sentOffsetHolder;
    private final int dataToTransmitLength;
    private final Holder<Boolean> connectionLostHolder;
    private final CancellationToken token;
    private final Holder<Integer> ackedOffsetHolder;
    private final Holder<Integer> retransmitCounterHolder;
    private final Holder<Boolean> receivedNewHolder;
    private final Holder<Integer> sendLoopCounterHolder;
    private final Holder<Boolean> transmitDoneHolder;
    private final boolean responseExpected;

    TransmitReceiveContinuation(TkBleTransport transport, Holder<Integer> windowStartHolder, byte[] dataToTransmit,
                                Holder<Integer> sentOffsetHolder, int dataToTransmitLength,
                                Holder<Boolean> connectionLostHolder, CancellationToken token,
                                Holder<Integer> ackedOffsetHolder, Holder<Integer> retransmitCounterHolder,
                                Holder<Boolean> receivedNewHolder, Holder<Integer> sendLoopCounterHolder,
                                Holder<Boolean> transmitDoneHolder, boolean responseExpected) {
        this.transport = transport;
        this.windowStartHolder = windowStartHolder;
        this.dataToTransmit = dataToTransmit;
        this.sentOffsetHolder = sentOffsetHolder;
        this.dataToTransmitLength = dataToTransmitLength;
        this.connectionLostHolder = connectionLostHolder;
        this.token = token;
        this.ackedOffsetHolder = ackedOffsetHolder;
        this.retransmitCounterHolder = retransmitCounterHolder;
        this.receivedNewHolder = receivedNewHolder;
        this.sendLoopCounterHolder = sendLoopCounterHolder;
        this.transmitDoneHolder = transmitDoneHolder;
        this.responseExpected = responseExpected;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Promise<byte[]> invoke(Void v) {
        return transport.transmitReceiveLoopAsync(windowStartHolder, dataToTransmit, sentOffsetHolder,
                dataToTransmitLength, connectionLostHolder, token, ackedOffsetHolder, retransmitCounterHolder,
                receivedNewHolder, sendLoopCounterHolder, transmitDoneHolder, responseExpected, v);
    }
}
