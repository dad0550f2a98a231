/*
 * Runs a low-latency BLE scan and forwards accepted lock advertisements to a ScanCallback2 through
 * connect, marking each as direct or network. startScan and stopScan set the scanning flag, and
 * every delayed task checks it before acting. All timers share one Handler: a 10 s watchdog
 * restarts the scan when an interval passes with no sightings, and a 25-minute refresh restarts
 * long scans. Some failure codes retry after 2 s or 3 s, and a 30 s count warns when starts pile
 * up. Failures go to BleScanFailedResolver, and single scan results clear its reported issue.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.ArrayList;
import java.util.List;

public class BleScanner2 {

	private static final String TAG             = "g";
	private        boolean      scanning        = false;
	/**
	 * Used only when deviceInfo allows filtered scans, the callback reports connected and the list
	 * is non-empty; on API 26+ service filters replace it. May be null.
	 */
	private        List<String> filterAddresses = new ArrayList<String>();
	/**
	 * Pending watchdog; null means none is armed, so the next startScanCheck arms a fresh one.
	 */
	private        Runnable     scanCheckTask   = null;
	/**
	 * Sightings since the watchdog last ran. Zero at check time while scanning triggers a restart.
	 */
	private        int          devicesFound    = 0;
	private        int          scanCheckInterval = 10000; //check every 10s
	private        Runnable     longScanTask    = null;
	/**
	 * Starts allowed in the 30 s window before a warning. scanFrequency is the current count,
	 * raised in countStartedScan and lowered by decrementTask 30 s later.
	 */
	private int  maxScanFrequency = 5;
	private int  scanFrequency    = 0;
	private Runnable decrementTask    = new Runnable() {
		@Override
		public void run() {
			decrementScanFreq();
		}
	};

	private Context         context;
	private DeviceInfo      deviceInfo;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner bluetoothLeScannerApi21;
	private ScanCallback2      callback;
	/**
	 * Created on the constructing thread, so the watchdog, refresh, retries and decrements all run
	 * on that thread's looper.
	 */
	private Handler            handler = new Handler();

	private BleScanFailedResolver resolver;

	public class ScanStatistics {
		private int alreadyStartedCount    = 0;
		private int internalErrorCount     = 0;
		private int appRegFailCount        = 0;
		private int notSupportedCount      = 0;
		private int scanStartCount         = 0;
		private int adapterNullCount       = 0;
		private int adapterDisabledCount   = 0;
		private int startExceptionCount    = 0;
		private int leScannerNullCount     = 0;
		private int tooManyScansCount      = 0;

		public void record(ScanEvent event) {
			switch (event) {
				case SCAN_FAILS_ALREADY_STARTED:
					alreadyStartedCount++;
					break;
				case SCAN_FAILS_INTERNAL_ERROR:
					internalErrorCount++;
					break;
				case SCAN_FAILS_APP_REG_FAIL:
					appRegFailCount++;
					break;
				case SCAN_FAILS_NOT_SUPPORTED:
					notSupportedCount++;
					break;
				case SCAN_STARTS:
					scanStartCount++;
					break;
				case ADAPTER_NULL:
					adapterNullCount++;
					break;
				case LE_SCANNER_NULL:
					leScannerNullCount++;
					break;
				case TOO_MANY_SCANS_STARTED:
					tooManyScansCount++;
					break;
				case ADAPTER_DISABLED:
					adapterDisabledCount++;
					break;
				case START_SCAN_EXCEPTION:
					startExceptionCount++;
					break;
			}
		}
	}

	private ScanStatistics stats = new ScanStatistics();

	enum ScanEvent {
		SCAN_FAILS_ALREADY_STARTED,
		SCAN_FAILS_INTERNAL_ERROR,
		SCAN_FAILS_APP_REG_FAIL,
		SCAN_FAILS_NOT_SUPPORTED,
		SCAN_STARTS,
		ADAPTER_NULL,
		LE_SCANNER_NULL,
		ADAPTER_DISABLED,
		START_SCAN_EXCEPTION,
		TOO_MANY_SCANS_STARTED
	}

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Counts non-security exceptions from startScan. Success does not reset it; it is reset only
	 * when it reaches 5.
	 */
	private        int         startFailures      = 0;
	private ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			startScanCheck();

			for (ScanResult result : results) {
				byte[] data;

				// Only manufacturer data under id 0xFFFF is read. A lookup that throws, or a
				// payload that is null or shorter than 5 bytes, ends processing of the rest of the
				// batch.
				try {
					data = result.getScanRecord().getManufacturerSpecificData(0xFFFF);
				} catch (Exception e) {
					return;
				}
				if ((data == null) || (data.length < 5)) {
					break;
				}
				// Batch results always go out as direct (network=false) and carry the raw
				// manufacturer payload and device name.
				callback.connect(result.getDevice().getAddress(), result.getRssi(), new ScanRecordData(result.getScanRecord().getManufacturerSpecificData(0xFFFF), result.getScanRecord().getDeviceName()), false);
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			Logger2.logError(TAG, String.format("onScanFailed, errorCode: %d", errorCode));

			// Every code is recorded; the resolver decides which codes count toward its report.
			resolver.recordScanFailure(errorCode);

			switch (errorCode) {
				// ALREADY_STARTED uses scheduleScanStart, which stops the scan and starts it again
				// 2 s later. The two error codes below retry after 3 s without stopping. Each
				// retry happens only while scanning is true.
				case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
					stats.record(ScanEvent.SCAN_FAILS_ALREADY_STARTED);
					if (scanning) {
						scheduleScanStart();
					}
					break;
				case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
					stats.record(ScanEvent.SCAN_FAILS_APP_REG_FAIL);
					if (scanning) {
						scheduleScanRestart();
					}
					break;
				case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
					stats.record(ScanEvent.SCAN_FAILS_INTERNAL_ERROR);
					if (scanning) {
						scheduleScanRestart();
					}
					break;
				// Unsupported and unknown codes are only logged and get no retry here.
				case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
					stats.record(ScanEvent.SCAN_FAILS_NOT_SUPPORTED);
					Logger2.logError(TAG, String.format("Could not start scanning, code %d", errorCode));
					break;
				default:
					Logger2.logError(TAG, String.format("Could not start scanning, code %d", errorCode));
					break;
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// A single result shows scanning works, so any reported BLE issue is withdrawn.
			resolver.clearIssue();
			startScanCheck();

			String uuid = "";

			// getServiceUuid throws when the record or its UUID list is missing or empty. That, a
			// null name, or a name not exactly 8 characters long drops the result.
			try {
				uuid = getServiceUuid(result);
				String deviceName = result.getScanRecord().getDeviceName();
				if (uuid == null || deviceName == null) {
					return;
				}

				if (deviceName.length() != 8) {
					return;
				}
			} catch (Exception e) {
				return;
			}

			// UUID.toString yields lowercase hex, so these lowercase constants match under exact
			// compareTo equality.
			String serviceArmUuid = "e7a60001-6639-429f-94fd-86de8ea26897";
			String serviceDisarmUuid = "e7a60003-6639-429f-94fd-86de8ea26897";
			String serviceUnlockUuid = "e7a60002-6639-429f-94fd-86de8ea26897";
			String serviceLockUuid = "e7a60004-6639-429f-94fd-86de8ea26897";

			String serviceLockBleUuid = "e7a60009-6639-429f-94fd-86de8ea26897";
			String serviceUnlockBleUuid = "e7a6000a-6639-429f-94fd-86de8ea26897";
			String serviceArmBleUuid = "e7a6000b-6639-429f-94fd-86de8ea26897";
			String serviceDisarmBleUuid = "e7a6000b-6639-429f-94fd-86de8ea26897";

			boolean network = false;

			// These four services are accepted at any time as direct results.
			if (uuid.compareTo(serviceArmUuid) == 0 ||
					uuid.compareTo(serviceDisarmUuid) == 0 ||
					uuid.compareTo(serviceUnlockUuid) == 0 ||
					uuid.compareTo(serviceLockUuid) == 0)
			{
				network = false;
			} else {
				// Other services are accepted only while the callback reports busy, and only if
				// they are in the second group, in which case network is true.
				if (!callback.isBusy()) {
					Logger2.logDebug(TAG, "Does not allow gw results!");
					return;
				}

				if (uuid.compareTo(serviceLockBleUuid) == 0||
						uuid.compareTo(serviceUnlockBleUuid) == 0||
						uuid.compareTo(serviceArmBleUuid) == 0||
						uuid.compareTo(serviceDisarmBleUuid) == 0)
				{
					network = true;
				} else {
					return;
				}
			}

			// The data passed here is the UUID string's bytes in the platform default charset, not
			// manufacturer data as in the batch path.
			callback.connect(result.getDevice().getAddress(), result.getRssi(), new ScanRecordData(uuid.getBytes(), result.getScanRecord().getDeviceName()), network);
		}

	};

	/**
	 * Stops now and restarts after 2 s. The delayed task rechecks scanning and the adapter, so a
	 * stopScan or the adapter turning off in between cancels the restart.
	 */
	private void scheduleScanStart() {
		if (bluetoothAdapter.isEnabled()) {
		internalStopScan();

		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (!scanning) {
					return;
				}
				if (bluetoothAdapter.isEnabled()) {
					internalStartScan();
				} else {
					stats.record(ScanEvent.ADAPTER_DISABLED);
				}
			}
		};
		handler.postDelayed(r,2000);
	} else {
		stats.record(ScanEvent.ADAPTER_DISABLED);
		}
	}

	/**
	 * getBluetoothLeScanner can return null when Bluetooth is off; internalStartScan fetches it
	 * again in that case. The resolver singleton registers its adapter receiver on first use.
	 */
	public BleScanner2(Context context, ScanCallback2 callback) {
		super();
		this.callback = callback;
		bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		bluetoothLeScannerApi21 = bluetoothAdapter.getBluetoothLeScanner();

		deviceInfo = new DeviceInfo();
		this.context = context;

		resolver = BleScanFailedResolver.getInstance(context);
	}

	/**
	 * One filter per service UUID; the platform reports results that match any filter in the list.
	 */
	private List<ScanFilter> buildServiceFilters() {

		List<ScanFilter> filters = new ArrayList<>();
		ScanFilter filterArm = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a60001-6639-429f-94fd-86de8ea26897"))
				.build();
		ScanFilter filterDisarm = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a60003-6639-429f-94fd-86de8ea26897"))
				.build();
		ScanFilter filterUnlock = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a60002-6639-429f-94fd-86de8ea26897"))
				.build();
		ScanFilter filterLock = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a60004-6639-429f-94fd-86de8ea26897"))
				.build();
		ScanFilter filterLockBle = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a60009-6639-429f-94fd-86de8ea26897"))
				.build();
		ScanFilter filterUnlockBle = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a6000a-6639-429f-94fd-86de8ea26897"))
				.build();
		ScanFilter filterArmBle = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a6000b-6639-429f-94fd-86de8ea26897"))
				.build();
		ScanFilter filterDisarmBle = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString("e7a6000b-6639-429f-94fd-86de8ea26897"))
				.build();

		filters.add(filterArm);
		filters.add(filterDisarm);
		filters.add(filterUnlock);
		filters.add(filterLock);

		filters.add(filterLockBle);
		filters.add(filterUnlockBle);
		filters.add(filterArmBle);
		filters.add(filterDisarmBle);


		return filters;
	}

    /**
     * SCAN_STARTS is recorded for every attempt, including those that return early below.
     */
    private void internalStartScan() {
		stats.record(ScanEvent.SCAN_STARTS);

		if (!bluetoothAdapter.isEnabled()) {
			Logger2.logDebug(TAG, "Bluetoothadapter was not enabled when running internalStartScan, returning!");
			stats.record(ScanEvent.ADAPTER_DISABLED);
			return;
		}

		// A missing LE scanner is fetched once more from a fresh adapter. If it is still null, the
		// attempt ends without arming the watchdog or refresh.
		if (bluetoothLeScannerApi21 == null) {
			stats.record(ScanEvent.LE_SCANNER_NULL);
			Logger2.logDebug(TAG, "mBluetoothLeScanner was null, trying to initialize!");
			bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			bluetoothLeScannerApi21 = bluetoothAdapter.getBluetoothLeScanner();
			if (bluetoothLeScannerApi21 == null) {
				Logger2.logDebug(TAG, "mBluetoothLeScanner was STILL null, returning!");
				return;
			}
		}
			Logger2.logDebug(TAG, "internalStartScan where isOffloadedFilteringSupported() = " + bluetoothAdapter.isOffloadedFilteringSupported());

			ScanSettings.Builder settings;

			settings = new ScanSettings.Builder();
			settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			List<ScanFilter> filters = new ArrayList<ScanFilter>();

			// Address filters need all four conditions and skip invalid addresses. Otherwise one
			// empty filter that matches every device is used.
			if (deviceInfo.canScanWithFilter() && callback.isConnected() && (filterAddresses != null) && (filterAddresses.size() > 0)) {
				Logger2.logDebug(TAG, "Filter on devices with addrs: ");
				for (String s : filterAddresses) {
					if (BluetoothAdapter.checkBluetoothAddress(s)) {
						Logger2.logDebug(TAG, "VALID addr: " + s);
						ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(s).build();
						filters.add(filter);
					} else {
						Logger2.logDebug(TAG, "INVALID addr: " + s);
					}
				}
			} else {
				Logger2.logDebug(TAG, "Scanning WITHOUT BLE addr filter!");
				filters.add((new ScanFilter.Builder()).build());
			}

			// From API 26 on, this replaces the list built above, so address filtering has no
			// effect there.
			if (Build.VERSION.SDK_INT >= 26) {

				filters = buildServiceFilters();

			}
			boolean ableToStart = true;

			// Counted before the attempt, so starts that throw still count toward the 30 s window.
			countStartedScan();

			try {
				bluetoothLeScannerApi21.startScan(filters, settings.build(), scanCallback);
			} catch (Exception e) {
				Logger2.logError(TAG, "Starting BLE scan threw exception: " + e.getMessage());

				// A SecurityException only disconnects and skips the follow-up below. Other
				// exceptions also raise startFailures: failures 1 to 4 only disconnect, while the
				// 5th releases the callback, disables the adapter and resets the count.
				if (e instanceof SecurityException) {
					callback.disconnect();
					ableToStart = false;
				} else {
					stats.record(ScanEvent.START_SCAN_EXCEPTION);
					callback.disconnect();

					startFailures++;

					if (startFailures >= 5) {
						callback.release();
						bluetoothAdapter.disable();
						startFailures = 0;
					}
				}
			}

			// Reached after a successful start or a non-security exception. It resets the
			// callback, arms or feeds the watchdog, and replaces the refresh.
			if (ableToStart) {
				callback.reset();
				startScanCheck();
				scheduleLongRunningRefresh();
			}
	}

	/**
	 * Like scheduleScanStart, but it does not stop first and waits 3 s.
	 */
	private void scheduleScanRestart()  {
		if (bluetoothAdapter.isEnabled()) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (!scanning) {
						return;
					}
					if (bluetoothAdapter.isEnabled()) {
						internalStartScan();
					} else {
						stats.record(ScanEvent.ADAPTER_DISABLED);
					}
				}
			};
			handler.postDelayed(r, 3000);
		} else {
			stats.record(ScanEvent.ADAPTER_DISABLED);
		}
	}

	/**
	 * Also cancels the pending long refresh, so that refresh cannot restart a stopped scan.
	 */
	private void internalStopScan() {
		Logger2.logDebug(TAG, "Running internalStopScan!");

		bluetoothLeScannerApi21.stopScan(scanCallback);
		cancelLongRunningRefresh();
	}
	/**
	 * Periodically checks that the scan finds devices and restarts it when none were found.
	 */
	private void startScanCheck() {
		// While a check is pending, each call counts as one sighting, including the call from
		// internalStartScan after a refresh. Otherwise a new check is armed with a zero count.
		if (scanCheckTask != null) {
			devicesFound++;
		} else {
			Logger2.logDebug(TAG, "Found a device or started scan with no runningScanCheck running");
			Logger2.logDebug(TAG, "Starting new runningScanCheck");
			devicesFound = 0;
			scanCheckTask = new Runnable() {

				@Override
				public void run() {
					// If nothing was seen while scanning, the check restarts the scan and drops
					// itself so the next start arms a new one. If scanning has stopped, it just
					// drops itself. Otherwise it resets and reposts: three results in an interval
					// log healthy (3), and the next interval starts at 0.
					if (devicesFound == 0 && scanning) {
						Logger2.logDebug(TAG, "runningScanCheck: Found ZERO devices while scanning, restarting scan with internalScanRestart!");
						scheduleScanStart();
						handler.removeCallbacks(scanCheckTask);
						scanCheckTask = null;
					} else if (scanning == false) {
						Logger2.logDebug(TAG, "runningScanCheck: Is not scanning anymore, disabling runScanChecker!");
						handler.removeCallbacks(scanCheckTask);
						scanCheckTask = null;
					} else {
						Logger2.logDebug(TAG, "runningScanCheck: Scan seems healthy (has found " + devicesFound + " devices)");
						devicesFound = 0;
						handler.postDelayed(scanCheckTask, scanCheckInterval);
					}
				}
			};
			handler.postDelayed(scanCheckTask, scanCheckInterval);
		}
	}

	/**
	 * Restarts a scan after 25 minutes.
	 */
	private void scheduleLongRunningRefresh() {
		//refresh after 25 minutes
		int secondsToWait = 1500000;
		// The value goes to postDelayed, so it is in milliseconds: 1,500,000 ms is 25 minutes.
		// Cancelling first keeps only one refresh queued.
		cancelLongRunningRefresh();
		longScanTask = new Runnable() {

			@Override
			public void run() {
				Logger2.logDebug(TAG, "Refreshing longrunning scan after " + secondsToWait + " ms");
				// The refresh does not repost itself; the restart's internalStartScan schedules
				// the next one.
				if (scanning) {
					Logger2.logDebug(TAG, "Was scanning, running internalScanRestart()");
					scheduleScanStart();
				} else {
					Logger2.logDebug(TAG, "Was NOT scanning, doing nothing");
				}
			}
		};

		handler.postDelayed(longScanTask, secondsToWait);
	}

	private void cancelLongRunningRefresh() {
		if (longScanTask != null) {
			handler.removeCallbacks(longScanTask);
		}
	}

	/**
	 * Does nothing when not scanning, so it cannot start a scan that was never requested.
	 */
	public void restartIfScanning() {
		if (scanning) {
			scheduleScanStart();
		}
	}

	/**
	 * Each start raises the count and queues one decrement 30 s later, so the count tracks starts
	 * in the last 30 s. Every start past 5 warns: the 6th and 7th starts within 30 s both log.
	 */
	private void countStartedScan() {
		scanFrequency++;
		Logger2.logDebug(TAG, "countStartedScan() - Current scan frequency: "+scanFrequency);
		handler.postDelayed(decrementTask, 30000);
		if (scanFrequency > maxScanFrequency) {
			reportScanFrequency(true);
		}
	}

	/**
	 * The all-clear is logged only when the count falls back to exactly 5, for example from 6 once
	 * the oldest start ages out.
	 */
	private void decrementScanFreq() {
		scanFrequency--;
		Logger2.logDebug(TAG, "decrementScanFreq() - Current scan frequency: "+scanFrequency);
		if (scanFrequency == maxScanFrequency) {
			reportScanFrequency(false);
		}
	}

	/**
	 * Returns the live list, not a copy, so changes affect the next scan start.
	 */
	public List<String> getFilterAddresses() {
		return filterAddresses;
	}

	/**
	 * scanning is set only after internalStartScan returns. True is returned whenever the adapter
	 * was enabled, even if the attempt returned early.
	 */
	public boolean startScan() {

		if (bluetoothAdapter.isEnabled()) {
			Logger2.logDebug(TAG, "Starting scan from startScan()");
			internalStartScan();
			scanning = true;
			return true;
		} else {
			// With the adapter off, nothing is scanned; the callback is released and disconnected,
			// and false is returned.
			stats.record(ScanEvent.ADAPTER_DISABLED);
			Logger2.logDebug(TAG, "Tried to START scan but BluetoothAdapter was not enabled!");
			scanning = false;
			callback.release();
			callback.disconnect();
			return false;
		}
	}

	/**
	 * callback.disconnect runs in every branch. The platform scan is stopped only when scanning
	 * was true and the adapter is on.
	 */
	public void stopScan() {
		if (scanning) {
			if (bluetoothAdapter.isEnabled()) {
					Logger2.logDebug(TAG, "Stopping scan from stopScan()!");
					internalStopScan();
					scanning = false;
					callback.disconnect();
			} else {
				scanning = false;
				Logger2.logDebug(TAG, "Tried to STOP scan but BluetoothAdapter was not enabled!");
				callback.disconnect();
			}
		} else {
			Logger2.logDebug(TAG, "Tried to STOP scan but isScanning was false - was scanning force stopped?!");
			callback.disconnect();
		}
	}

	/**
	 * Stores the given reference; null is accepted and turns address filtering off.
	 */
	public void setFilterAddresses(List<String> filterAddresses) {
		this.filterAddresses = filterAddresses;
	}

	/**
	 * Only the first advertised service UUID is used.
	 */
	private String getServiceUuid(ScanResult scanResult)
	{
		return scanResult.getScanRecord().getServiceUuids().get(0).getUuid().toString();
	}

	/**
	 * Only logs and counts; it never blocks or delays a start.
	 */
	private void reportScanFrequency(boolean high) {
		if (high) {
			stats.record(ScanEvent.TOO_MANY_SCANS_STARTED);
			Logger2.logError(TAG, "Scanning TOO much, Android OS may not allow this scan!");
		} else {
			Logger2.logError(TAG, "Not scanning too much anymore, starting a scan now should work!");
		}
	}


	// The name the connection manager uses for restartIfScanning.
	public void restartScan() {
		restartIfScanning();
	}
}
