package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.model.CloudMessage;

/**
 * Push messaging, handed in by the host (optional): the device's token, its changes and the
 * messages that arrive.
 */
public interface CloudMessagingManager {

    /** Values whose observers answer asynchronously whether they handled them. */
    interface AsyncObservable<T> {

        ObserverRegistration addObserver(Func1<T, Promise<Boolean>, ? extends Exception> observer);
    }

    AsyncObservable<CloudMessage> getAsyncMessageObservable();

    AsyncObservable<String> getAsyncTokenChangedObservable();

    Promise<String> getCloudMessagingTokenAsync();

    /** The last user signed off; the token is no longer needed. */
    void cloudMessagingTokenReleased();
}
