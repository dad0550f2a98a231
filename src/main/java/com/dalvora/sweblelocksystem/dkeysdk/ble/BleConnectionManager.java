/*
 * Tracks one Bluetooth LE lock connection on Android. A broadcast receiver follows adapter on/off,
 * bond and ACL link events, passes them to the gatt manager and sends app-wide broadcasts. Scan
 * results from the scanner reach scanDispatcher, which fans them out to the registered callbacks.
 * Registering the first callback starts a scan, and removing the last one stops it after one
 * second. connect, writeData and disconnect record deviceAddress, which the receiver and both
 * timers later read. initialize must run after the constructor, because it works on the static
 * instance that the constructor sets.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleConnectionManager {
	private static final String TAG = "c";

    private BleScanner2 scanner;
    private BleGattManager gattManager = null;
    private static BleConnectionManager instance;
    private Context context;

    /**
     * Static, so it is shared by every instance. It is set true or false only by ACL events for
     * the device matching deviceAddress, and is also cleared on adapter off and by the ACL timer.
     */
    public static boolean aclConnected = false;
    /**
     * Runs aclTimeoutTask 22 seconds after a GATT connect that found the ACL link up.
     */
    private DelayedTaskRunner aclTimer = new DelayedTaskRunner();
    /**
     * Runs noResponseTask. startDisconnectTimer posts it and disconnect cancels it.
     */
    private DelayedTaskRunner disconnectTimer = new DelayedTaskRunner();
    /**
     * Copy-on-write, so the loops in scanDispatcher iterate a snapshot even if callbacks are
     * registered or removed meanwhile.
     */
    private CopyOnWriteArrayList<ScanCallback2> scanCallbacks = new CopyOnWriteArrayList<>();
    private ScanCallback2 listener;
    /**
     * Last address passed to connect, writeData or disconnect. ACL events for other addresses are
     * ignored, and both timer tasks act on this address.
     */
    private String deviceAddress;

    private DeviceInfo bondHelper;

    /**
     * A non-null scanStopTask means a delayed stop is pending and the scan is still running.
     * registerScanCallback relies on this to decide whether it must start a scan.
     */
    private DelayedTaskRunner scanStopTimer = new DelayedTaskRunner();
    private Runnable scanStopTask = null;

    /**
     * Each construction replaces the static instance that initialize and the receiver's gatt
     * manager creation use.
     */
    public BleConnectionManager(Context context) {
        this.context = context;
        instance = this;
        bondHelper = new DeviceInfo();
    }

    /**
     * Only bonded devices whose address exactly equals (case-sensitive) one of the scanner's
     * filter addresses lose their bond. If no scanner exists yet, nothing is removed.
     */
    private void removeAssociatedBonds() {
        Logger2.logDebug(TAG, "Removing bond of associated devices");
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice dev : bondedDevices) {
            if (scanner != null) {
                for (String s : scanner.getFilterAddresses()) {
                    if (dev.getAddress().equals(s)) {
                        removeBond(dev);
                    }
                }
            }
        }
    }

    /**
     * Cancels the ACL timer first so it cannot fire after the adapter is gone. The disconnect
     * broadcast is sent only if the link was flagged up, and the flag is then cleared so a later
     * event does not repeat it.
     */
    private void onAdapterOff() {
        aclTimer.removeTask(aclTimeoutTask);
        if (aclConnected) {
            EventBroadcaster bb = EventBroadcaster.getInstance();
            BroadcastIntent intent = bb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SWE_LOCK_SYSTEM_CONNECTION_STATE_ACL_STATE_DISCONNECTED");
            bb.sendMessage(intent);
            aclConnected = false;
        }
    }

    private void onAdapterOn() {
        if (bondHelper.shouldRemovePairedDevicesOnBtOn())
            removeAssociatedBonds();
    }

    /**
     * Always broadcasts ACL disconnected. Only when bondHelper says so does it clear the flag and
     * force an active gatt state to DISCONNECTED. Otherwise aclConnected stays true.
     */
    private Runnable aclTimeoutTask = new Runnable() {

        @Override
        public void run() {
            Logger2.logDebug(TAG,"ACL timer expires");

            if (bondHelper.shouldDisconnectOnAclTimerExpire()) {
                EventBroadcaster bb = EventBroadcaster.getInstance();
                BroadcastIntent intent = bb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SWE_LOCK_SYSTEM_CONNECTION_STATE_ACL_STATE_DISCONNECTED");
                bb.sendMessage(intent);
                aclConnected = false;
                if (getState(deviceAddress) == ConnectionState.CONNECTED ||
                    getState(deviceAddress) == ConnectionState.DISCONNECTING ||
                	getState(deviceAddress) == ConnectionState.CONNECTED_CONFIGURING) {
                    setDisconnected(deviceAddress);
                }
            } else {
                EventBroadcaster bb = EventBroadcaster.getInstance();
                BroadcastIntent intent = bb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SWE_LOCK_SYSTEM_CONNECTION_STATE_ACL_STATE_DISCONNECTED");
                bb.sendMessage(intent);
            }
        }
    };

    /**
     * Fires 30 seconds after startDisconnectTimer unless disconnect cancelled it. It disconnects
     * only if the gatt manager still holds a peripheral for deviceAddress.
     * PeripheralNotFoundException from either call is logged, not rethrown.
     */
    private Runnable noResponseTask = new Runnable() {
        @Override
        public void run() {
			try {
				if (gattManager.hasPeripheral(deviceAddress)) {
					Logger2.logError(TAG, "disconenctionNoResponseTimoutTask Timer expired in response not received.. on valid peripheral");
					disconnect(deviceAddress);
				} else {
					Logger2.logError(TAG, "disconenctionNoResponseTimoutTask Timer expired in response not received.. on Invalid peripheral");
				}
			} catch (PeripheralNotFoundException e) {
				Logger2.logException(e, TAG, "");
			}
        }
    };

	/* The following are handled by connection manager */
    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        // Handles the four actions registered in initialize. Adapter events rebuild or tear down
        // scan state, and ACL events only count for the tracked deviceAddress.
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                Logger2.logDebug(TAG, "Received broadcast: ACTION_STATE_CHANGED");

                // A missing extra reads as 0, which matches no case, so only the gatt manager
                // hears of it.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger2.logDebug(TAG, "Received broadcast: Bluetooth adapter turned OFF");
                        onAdapterOff();
                        if(listener!=null) {
                        	listener.disconnect();
                    	}
                        if(scanDispatcher!=null){
                        	scanDispatcher.disconnect();
                        }
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.BLE_BT_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger2.logDebug(TAG, "Received broadcast: Bluetooth adapter turned ON");
                        onAdapterOn();
                        // Scanner and gatt manager are created here when initialize ran while the
                        // adapter was off. Existing ones are kept. settings comes from initialize.
                        if(scanner == null) {
                        	scanner = new BleScanner2(BleConnectionManager.this.context, scanDispatcher);
                    	}
                        if(gattManager == null){
                        	gattManager = new BleGattManager(BleConnectionManager.this.context, settings, instance);
                    	}
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.BLE_BT_ON");
                        break;
                    default:
                        break;
                }
                // Every adapter state, including intermediate ones, reaches the gatt manager after
                // local handling. On STATE_ON this includes a manager created just above.
                if(gattManager != null) {
                    gattManager.onAdapterStateChanged(state);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null) {
                	// Bond changes are forwarded for any device, not only deviceAddress.
                	gattManager.onBondStateChanged(bluetoothDevice.getAddress(), state);
                } else {
                	Logger2.logError(TAG,"Receveied ACTION_BOND_STATE_CHANGED with null bluetoothDevice");
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null) {
                	// Case-insensitive match against the tracked address. equalsIgnoreCase returns
                	// false when deviceAddress is still null, so the event is ignored.
                	if(bluetoothDevice.getAddress().equalsIgnoreCase(deviceAddress)) {
                		//Handle disconnect here
                        aclConnected = false;
                        Logger2.logDebug(TAG,"****ACTION_ACL_DISCONNECTED****, Do not connect before this event is received.");
                        // Only CONNECTED, DISCONNECTING and CONNECTED_CONFIGURING are forced to
                        // DISCONNECTED. A peripheral that is connecting or already disconnected
                        // keeps its state.
                        if(getState(deviceAddress) == ConnectionState.CONNECTED || 
                    	   getState(deviceAddress) == ConnectionState.DISCONNECTING || 
                    	   getState(deviceAddress) == ConnectionState.CONNECTED_CONFIGURING) {
                            setDisconnected(deviceAddress);
                        }
                        EventBroadcaster bb = EventBroadcaster.getInstance();
                        BroadcastIntent intent1 = bb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SWE_LOCK_SYSTEM_CONNECTION_STATE_ACL_STATE_DISCONNECTED");
                        intent1.addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ADDR", deviceAddress);
                        bb.sendMessage(intent1);
                        // The link is gone, so the pending ACL timeout is cancelled and
                        // aclTimeoutTask will not broadcast a second disconnect.
                        aclTimer.removeTask(aclTimeoutTask);

                	}
                } else {
                	Logger2.logError(TAG,"Receveied ACTION_ACL_DISCONNECTED with null bluetoothDevice");
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            	BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null) {
                	if(bluetoothDevice.getAddress().equalsIgnoreCase(deviceAddress)) {
                		//Handle connect here
                		aclConnected = true;
                		Logger2.logDebug(TAG,"****ACTION_ACL_CONNECTED****");
                	}
                } else {
                	Logger2.logError(TAG,"Receveied ACTION_ACL_CONNECTED with null bluetoothDevice");
                }
            }
        }
    };

    /**
     * Returns true and arms the ACL timer only when the link is flagged up. For example, a GATT
     * connect at t=0 with the link up runs aclTimeoutTask at t=22 s, unless ACL_DISCONNECTED or
     * adapter off cancels it first.
     */
    public boolean onGattConnected() {
        boolean aclOk = false;
        if (aclConnected) {
            aclTimer.postDelayed(aclTimeoutTask, 22000);
            aclOk = true;
        } else {
            Logger2.logDebug(TAG,"Gatt connected but no ACL connection!!!!!!!");
        }
        return aclOk;
    }

    /**
     * False when the device has no Bluetooth adapter or it is switched off.
     */
    private boolean isAdapterEnabled () {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Cancels the no-response timer before disconnecting, so it cannot fire a second disconnect
     * later. Without a gatt manager, only the address is recorded.
     */
    public void disconnect(String address) throws PeripheralNotFoundException {
    	this.deviceAddress = address;
        if(disconnectTimer != null) {
        	disconnectTimer.removeTask(noResponseTask);
        }
        if(gattManager != null) {
            Logger2.logDebug(TAG,"*****DISCONNECT");
            gattManager.disconnect2(address);
        }
        
    }

    /**
     * Calls the removeBond method by reflection, since it is not part of the public
     * BluetoothDevice API. Any failure is only logged.
     */
    private void removeBond(final BluetoothDevice removeDev){
        try {
            Method method = removeDev.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(removeDev, (Object[]) null);
        } catch (Exception e) {
            Logger2.logDebug(TAG, "Removing failed");
        }
    }

    /**
     * The callback given to every scanner, which fans scan events out to scanCallbacks.
     */
    ScanCallback2 scanDispatcher = new ScanCallback2() {

        @Override
        public void connect(String address, int rssi, ScanRecordData packetPdu, boolean isAlloy) {
            for (ScanCallback2 callback: scanCallbacks){
                // When isAlloy is set, the result goes only to callbacks that report busy.
                // Otherwise every registered callback gets it.
                if (isAlloy){
                    if (callback.isBusy()){
                        callback.connect(address, rssi, packetPdu, true);
                    }
                } else {
                    callback.connect(address, rssi, packetPdu,false);
                }
            }
        }

        // Called when a scan ends. It broadcasts scan stopped, tells each callback, empties the
        // list and drops any pending stop task, because the scan has already stopped.
        @Override
        public void disconnect() {
            Logger2.logDebug(TAG,"Received discoveryFinished, sending to CB and clearing list");
            EventBroadcaster bb = EventBroadcaster.getInstance();
            BroadcastIntent intent = bb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.BLE_SCAN_STOPPED");
            bb.sendMessage(intent);

            for (ScanCallback2 cb: scanCallbacks){
                cb.disconnect();
            }
            scanCallbacks.clear();
            scanStopTimer.removeTask(scanStopTask);
            scanStopTask = null;
        }

        // True only if every callback is connected. With no callbacks it is vacuously true.
        @Override
        public boolean isConnected() {
            for (ScanCallback2 callback: scanCallbacks){
                if (!callback.isConnected()){
                    return false;
                }
            }
            return true;
        }

        // True as soon as any one callback is busy.
        @Override
        public boolean isBusy() {
            for (ScanCallback2 callback: scanCallbacks){
                if (callback.isBusy()){
                    return true;
                }
            }
            return false;
        }

        // Broadcasts scan started before resetting each callback.
        @Override
        public void reset() {
            EventBroadcaster bb = EventBroadcaster.getInstance();
            BroadcastIntent intent = bb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.BLE_SCAN_STARTED");
            bb.sendMessage(intent);

            for (ScanCallback2 callback: scanCallbacks){
                callback.reset();
            }
        }

        @Override
        public void release() {
            for (ScanCallback2 callback: scanCallbacks){
                callback.release();
            }
        }

        // Returns "c-v2". It only identifies this dispatcher in log lines.
        @Override
        public String getAddress() {
            return TAG + "-v2";
        }
    };

    /**
     * Set by initialize and passed to every gatt manager, including one created later on STATE_ON.
     */
    private BleConfig settings;

    /**
     * Works on the instance from the constructor. Scanner and gatt manager are built only if the
     * adapter is on; otherwise the receiver builds them on STATE_ON. Each call registers the
     * receiver again.
     */
    public static BleConnectionManager initialize(BleConfig config) {
        instance.settings = config;
        if (instance.isAdapterEnabled()) {
        	instance.scanner = new BleScanner2(instance.context, instance.scanDispatcher);
            instance.gattManager = new BleGattManager(instance.context, instance.settings, instance);
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        instance.context.registerReceiver(instance.adapterReceiver, intentFilter);

        return instance;
    }

    /**
     * Does nothing until a scanner exists, which requires Bluetooth to have been on.
     */
    public void forceStartScan() {
        if(scanner == null) { 
        	Logger2.logError(TAG,"forceStartScan: mBleScannerv2 is null, ble not enabled? Not doing anything"); 
        	return; 
    	}
        
        scanner.startScan();
    }

    public void forceStopScan() {
        if(scanner == null) { 
        	Logger2.logError(TAG,"forceStopScan: mBleScannerv2 is null, ble not enabled? Not doing anything"); 
        	return; 
    	}
        
        scanner.stopScan();
    }

    /**
     * New filters take effect only after a scan restart, so the scan is restarted right away.
     */
    public void setDeviceFilters(List<String> deviceFilters) {
        if(scanner == null) { 
        	Logger2.logError(TAG,"setDeviceFilters: mBleScannerv2 is null, ble not enabled? Not doing anything"); 
        	return; 
    	}
        scanner.setFilterAddresses(deviceFilters);
        scanner.restartScan();
    }

    /**
     * The first callback starts a scan. If a stop is pending, it cancels the stop so the running
     * scan simply continues. A callback already in the list is ignored. An added callback that is
     * not yet connected restarts the scan.
     */
    public void registerScanCallback(ScanCallback2 callback){
        
        if(scanner == null) { 
        	Logger2.logError(TAG,"registerScanCb: mBleScannerv2 is null, ble not enabled? Not doing anything"); 
        	return; 
    	}
        
        // Example: a callback unregistered 400 ms ago left a pending stop. Registering one now
        // cancels that stop, and no new startScan happens.
        if (scanCallbacks.size() == 0){
            Logger2.logDebug(TAG,"registerScanCb: No existing callbacks, adding callback " + callback.getAddress());
            scanCallbacks.add(callback);
            if (scanStopTask != null) {
                scanStopTimer.removeTask(scanStopTask);
                scanStopTask = null;
                Logger2.logDebug(TAG,"registerScanCb - bleScanStopRunnable != null - scan already running, removing runnable!");
            } else {
                Logger2.logDebug(TAG,"registerScanCb - bleScanStopRunnable == null - scan stopped, starting scan!!");
                scanner.startScan();
            }
        } else {
            if (scanCallbacks.contains(callback)){
                Logger2.logDebug(TAG,"registerScanCb: Scan already contains callback for " + callback.getAddress()+", doing nothing!");
            } else {
                Logger2.logDebug(TAG,"registerScanCb: Scan already has at least 1 callback, adding callback " + callback.getAddress());
                scanCallbacks.add(callback);
                if (!callback.isConnected()){
                    scanner.restartScan();
                }
            }
        }
        for (ScanCallback2 cb: scanCallbacks){
            Logger2.logDebug(TAG,"CB >> " + cb.getAddress());
        }
    }

    /**
     * Removing the last callback schedules a stop 1000 ms later rather than stopping at once, so a
     * quick re-register keeps the scan running. Unknown callbacks are ignored.
     */
    public void unregisterScanCallback(ScanCallback2 callback){
        if(scanner == null) { 
        	Logger2.logError(TAG,"unregisterScanCb: mBleScannerv2 is null, ble not enabled? Not doing anything"); 
        	return; 
    	}
        
        if (scanCallbacks.contains(callback)){
            Logger2.logDebug(TAG,"unregisterScanCb: Scan contains callback for " + callback.getAddress()+", removing!");
            scanCallbacks.remove(callback);
            // A restart is needed only when other callbacks still depend on the scan and the
            // removed one was not connected.
            if (!callback.isConnected() && scanCallbacks.size() != 0){
                scanner.restartScan();
            }
            if (scanCallbacks.size() == 0){
                Logger2.logDebug(TAG,"unregisterScanCb: No remaining callbacks, starting STOP SCAN timer!");
                scanStopTask = new Runnable() {
                    @Override
                    public void run() {
                        // Clears its own reference after stopping, which tells
                        // registerScanCallback to start a fresh scan next time.
                        scanner.stopScan();
                        scanStopTask = null;
                    }
                };
                scanStopTimer.postDelayed(scanStopTask,1000);
            }
        } else {
            Logger2.logDebug(TAG,"unregisterScanCb: Does not contain callback for " + callback.getAddress()+", disregarding!");
        }
        if (scanCallbacks.size() > 0){
            Logger2.logDebug(TAG,"unregisterScanCb: Still has at least 1 callback, NOT stopping scan");
            for (ScanCallback2 cb: scanCallbacks){
                Logger2.logDebug(TAG,"CB >> " + cb.getAddress());
            }
        }
    }

    /**
     * Records the address even when no gatt manager exists; in that case the data is dropped.
     */
    public void writeData(String address, byte[] data, boolean discardIfBusy ) {
    	this.deviceAddress = address;
    	if(gattManager != null)
    		gattManager.sendBytes(address, data,discardIfBusy);
    }

    /**
     * Reports DISCONNECTED while no gatt manager exists.
     */
    public ConnectionState getState(String address){
        if(gattManager != null) {
            return gattManager.getState(address);
        }

        return ConnectionState.DISCONNECTED;
    }

    /**
     * Passes the listener to gattManager.readRssi. It does nothing without a gatt manager.
     */
    public void setPeripheralCallback(String address, ConnectionStateListener cb) {
        if(gattManager != null)
        	gattManager.readRssi(address, cb);
    }

    /**
     * Arms the 30-second no-response check, which only disconnect cancels.
     */
    public void startDisconnectTimer() {
    	disconnectTimer.postDelayed(noResponseTask, 30000);
    }
    
	public boolean isAclConnected() {
		return aclConnected;
	}
	
	public DelayedTaskRunner getDisconnectTimer() {
		return disconnectTimer;
	}
	
    /**
     * Only changes the state held by the gatt manager; no link is torn down here.
     */
    public void setDisconnected(String address) {
        if(gattManager != null)
        	gattManager.setState(ConnectionState.DISCONNECTED,address);
    }

    /**
     * Connects a peripheral
     */
    public void connect(String address, boolean autconnect, boolean bonded) {
    	// Records the address for the ACL filter and timers before handing off to the gatt
    	// manager.
    	this.deviceAddress = address;
        if(gattManager != null)
        	gattManager.connect(address, autconnect, bonded);
    }
    
    /* Interface operations not used on Android */
    public void notSupported(){
        // These calls only log an error and otherwise do nothing.
        Logger2.logError(TAG,"Shall not be useed for Android");
    }

    public void notSupportedWithListener(ScanCallback2 l){
        Logger2.logError(TAG,"Shall not be useed for Android");
    }

    public void notSupportedWithLevel(ScanCallback2 l, int level){
        Logger2.logError(TAG,"Shall not be useed for Android");
    }

    // The names the lock system uses for the members above. A scan runs while callbacks are
    // registered, so the scan period is not used.
    public void updateAddresses(List<String> addresses) {
        setDeviceFilters(addresses);
    }

    public void startScan(ScanCallback2 callback, int scanPeriod) {
        registerScanCallback(callback);
    }

    public void addScanCallback(ScanCallback2 callback) {
        registerScanCallback(callback);
    }

    public void removeScanCallback(ScanCallback2 callback) {
        unregisterScanCallback(callback);
    }
}
