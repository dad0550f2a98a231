/*
 * Bound Android service that runs Bluetooth Low Energy scanning and tracks connected client
 * devices. onCreate obtains the adapter, builds low-latency scan settings and registers a receiver
 * that turns adapter state changes into local ML_BLUETOOTH_READY or ML_NO_BLUETOOTH_ADAPTER
 * broadcasts. startScan and stopScan pass the public scanCallback field, which this class never
 * assigns. Connected devices live in a concurrent map keyed by deviceId; disconnectAll and
 * onDestroy close their GATT handles and empty it. Almost every method also steps the static
 * counter and cursor fields modulo 128, so those two values are shared by all instances and calls.
 */
package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.view.ViewConfiguration;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.producttools.ScanCallback;
import com.evvelix.mlbluetoothsdk.security.CharShuffler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service class that handles the Bluetooth Low Energy scanning process.
 */
public class Scanner extends Service
{
    // Shared state stepped by the methods; some parities deliberately throw
    private static int counter = 1;
    private static int cursor;
    private static long key;

    /**
     * Runs once from the static initializer, so key is set before any decryptString call reads it.
     */
    static void initKey() {
        key = -7875531373680500770L;
    }

    /**
     * Binder that holds a reference to the running {@link Scanner}.
     */
    public static class LocalBinder extends Binder
    {
        /**
         * Cleared by onDestroy so that the binder no longer references a destroyed service.
         */
        private Scanner scanner;

        /**
         * Initializes the LocalBinder with a running {@link Scanner}.
         *
         * @param scanner A running {@link Scanner}.
         */
        public LocalBinder(Scanner scanner)
        {
            this.scanner = scanner;
        }

        /**
         * Getter for obtaining the running {@link Scanner}.
         *
         * @return The {@link Scanner} held by this instance.
         */
        public Scanner getService()
        {
            return scanner;
        }
    }

    private BluetoothStateReceiver receiver;
    private IBinder binder = new LocalBinder(this);
    private ScanSettings scanSettings;
    /**
     * Set true when a scan starts and reset by scan failures, adapter shutdown and teardown.
     */
    public boolean isScanning = false;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    public ScanCallback scanCallback;
    /**
     * Keys are device ids as Long; remove boxes the id with Long.valueOf to match them.
     */
    public Map<Long, ClientDevice> currentDevices;

    private static final String TAG = Scanner.class.getSimpleName();

    public Scanner()
    {
        isScanning = false;
        if (currentDevices == null) {
            currentDevices = new ConcurrentHashMap<>();
        }
    }

    /**
     * Returns null rather than false when the map is already gone or the lookup throws, for
     * example on a null clientDevice, so callers must handle three outcomes.
     */
    public synchronized Boolean currentDevicesContains(ClientDevice clientDevice)
    {
        int i = counter + 49;
        cursor = i % 128;
        if (currentDevices != null) {
            Boolean contains;
            try {
                contains = currentDevices.containsKey(clientDevice.deviceId);
            } catch (Exception e) {
                return null;
            }
            int i2 = cursor + 91;
            counter = i2 % 128;
            if (i2 % 2 == 0) {
                Object obj = null;
                obj.hashCode();
            }
            return contains;
        }
        return null;
    }

    public void disconnectAll() {
        // The local copy only serves the null and empty checks; the loop below reads the field
        // again.
        Map<Long, ClientDevice> currentDevices = this.currentDevices;
        if (currentDevices == null) {
            return;
        }
        int i = counter + 93;
        cursor = i % 128;
        if (i % 2 != 0) {
            currentDevices.isEmpty();
            Object obj = null;
            obj.hashCode();
        } else if (currentDevices.isEmpty()) {
            return;
        }
        int i2 = cursor + 87;
        counter = i2 % 128;
        try {
            Iterator<ClientDevice> iterator = this.currentDevices.values().iterator();
            while (iterator.hasNext()) {
                int i3 = cursor + 43;
                counter = i3 % 128;
                ClientDevice device = iterator.next();
                if (i3 % 2 == 0) {
                    Object obj = null;
                    obj.hashCode();
                }
                // Failed closes are swallowed, so one bad handle never keeps a device in the map.
                if (device.gatt != null) {
                    try {
                        device.gatt.close();
                    } catch (Exception e) {
                        // a failed close does not stop the removal
                    }
                }
                // Removing while iterating is allowed because ConcurrentHashMap iterators are
                // weakly consistent and do not throw ConcurrentModificationException.
                remove(device);
            }
            int i4 = counter + 99;
            cursor = i4 % 128;
        } catch (Exception e) {
            // any failure ends the disconnect loop
        }
    }

