package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Makes an NfcRelay before the relay doing the work is known: tags and state changes go to and
 * come from the relay given last to replace, and the relay completes as the promise given to
 * completeOn does.
 */
public class DeferredNfcRelaySource<T> {

    private final PromiseSource<T> completion = new PromiseSource<>();
    private final ObserverSubject<RelayState> stateChanged = new ObserverSubject<>();
    private final NfcRelay<T> nfcRelay;
    private NfcRelay<?> source;
    private ObserverRegistration sourceRegistration;

    public DeferredNfcRelaySource(byte[] uid) {
        this.nfcRelay = new NfcRelay<>(uid, (tagUid, connection) -> {
            if (source != null && source.getTagConsumer() != null) {
                source.getTagConsumer().invoke(tagUid, connection);
            }
        }, completion.getPromise(), stateChanged.getObservable());
    }

    public NfcRelay<T> getNfcRelay() {
        return nfcRelay;
    }

    public void replace(NfcRelay<?> relay) {
        if (sourceRegistration != null) {
            sourceRegistration.close();
        }
        source = relay;
        sourceRegistration = relay.getStateChanged() == null ? null
                : relay.getStateChanged().addObserver(stateChanged::invoke);
    }

    public void completeOn(Promise<T> promise) {
        promise.register(completion::setAsyncResult);
    }
}
