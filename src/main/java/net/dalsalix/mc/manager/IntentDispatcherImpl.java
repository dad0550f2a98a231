/*
 * Holds at most one intent listener in a field and forwards each dispatched intent to it
 * synchronously. Registering replaces any current listener, with a warning, and unregistering
 * clears it only for the same instance.
 */
package net.dalsalix.mc.manager;

import android.content.Intent;

import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.utils.Log;

/**
 * This implementation forwards intents to only one registered listener.
 *
 */
public class IntentDispatcherImpl implements IntentDispatcher {

    private static final String LOG_TAG =
            IntentDispatcherImpl.class.getSimpleName();

    private Action1<Intent, RuntimeException> listener;

    @Override
    public boolean dispatchIntent(Intent intent) {
        // Reading the field once means a listener cleared between the null check and the call
        // cannot cause a NullPointerException.
        Action1<Intent, RuntimeException> listener = this.listener;
        if (listener == null) {
            return false;
        }

        listener.invoke(intent);

        return true;
    }

    @Override
    public void registerIntentListener(Action1<Intent, RuntimeException> listener) {
        if (this.listener != null) {
            Log.w(LOG_TAG, "Intent listener already registered.");
        }

        this.listener = listener;
    }

    @Override
    public void unregisterIntentListener(Action1<Intent, RuntimeException> listener) {
        // The comparison is by identity, so an equal but different listener instance is not
        // removed.
        if (this.listener != listener) {
            Log.w(LOG_TAG, "Trying to remove unknown intent listener.");
            return;
        }

        this.listener = null;
    }

}
