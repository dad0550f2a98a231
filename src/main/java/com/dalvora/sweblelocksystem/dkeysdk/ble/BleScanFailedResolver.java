/*
 * Watches BLE scan failures and raises one app-wide BLE-issue broadcast when scanning keeps
 * failing for real. recordScanFailure keeps the last five failures with timestamps. Once all five
 * are under a minute old and are internal or registration errors, it reports the issue. The
 * issueReported flag then blocks further reports until clearIssue sends the resolved broadcast.
 * Separately, a receiver registered on the first getInstance call re-enables the adapter 500 ms
 * after it turns off while enablePending is set. State lives in static fields and one lazily
 * created instance.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.Date;
import java.util.LinkedList;

public class BleScanFailedResolver {

  /**
   * Created when the class initialises, so it posts to the looper of that thread.
   */
  private static Handler handler = new Handler();
  private static BleScanFailedResolver instance;
  private static BluetoothAdapter bluetoothAdapter;
  private static Context context;
  /**
   * Window of at most five failures, oldest first.
   */
  private static LinkedList<ScanFail> scanFails;
  /**
   * Package-visible switch read on each STATE_OFF; ResetFlagTask clears it.
   */
  static boolean enablePending = false;
  /**
   * Set by reportIssue and cleared by clearIssue; it blocks repeat reports in between.
   */
  private boolean issueReported = false;

  private BleScanFailedResolver() {

  }

  /**
   * Only the first call's context is kept and used to register the receiver; contexts passed on
   * later calls are ignored.
   */
  public static BleScanFailedResolver getInstance(Context ctx) {
    if (instance == null) {
      instance = new BleScanFailedResolver();
      context = ctx;
      BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      bluetoothAdapter = manager.getAdapter();
      scanFails = new LinkedList<>();
      registerReceiver();
    }
    return instance;
  }

  private void resolveIfNeeded() {
    if (shouldResolve()) {
      reportIssue();
    }
  }

  private static void registerReceiver() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    context.registerReceiver(adapterReceiver, filter);
  }

  private void reportIssue() {
    Logger2.logDebug("BleScanFailedResolver", "resolveBt()");

    EventBroadcaster bus = EventBroadcaster.getInstance();
    BroadcastIntent intent = bus.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_BLE_ISSUE");
    intent.addInt("com.dalvora.sweblelocksystem.centrallib.action.EXTRA_BLE_ISSUE_SCANFAIL", 0);
    bus.sendMessage(intent);
    issueReported = true;
  }

  private boolean shouldResolve() {
    if (issueReported) {
      Logger2.logDebug("BleScanFailedResolver", "Has already reported BLE issue");
      return false;
    }

    Logger2.logDebug("BleScanFailedResolver", "shouldResolve()");
    // Exactly five entries are needed, which is the window's maximum.
    if (scanFails.size() < 5) {
      Logger2.logDebug("BleScanFailedResolver", "Too few(" + scanFails.size() + ") scanFails, need: 5");
      return false;
    } else {
      // Any entry older than 60 s or with a non-counted code vetoes the report. For example, five
      // internal errors within 40 s do report. One ALREADY_STARTED among them blocks the report
      // until newer failures push it out of the window.
      for (ScanFail scanFail : scanFails) {

        if (!isOlderThanMinute(scanFail) && isActualError(scanFail)) {
          //fail newer than 1 minute and is an actual error
        } else {
          Logger2.logDebug("BleScanFailedResolver", scanFail + " was too old or not actual error, should not resolve!");
          return false;
        }
      }
      Logger2.logDebug("BleScanFailedResolver", "All scanFails were new and actual errors, should resolve!");
      return true;
    }
  }

  /**
   * Only strictly more than 60,000 ms counts as old, so a failure exactly one minute old is still
   * new.
   */
  private boolean isOlderThanMinute(ScanFail fail) {
    long timeSince = new Date().getTime() - fail.getTime().getTime();
    if (timeSince > 60000) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only STATE_OFF acts. Other states, and a missing extra read as 0, are ignored.
   */
  private static void handleAdapterState(int state) {
    if (state == BluetoothAdapter.STATE_OFF) {
      Logger2.logDebug("BleScanFailedResolver", "BluetoothAdapter.STATE_OFF");
      if (enablePending) {
        Logger2.logDebug("BleScanFailedResolver", "Had just disabled adapter, will enable delayed!");
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            Logger2.logDebug("BleScanFailedResolver", "BT adaper enable!");
            bluetoothAdapter.enable();
          }
        }, 500);
      }
    }
  }

  private static final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        Logger2.logDebug("BleScanFailedResolver", "Received broadcast: ACTION_STATE_CHANGED");
        handleAdapterState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));
      }
    }
  };

  private class ScanFail {
    private Date time;
    private int errorCode;

    public ScanFail(Date now, int errorCode) {
      this.time = now;
      this.errorCode = errorCode;
    }

    public Date getTime() {
      return time;
    }

    @Override
    public String toString() {
      return "ScanFail{" +
          "time=" + time +
          ", errorCode=" + errorCode +
          '}';
    }
  }

  public void recordScanFailure(int errorCode) {
    //record scanFail
    Logger2.logDebug("BleScanFailedResolver", "onScanFailed: " + errorCode);
    // Dropping the oldest before adding keeps the window at five, so the sixth failure evicts the
    // first.
    if (scanFails.size() >= 5) {
      Logger2.logDebug("BleScanFailedResolver", "scanFails full, removing oldest with time: " + scanFails.get(0).getTime().toString());
      scanFails.removeFirst();
    }

    Logger2.logDebug("BleScanFailedResolver", "scanFails.add(" + new ScanFail(new Date(), errorCode) + ")");
    scanFails.add(new ScanFail(new Date(), errorCode));


    // Every failure re-evaluates the window, so a report can fire on the fifth qualifying failure.
    resolveIfNeeded();
  }

  /**
   * Does nothing unless an issue was reported, so frequent calls send at most one resolved
   * broadcast per report.
   */
  public void clearIssue() {
    if (issueReported) {
      issueReported = false;
      EventBroadcaster bus = EventBroadcaster.getInstance();
      bus.sendMessage(bus.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_BLE_ISSUE_RESOLVED"));
    }
  }

  /**
   * Only INTERNAL_ERROR and APPLICATION_REGISTRATION_FAILED count; ALREADY_STARTED,
   * FEATURE_UNSUPPORTED and other codes do not.
   */
  private boolean isActualError(ScanFail scanFail) {
    if (scanFail.errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR ||
        scanFail.errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
      return true;
    } else {
      return false;
    }
  }
}
