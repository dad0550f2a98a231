/*
 * Sends in-process broadcasts through LocalBroadcastManager, either as a bare action or as a
 * BroadcastIntent whose typed extras are copied into an Intent. The static instance is the most
 * recently constructed broadcaster, and getInstance returns null until one has been constructed.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * EVENT BROADCASTER
 *
 * send messages as local broadcasts
 */

public class EventBroadcaster {

    private Context context;
    private BroadcastIntent pendingMessage;
    private static EventBroadcaster instance;

    public EventBroadcaster(Context context) {
        this.context = context;
        // Each construction replaces the shared instance.
        instance = this;
    }

    public static EventBroadcaster getInstance() {
        return instance;
    }

    public BroadcastIntent createBroadcast(String action) {
        pendingMessage = new BroadcastIntent(action);
        return pendingMessage;
    }

    // Action only
    public void sendAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // With content
    public void sendMessage(BroadcastIntent message) {
        Intent intent = new Intent(message.getAction());
        for(ExtraValue extra : message.getExtras()) {
            // Extras are copied in list order, so a key added twice keeps its last value.
            switch(extra.getType()) {
                case STRING:
                    // getDeviceName supplies the extra's key in the Intent.
                    intent.putExtra(extra.getDeviceName(), extra.getStringValue()); break;
                case LONG:
                    intent.putExtra(extra.getDeviceName(), extra.getLongValue()); break;
                case INT:
                    intent.putExtra(extra.getDeviceName(), extra.getIntValue()); break;
                default: break;
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
