package net.dalsalix.mc.manager;

import android.content.Intent;

import com.zallevo.mobile.utils.Action1;

/**
 * Forwards intents within the application.
 *
 */
public interface IntentDispatcher {

    /**
     * Forwards the specified intent.
     *
     * @param intent
     * @return
     *  True if the intent could be passed, false otherwise.
     */
    boolean dispatchIntent(Intent intent);

    /**
     * Registers the specified intent listener.
     *
     * @param listener
     */
    void registerIntentListener(Action1<Intent, RuntimeException> listener);

    /**
     * Removes the specified listener.
     *
     * @param listener
     */
    void unregisterIntentListener(Action1<Intent, RuntimeException> listener);

}
