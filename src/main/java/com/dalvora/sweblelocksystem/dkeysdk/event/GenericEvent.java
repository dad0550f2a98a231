/*
 * Detector event with nothing of its own, built only through the implicit no-argument constructor.
 */
package com.dalvora.sweblelocksystem.dkeysdk.event;

public class GenericEvent extends DetectorEvent {

}
