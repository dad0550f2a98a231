/*
 * Callback receiving an event as an integer type and a string id.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

public interface EventListener
{

    void onEvent(int type, String id);
}
