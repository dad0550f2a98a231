package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * This is a map, which automatically removes items when no more updates are
 * being received for a specified period of time.
 * Clients can register for change notifications on the map.
 */
public class ExpiringMap<K,V> {

    private static final String TAG = "ExpiringMap";
    private static final boolean DEBUG = false;

    /**
     * The timeout is in milliseconds. It is both the expiry age and the cleanup interval, so an
     * item may survive up to about twice the timeout after its last update.
     */
    private final long timeout;

    private final Map<K,V> innerMap;
    /**
     * Has the same keys as innerMap. A null value marks a fixed item that never expires.
     */
    private final Map<K,Long> lastSeen;

    private final ObserverSubject<Map<K,V>> observerSubject;

    public ExpiringMap(long timeout) {
        this.timeout = timeout;

        this.innerMap = new HashMap<>();
        this.lastSeen = new HashMap<>();
        this.observerSubject = new ObserverSubject<>();
    }

    /**
     * Runs on the scheduler the timer was started on. The map has no locking, so all access should
     * stay on that scheduler's thread.
     */
    private void cleanUp() {

        long now = System.currentTimeMillis();

        // Remove all items that have not been updated within the timeout.
        HashSet<Map.Entry<K, Long>> lastSeenCopy = new HashSet<>(lastSeen.entrySet());
        for (Map.Entry<K, Long> item : lastSeenCopy) {
            // A null timestamp marks a fixed item and is skipped. The loop runs over a copy
            // because remove() changes lastSeen.
            if (item.getValue() != null && item.getValue() + this.timeout < now) {
                remove(item.getKey());
            }
        }
    }

    // Handle to the timer that is used to remove items that have not been
    // updated recently.
    private Object timerHandle;

    private void startTimer() {

        // If the timer is already running, do nothing.
        if (this.timerHandle != null)
            return;

        // Start repeatedly removing old items.
        final AsyncScheduler scheduler = AsyncSchedulers.current();
        // A new identity per start means a stopped timer's pending runnable ends itself, even if a
        // new timer has started since.
        final Object handle = this.timerHandle = new Object();
        boolean posted = scheduler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // A different handle means this timer has been stopped or replaced.
                if (handle != timerHandle)
                    return;

                cleanUp();

                // The runnable reschedules itself, so there is only one repeating chain per
                // handle.
                scheduler.postDelayed(this, timeout);
            }

        }, timeout);

        // A rejected post is reported to the caller of put.
        if (posted == false)
            throw new RejectedExecutionException();
    }

    private void stopTimer() {

        // If the timer is already stopped, do nothing.
        if (this.timerHandle == null)
            return;

        // Stop timer handling (the runnable will catch it).
        this.timerHandle = null;
    }

    /**
     * Returns a copy of the map.
     */
    public Map<K,V> asMap() {
        return new HashMap<>(this.innerMap);
    }

    /**
     * Removes all items from the map.
     */
    public void clear() {

        this.innerMap.clear();
        this.lastSeen.clear();

        // Stop removing items. The next put will re-start the timer.
        this.stopTimer();

        // Listeners receive a copy, so changing it does not affect the map.
        this.observerSubject.invoke(asMap());
    }

    /**
     * Marks the specified item with {@code null}, so that it does not get
     * removed automatically after a certain period.
     */
    public void fixItem(K key) {

        // If the item does not exist, do nothing.
        if (!this.innerMap.containsKey(key))
            return;

        // A null timestamp exempts the item from cleanUp until unfixItem is called.
        this.lastSeen.put(key, null);
    }

    public V get(K key) {
        return this.innerMap.get(key);
    }

    public Observable<Map<K,V>> getObservable() {
        return this.observerSubject.getObservable();
    }

    /**
     * Adds an item to the map. Starts the timer if this is the first item.
     */
    public void put(K key, V value) {

        // The timer starts only when the map goes from empty to non-empty. This matches remove(),
        // which stops the timer once the map is empty.
        boolean mapWasEmpty = this.innerMap.isEmpty();
        boolean itemWasPresent = this.innerMap.containsKey(key);

        V previousValue = this.innerMap.get(key);
        this.innerMap.put(key, value);

        // Updating a fixed item keeps it fixed. Any other put refreshes the timestamp.
        if (!itemWasPresent || lastSeen.get(key) != null) {
            // Remember that the item just got updated.
            this.lastSeen.put(key, System.currentTimeMillis());
        }

        // Putting an equal value refreshes the timestamp without notifying listeners.
        if (previousValue == null || !previousValue.equals(value)) {
            // The value has changed - notify listeners.
            this.observerSubject.invoke(asMap());
        }

        // If the map was empty before, start the timer.
        if (mapWasEmpty)
            this.startTimer();
    }

    /**
     * Removes the specified item from the map.
     */
    public void remove(K key)
    {
        if (this.innerMap.containsKey(key))
        {
            this.innerMap.remove(key);
            this.lastSeen.remove(key);
            this.observerSubject.invoke(asMap());
        }

        // If the map is empty now, stop the timer.
        if (this.innerMap.isEmpty())
            this.stopTimer();
    }

    /**
     * Unmarks a key that was previously marked with {@link ExpiringMap#fixItem(Object)},
     * so that it can get removed automatically after a certain period again.
     */
    public void unfixItem(K key) {

        // If the item does not exist, do nothing.
        if (!this.lastSeen.containsKey(key))
            return;

        // Also works on items that are not fixed. For them it simply refreshes the timestamp.
        this.lastSeen.put(key, System.currentTimeMillis());
    }
}