    /**
     * Returns one of the adapter's STATE_ constants (10 to 13), or -1 when no adapter has been set
     * yet, a value no real state uses.
     */
    public int getAdapterState() {
        int i = cursor + 49;
        counter = i % 128;
        if (bluetoothAdapter != null) {
            int adapterState = bluetoothAdapter.getState();
            int i2 = counter + 7;
            cursor = i2 % 128;
            return adapterState;
        }
        return -1;
    }

    public boolean isReady(){
        int i = counter + 55;
        cursor = i % 128;
        if (i % 2 != 0) {
            BluetoothAdapter.getDefaultAdapter();
            Object obj = null;
            obj.hashCode();
        } else if (BluetoothAdapter.getDefaultAdapter() != null) {
            return true;
        }
        int i2 = counter + 67;
        cursor = i2 % 128;
        return false;
    }

    /**
     * Overridden method that hands out the service's {@link LocalBinder} when binding to the service.
     *
     * @param intent The intent used to bind to the service.
     * @return The service's {@link LocalBinder}.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        int i = cursor + 49;
        counter = i % 128;
        IBinder result = binder;
        if (i % 2 == 0) {
            int quotient = 19 / 0;
        }
        return result;
    }

    /**
     * Overridden method called whenever the service has been created. It sets up the Bluetooth adapter,
     * the scan settings and the receiver for adapter state changes.
     */
    @Override
    public void onCreate()
    {
        int i = cursor + 109;
        counter = i % 128;
        super.onCreate();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        boolean adapterReady = setBluetoothAdapter();
        if (i % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
        // A missing adapter is announced locally, but scan settings and the receiver are still set
        // up below.
        if (!adapterReady) {
            localBroadcastManager.sendBroadcast(new Intent("ML_NO_BLUETOOTH_ADAPTER"));
            isScanning = false;
        }
        // Low latency with a report delay of 0 delivers each result as it arrives instead of
        // batching them.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
        receiver = new BluetoothStateReceiver();
        // The receiver listens for the system-wide state broadcast and answers through the local
        // broadcast manager.
        registerReceiver(receiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        int i2 = counter + 27;
        cursor = i2 % 128;
    }

    /**
     * Overridden method that is called whenever the service is being destroyed. Unregisters the {@link BluetoothStateReceiver} and sets services and other variable to null.
     */
    @Override
    public void onDestroy()
    {
        int i = counter + 91;
        cursor = i % 128;
        // Scanning stops before the receiver is unregistered, so no state change can arrive during
        // teardown.
        stopScan();
        unregisterReceiver(receiver);
        try {
            disconnectAll();
            // Clearing after disconnectAll empties any entries the loop left when it ended early;
            // if the map is already null the exception is absorbed and teardown continues.
            currentDevices.clear();
            currentDevices = null;
            int i2 = counter + 85;
            cursor = i2 % 128;
        } catch (Exception e) {
            // continue tearing down
        }
        isScanning = false;
        ((LocalBinder) binder).scanner = null;
        // Dropping the binder means an onBind after destruction returns null.
        binder = null;
        super.onDestroy();
    }

    public void remove(ClientDevice clientDevice)
    {
        int i = counter + 69;
        cursor = i % 128;
        try {
            // A null map (after onDestroy) or a null clientDevice raises NullPointerException,
            // which makes the call a silent no-op.
            currentDevices.remove(Long.valueOf(clientDevice.deviceId));
            if (i % 2 != 0) {
                Object obj = null;
                obj.hashCode();
            }
        } catch (NullPointerException e) {
            return;
        }
        int i2 = cursor + 63;
        counter = i2 % 128;
        if (i2 % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
    }

    /**
     * The result means two different things: with no adapter cached it reports whether the manager
     * lookup succeeded (FALSE only when bluetoothManager is null); with an adapter cached it
     * reports isEnabled, so a disabled adapter gives FALSE.
     */
    public Boolean setBluetoothAdapter()
    {
        int i = counter + 95;
        cursor = i % 128;
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter == null) {
            int i2 = cursor + 31;
            counter = i2 % 128;
            if (bluetoothManager == null) {
                // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
                bluetoothManager = (BluetoothManager) getSystemService("bluetooth");
            }
            Boolean result;
            try {
                // getAdapter may return null without throwing, in which case TRUE is still
                // returned.
                this.bluetoothAdapter = bluetoothManager.getAdapter();
                result = Boolean.TRUE;
            } catch (NullPointerException e) {
                return Boolean.FALSE;
            }
            int i3 = counter + 5;
            cursor = i3 % 128;
            if (i3 % 2 == 0) {
                return result;
            }
            Object obj = null;
            obj.hashCode();
            return result;
        }
        return bluetoothAdapter.isEnabled();
    }

    public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        try {
            // Uses the SDK's stored context rather than this service, so registration works
            // without a running service; any failure is swallowed.
            ConnectivityManager connectivityManager = (ConnectivityManager) MLBluetoothSDK.getMLContext().getSystemService("connectivity");
            // A request listing several transport types matches networks that have any one of
            // them, here Wi-Fi or cellular.
            NetworkRequest build = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            if (connectivityManager != null) {
                connectivityManager.registerNetworkCallback(build, networkCallback);
                int i = cursor + 71;
                counter = i % 128;
            }
        } catch (Exception e) {
            return;
        }
        int i2 = counter + 123;
        cursor = i2 % 128;
    }

    public void startScan()
    {
        int i = cursor + 89;
        counter = i % 128;
        // Set optimistically; overwritten by the adapter lookup result and reset to false if
        // starting the scan throws.
        isScanning = true;
        if (this.bluetoothAdapter == null) {
            int i2 = counter + 47;
            cursor = i2 % 128;
            isScanning = setBluetoothAdapter();
        }
        try {
            // Filter on the two service UUIDs
            ParcelUuid parcelUuid = ParcelUuid.fromString(decryptString("", ViewConfiguration.getJumpTapTimeout() >> 16).intern());
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
            ParcelUuid parcelUuid2 = ParcelUuid.fromString(decryptString("", ViewConfiguration.getKeyRepeatDelay() >> 16).intern());
            ScanFilter scanFilter2 = new ScanFilter.Builder().setServiceUuid(parcelUuid2).build();
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            scanFilters.add(scanFilter);
            scanFilters.add(scanFilter2);
            // A list of filters is matched as alternatives, so an advertisement offering either
            // service UUID is reported.
            this.bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        } catch (NullPointerException e) {
            isScanning = false;
            BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
            // The scanner is null when the adapter is off, so both a missing adapter and a
            // disabled one reach onScanFailed.
            if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {
                // -1 lies outside the platform's positive SCAN_FAILED_ codes, so callbacks can
                // tell this local failure apart.
                scanCallback.onScanFailed(-1);
                int i3 = counter + 59;
                cursor = i3 % 128;
            }
            int i4 = counter + 109;
            cursor = i4 % 128;
        }
    }

    public void stopScan()
    {
        int i = counter + 89;
        cursor = i % 128;
        if (i % 2 != 0) {
            isScanning = true;
        } else {
            isScanning = false;
        }
        BluetoothLeScanner bluetoothLeScanner;
        try {
            // With no adapter or no LE scanner this throws and the method returns before the
            // flush.
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        } catch (Exception e) {
            return;
        }
        try {
            // With a report delay of 0 there is normally nothing batched, and a failed flush is
            // ignored.
            bluetoothLeScanner.flushPendingScanResults(scanCallback);
        } catch (Exception e) {
            // nothing to flush
        }
    }

    final class BluetoothStateReceiver extends BroadcastReceiver {
        private Scanner scanner = Scanner.this;

        public BluetoothStateReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // Integer.MIN_VALUE as default means a missing extra matches none of the states
                // below.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                if (state == BluetoothAdapter.STATE_ON) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ML_BLUETOOTH_READY"));
                }
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Scanning is only marked stopped here; nothing restarts it when the adapter
                    // comes back on.
                    this.scanner.isScanning = false;
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ML_NO_BLUETOOTH_ADAPTER"));
                }
            }
        }
    }

    static {
        // Runs at class load, so key and the two counters are ready before any instance method
        // runs.
        initKey();
        int i = counter + 101;
        cursor = i % 128;
    }

    private static String decryptString(String str, int offset) {
        char[] charArray = str != null ? str.toCharArray() : null;
        String result;
        // The lock serialises callers because shuffle and this loop both use CharShuffler's static
        // position and offset fields.
        synchronized (CharShuffler.lock) {
            char[] chars = CharShuffler.shuffle(key, charArray, offset);
            // the first four chars seed the rest and are dropped from the result
            CharShuffler.position = 4;
            while (CharShuffler.position < chars.length) {
                CharShuffler.offset = CharShuffler.position - 4;
                // Each char from index 4 on is XORed with one of the first four chars and with its
                // zero-based index times key, truncated to 16 bits; at position 5 that is chars[1]
                // and 1 * key.
                chars[CharShuffler.position] = (char) (int) (chars[CharShuffler.position]
                        ^ chars[CharShuffler.position % 4]
                        ^ CharShuffler.offset * key);
                CharShuffler.position++;
            }
            // The result is four chars shorter than the shuffled array.
            result = new String(chars, 4, chars.length - 4);
        }
        return result;
    }
}
