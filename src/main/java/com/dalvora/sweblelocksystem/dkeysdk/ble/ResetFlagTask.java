/*
 * Runnable that clears BleScanFailedResolver.enablePending, so later STATE_OFF events don't
 * re-enable Bluetooth.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

final class ResetFlagTask implements Runnable {
  @Override public void run() {
    BleScanFailedResolver.enablePending = false;
  }
}
