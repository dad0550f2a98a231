package com.evvelix.mlbluetoothsdk.online.models;

import com.evvelix.mlbluetoothsdk.database.entities.Encounter;

import java.util.ArrayList;

/**
 * Encounters of one region; eventsArrayList collects them, events is what is sent, and encounters
 * are the stored rows they were built from.
 */
public class EncounterAuditTrail {
  public EncounterEvent[] events;
  public transient ArrayList<EncounterEvent> eventsArrayList = new ArrayList<>();
  public transient ArrayList<Encounter> encounters = new ArrayList<>();
}
