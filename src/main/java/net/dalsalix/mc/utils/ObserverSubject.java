package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * The sending side of an Observable: invoke passes a value to every observer added before it.
 */
public class ObserverSubject<T> {

    private final List<Action1<T, ? extends RuntimeException>> observers = new ArrayList<>();

    private final Observable<T> observable = action -> {
        synchronized (observers) {
            observers.add(action);
        }
        return () -> {
            synchronized (observers) {
                observers.remove(action);
            }
        };
    };

    public Observable<T> getObservable() {
        return observable;
    }

    public void invoke(T value) {
        List<Action1<T, ? extends RuntimeException>> current;
        synchronized (observers) {
            current = new ArrayList<>(observers);
        }
        for (Action1<T, ? extends RuntimeException> observer : current) {
            observer.invoke(value);
        }
    }
}
