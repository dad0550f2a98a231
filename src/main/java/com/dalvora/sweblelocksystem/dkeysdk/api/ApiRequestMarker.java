/*
 * Member-less interface that serves only as a type check target.
 */
package com.dalvora.sweblelocksystem.dkeysdk.api;

public interface ApiRequestMarker {
}
