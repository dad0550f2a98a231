/*
 * Static helpers over the LockCounter DAO that run database calls through AsyncJob. getLockCounter
 * loads a device's counter in the background and, when none is stored, builds a default one and
 * queues its insert. Updating the audit trail index also stamps lastCheckedDate with the current
 * time.
 */
package com.evvelix.mlbluetoothsdk.database;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.Date;

public class LockCounterData {
   private static LockCounter loadLockCounter(String deviceId) {
      return DatabaseML.getInstance().lockCounterDao().getCounterForDevice(deviceId);
   }

   public static LockCounter buildLockCounter(String deviceId) {
      LockCounter counter = new LockCounter();
      counter.deviceId = deviceId;
      // A new counter starts at index 0 with the current time in epoch milliseconds; no id is set
      // here, the table's autoincrement key supplies one on insert.
      counter.auditTrailCounter = 0;
      counter.lastCheckedDate = (new Date()).getTime();
      return counter;
   }

   public static void getLockCounter(String deviceId, MLCommandCallback<LockCounter> callback) {
      new AsyncJob.AsyncJobBuilder<LockCounter>()
         .doInBackground(() -> loadLockCounter(deviceId))
         .doWhenFinished(counter -> deliverLockCounter(callback, deviceId, counter))
         .create()
         .start();
   }

   public static void insertLockCounter(LockCounter counter) {
      AsyncJob.doInBackground(() -> saveLockCounter(counter));
   }

   private static void saveLockCounter(LockCounter counter) {
      DatabaseML.getInstance().lockCounterDao().insertLockCounter(counter);
   }

   // Creates and stores a fresh counter when none exists for the device yet.
   private static void deliverLockCounter(MLCommandCallback callback, String deviceId, LockCounter counter) {
      if (counter != null) {
         callback.result(counter, null);
      } else {
         LockCounter newCounter = buildLockCounter(deviceId);
         // The callback receives the new counter at once, before the queued insert has run, so an
         // immediate second lookup may still find nothing and build another.
         AsyncJob.doInBackground(() -> persistLockCounter(newCounter));
         callback.result(newCounter, null);
      }
   }

   public static void updateLockCounterAuditTrailIndex(String deviceId, int auditTrailIndex) {
      AsyncJob.doInBackground(() -> updateAuditTrailIndexForDevice(deviceId, auditTrailIndex));
   }

   private static void persistLockCounter(LockCounter counter) {
      DatabaseML.getInstance().lockCounterDao().insertLockCounter(counter);
   }

   private static void updateAuditTrailIndexForDevice(String deviceId, int auditTrailIndex) {
      // Each index update also resets lastCheckedDate to the current time.
      DatabaseML.getInstance().lockCounterDao().updateLockCounterForDeviceId(deviceId, auditTrailIndex, (new Date()).getTime());
   }
}
