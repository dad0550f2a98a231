/*
 * Single boolean query, so a lambda can implement it, telling whether something is ready.
 */
package com.dalvora.sweblelocksystem.dkeysdk.api;

public interface ReadyCheck {

    boolean isReady();
}
