package com.evvelix.mlbluetoothsdk.online.models;

import java.util.ArrayList;

/** Encounters of one region; eventsArrayList collects them, events is what is sent. */
public class EncounterAuditTrail {
  public EncounterEvent[] events;
  public transient ArrayList<EncounterEvent> eventsArrayList = new ArrayList<>();
}
