package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action2;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;

import net.dalsalix.nfc.IsoDepConnection;

/**
 * Ties a running relay's completion promise to one tag uid, a consumer for fresh tag connections
 * and a stream of state changes.
 */
public class NfcRelay<T> {

    public interface TagConsumer
            extends Action2<byte[], IsoDepConnection, RuntimeException> {
    };

    private final byte[] uid;
    private final TagConsumer tagConsumer;
    private final Promise<T> completedPromise;
    private final Observable<RelayState> stateChanged;

    public NfcRelay(byte[] uid,
                    TagConsumer tagConsumer,
                    Promise<T> completedPromise,
                    Observable<RelayState> stateChanged) {
        this.uid = uid;
        this.tagConsumer = tagConsumer;
        this.completedPromise = completedPromise;
        this.stateChanged = stateChanged;
    };

    public static <T> NfcRelay<T> fromPromise(byte[] uid,
                                              Promise<T> completedPromise) {
        DeferredNfcRelaySource<T> deferredNfcRelaySource = new DeferredNfcRelaySource<>(uid);
        deferredNfcRelaySource.completeOn(completedPromise);
        return deferredNfcRelaySource.getNfcRelay();
    }

    /**
     * A null completion promise stays null; uid, consumer and state stream are shared with this
     * relay.
     */
    public NfcRelay<Void> asVoid() {
        return new NfcRelay<Void>(
                this.uid,
                this.tagConsumer,
                this.completedPromise != null ? this.completedPromise.asVoid() : null,
                this.stateChanged);
    };

    /**
     * The continued relay keeps this relay as its source; only completion follows the
     * continuation's promise. A completion promise is required here.
     */
    public <TChild> NfcRelay<TChild> continueAsyncOnUi(final Func1<T, Promise<TChild>, ? extends Exception> continuation) {
        DeferredNfcRelaySource<TChild> continuedRelaySource = new DeferredNfcRelaySource<>(uid);
        continuedRelaySource.replace(this);
        continuedRelaySource.completeOn(getCompletedPromise().continueAsyncOnUi(continuation));
        return continuedRelaySource.getNfcRelay();
    }

    /**
     * The continued relay is first backed by this relay and is switched to the relay returned by
     * the continuation. Its completion follows that inner relay's promise.
     */
    public <TChild> NfcRelay<TChild> continueAsyncOnUiWithRelay(final Func1<T, NfcRelay<TChild>, ? extends Exception> continuation) {
        DeferredNfcRelaySource<TChild> continuedRelaySource = new DeferredNfcRelaySource<>(uid);
        continuedRelaySource.replace(this);
        continuedRelaySource.completeOn(getCompletedPromise().continueAsyncOnUi(new Func1<T, Promise<TChild>, Exception>() {
            @Override
            public Promise<TChild> invoke(T input) throws Exception {
                NfcRelay<TChild> relay = continuation.invoke(input);
                continuedRelaySource.replace(relay);
                return relay.getCompletedPromise();
            }
        }));
        return continuedRelaySource.getNfcRelay();
    }

    public Promise<T> getCompletedPromise() {
        return completedPromise;
    }

    public Observable<RelayState> getStateChanged() {
        return stateChanged;
    }

    public TagConsumer getTagConsumer() {
        return tagConsumer;
    }

    public byte[] getUid() {
        return uid;
    }
}
