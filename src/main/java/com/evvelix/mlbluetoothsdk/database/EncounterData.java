/*
 * Static helpers that run Encounter database work off the calling thread through AsyncJob: saves
 * and deletes are queued without any completion signal, while getEncounters loads every encounter
 * in the background and passes the list to the callback with a null second argument.
 */
package com.evvelix.mlbluetoothsdk.database;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.List;

public class EncounterData {
   private static List loadEncounters() {
      return DatabaseML.getInstance().encounterDao().getAllEncounters();
   }

   private static void storeEncounter(Encounter encounter) {
      DatabaseML.getInstance().encounterDao().insertEncounter(encounter);
   }

   public static void deleteEncounter(Encounter encounter) {
      // Only queues the deletion; callers cannot tell when it finished.
      AsyncJob.doInBackground(() -> removeEncounter(encounter));
   }

   public static void deleteForDeviceId(String deviceId) {
      AsyncJob.doInBackground(() -> removeEncountersForDevice(deviceId));
   }

   private static void removeEncounter(Encounter encounter) {
      DatabaseML.getInstance().encounterDao().delete(encounter);
   }

   private static void removeEncountersForDevice(String deviceId) {
      DatabaseML.getInstance().encounterDao().deleteForId(deviceId);
   }

   public static void getEncounters(MLCommandCallback<List<Encounter>> callback) {
      // The background step returns the full list, and doWhenFinished hands it to
      // deliverEncounters, which never reports an error.
      new AsyncJob.AsyncJobBuilder<>().doInBackground(() -> loadEncounters())
         .doWhenFinished((AsyncJob.AsyncResultAction<List>) encounters -> deliverEncounters(callback, encounters)).create().start();
   }

   public static void saveEncounter(Encounter encounter) {
      AsyncJob.doInBackground(() -> storeEncounter(encounter));
   }

   private static void deliverEncounters(MLCommandCallback callback, List encounters) {
      callback.result(encounters, null);
   }
}
