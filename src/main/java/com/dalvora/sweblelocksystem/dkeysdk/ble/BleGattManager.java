/*
 * Keeps a list of peripherals and opens a GATT connection to one of them by address. After
 * connecting, it looks up one fixed service that must have a write characteristic and a notify
 * characteristic, each with a configuration descriptor, and enables both descriptors through the
 * peripheral's command queue before marking it CONNECTED. Platform callbacks are reposted to the
 * main looper and matched to a peripheral by their GATT instance. Disconnects with certain status
 * codes schedule delayed reconnect tasks on a shared Handler, and a static counter limits how many
 * are scheduled. Callers start with connect, send with sendBytes once the peripheral is CONNECTED,
 * and finish with disconnect2. Each queued write is sent only after the callback for the previous
 * one has removed it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.database.StatusRecorder;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketCodec;

import java.util.ArrayList;
import java.util.UUID;

public class BleGattManager {
    /**
     * Used as the log tag for most messages here, and also returned as the scan callback's
     * address.
     */
    private static final String TAG = "a";
    private Context context;
    private BleConnectionManager bleManager;

    /**
     * Does nothing except log an error when no connection manager was supplied. It is called once
     * setup completes, so discovery results stop reaching scanCallback.
     */
    public void unregisterScan(){
        if (bleManager == null){
            Logger2.logError(TAG, "mBleManager == null when running unregisterBleConnectionScan");
            return;
        }
        bleManager.unregisterScanCallback(scanCallback);
    }

    /**
     * Registered with and removed from the connection manager through registerScan and
     * unregisterScan. It always reports connected and not busy, and connect is its only method
     * that does any work.
     */
    ScanCallback2 scanCallback = new ScanCallback2() {
        @Override
        public String getAddress() {
            return TAG;
        }

        @Override
        public void reset() {

        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        @Override
        public void connect(String address, int rssi, ScanRecordData scanResult, boolean forceConnect) {
            BlePeripheral blePeripheral = getPeripheral(address);
            Logger2.logDebug(TAG, "onDiscoveredPeripheral " + address);

            if (blePeripheral != null && blePeripheral.getConnectionState() == ConnectionState.CONNECTING){
                if (PacketCodec.isSetupModeFromScan(scanResult)){
                    Logger2.logError(TAG, "!!Connected Already!!");
                    blePeripheral.setConnectionState(ConnectionState.CONNECTING_BUSY);
                    unregisterScan();
                }

            } else if (blePeripheral != null && blePeripheral.getConnectionState() == ConnectionState.CONNECTING){
                Logger2.logDebug(TAG, String.format("stop scan, device found!"));
            }
        }

        @Override
        public void disconnect() {

        }

        @Override
        public void release() {

        }
    };

    private BluetoothAdapter bluetoothAdapter;
    private ArrayList<BlePeripheral> peripherals;
    /**
     * Every BlePeripheral created in connect gets this listener, so each setConnectionState call
     * in this class is reported to dataListener as an address and its new state.
     */
    private BlePeripheral.StateListener peripheralListener = new BlePeripheral.StateListener() {
        @Override
        public void onStateChanged(BlePeripheral p) {
            dataListener.onConnectionStateChanged(p.getAddress(), p.getConnectionState());
        }
    };
    /**
     * The service and both characteristics must all be present in onServicesDiscovered, or the
     * connection is torn down.
     */
    private static final UUID SERVICE_UUID =
            UUID.fromString("e7a60000-6639-429f-94fd-86de8ea26897");
    private static final UUID CHARACTERISTIC_UUID =
            UUID.fromString("e7a60001-6639-429f-94fd-86de8ea26897");
    private static final UUID CHARACTERISTIC_UUID_2 =
            UUID.fromString("e7a60002-6639-429f-94fd-86de8ea26897");
    /**
     * The standard client characteristic configuration descriptor. Both characteristics must have
     * one, and the queued descriptor commands write the notification-enable value into it.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Receives state changes and notification payloads. It is called without a null check, so the
     * constructor needs a non-null listener.
     */
    private BleConfig dataListener = null;
    /**
     * Queried for the device-specific checks that decide scan handling, the reconnect delay and
     * whether the connect watchdog is used.
     */
    private DeviceInfo scanner;

    /**
     * Gets the adapter from the system BluetoothManager, which is used as returned. The peripheral
     * list starts empty.
     */
    public BleGattManager(Context context, BleConfig dataListener, BleConnectionManager bleManager) {
        this.context = context;
        this.dataListener = dataListener;
        this.scanner = new DeviceInfo();
        this.bleManager = bleManager;
        final BluetoothManager bluetoothManager =
                (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.peripherals = new ArrayList<>();
    }

    /**
     * Watchdog that connect posts with a 10 s delay, only when the device-info check passes.
     * STATE_CONNECTED cancels it. When it fires it resets the retry count and, if no reconnect is
     * pending, disconnects and closes the current GATT and schedules a fresh attempt 200 ms later.
     * It needs currentPeripheral to hold a GATT.
     */
    public class ReconnectTimeout implements Runnable{

        @Override
        public void run() {
            Logger2.logError(TAG,String.format("FordeReconenct Timeout"));
            reconnectCount = 0;

            // The ReconnectTask constructor sets reconnecting, so this flag means a task already
            // exists and a second one is not created.
            if (reconnecting == false){

                currentPeripheral.getGatt().disconnect();
                currentPeripheral.getGatt().close();

                ReconnectTask reconnectTask = new ReconnectTask(currentPeripheral);
                handler.postDelayed(reconnectTask, 200);

            } else {
                Logger2.logError(TAG,String.format("Timeout but already reconnecting because of error"));
            }
        }
    }

    private ReconnectTimeout reconnectTimeout = new ReconnectTimeout();
    /**
     * Created with no looper argument, so it runs its tasks on the thread that built this object.
     * connect and disconnect2 cancel everything posted to it at once.
     */
    private Handler handler = new Handler();

    /**
     * Creating the task sets reconnecting to true before it is posted, so STATE_DISCONNECTED
     * callbacks that arrive in the meantime return early. run clears the flag and reconnects only
     * while a procedure is active and the manager reports no ACL link.
     */
    public class ReconnectTask implements Runnable{

        private BlePeripheral peripheral;

        public ReconnectTask(BlePeripheral peripheral){
            Logger2.logDebug(TAG, "start reconnect timer");
            reconnecting = true;
            this.peripheral = peripheral;
            bluetoothAdapter.getRemoteDevice(this.peripheral.getAddress());
        }

        @Override
        public void run() {
            Logger2.logDebug(TAG, "Reconnect tmo expires start connect?");
            reconnecting = false;

            // procedureRunning is cleared by disconnect2, so a task that was already queued when
            // the caller disconnected does nothing.
            if (!procedureRunning){
                Logger2.logDebug(TAG, "Procedure finished, do not reconnect");
            } else {
                if (bleManager != null && bleManager.isAclConnected()){
                    Logger2.logDebug(TAG, "No ACL disconnection, wait to reconnect, skip this attempt");
                } else {
                    Logger2.logDebug(TAG, "Procedure still running and ACL disconnected , do disconncet?");
                    // Reconnects the peripheral recorded by startConnection, not the one stored in
                    // this task.
                    connectPeripheral(currentPeripheral);
                }
            }
        }
    }

    /**
     * Static, so every instance shares them. reconnectCount limits the retries counted in the
     * foreground path and is reset by startConnection and ReconnectTimeout. lastErrorTime is used
     * only to log error disconnects that come less than 200 ms apart.
     */
    static private int reconnectCount = 0;
    static private long lastErrorTime = 0;
    /**
     * After this, callbacks from the closed GATT find no peripheral and are dropped. The
     * connection state is left unchanged, so each caller sets DISCONNECTED itself afterwards.
     */
    private void removePeripheral(BlePeripheral blePeripheral){
        BluetoothGatt gatt = blePeripheral.getGatt();
        if(gatt != null) {
            gatt.close();
            Logger2.logDebug("GATT", String.format("GATT closed with id: %d ", gatt.hashCode()));
        }
        peripherals.remove(blePeripheral);
    }

    /**
     * The callbacks that reach the peripheral list or states repost to the main looper, so they
     * are serialized with other main-thread work. The read, reliable-write, RSSI, descriptor-read
     * and MTU callbacks only log or forward, and run on the thread that delivers them.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            new Handler(Looper.getMainLooper()).post(() -> {

                Logger2.logDebug(TAG, String.format(
                        "onConnectionStateChange, status %d, newState: %d, address: %s",
                        status, newState, gatt.getDevice().getAddress()));
                // The lookup matches by GATT instance. A GATT that has been replaced or removed
                // gives null, and the event is ignored.
                final BlePeripheral peripheral = findPeripheral(gatt);
                if (peripheral == null){
                    Logger2.logError(TAG,"onConnectionStateChange: Unknown peripheral");
                    return;
                }

                switch (newState){

                    case BluetoothProfile.STATE_CONNECTING:
                        Logger2.logError(TAG, String.format("STATE_CONNECTING"));

                        break;

                    case BluetoothProfile.STATE_CONNECTED:

                        // The link is up, so the 10 s watchdog from connect must not tear it down.
                        handler.removeCallbacks(reconnectTimeout);

                        // Stays in CONNECTED_CONFIGURING until a descriptor write succeeds or the
                        // first notification arrives.
                        peripheral.setConnectionState(ConnectionState.CONNECTED_CONFIGURING);

                        discoverServices2(peripheral);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:

                        // A reconnect task has already been created and not yet run, so this
                        // disconnect is ignored rather than scheduling a second attempt.
                        if (reconnecting == true){
                            Logger2.logDebug(TAG, String.format("ERROR status %d but already reconnecting", status));
                            return;
                        }

                        // Captured before any branch below changes the state, because the choice
                        // of branch depends on the state at the moment of disconnect.
                        final ConnectionState disconnectState = peripheral.getConnectionState();

                        // Creating the task here already sets reconnecting, whichever branch
                        // follows. startConnection clears it again on the next connect.
                        ReconnectTask reconnectTask = new ReconnectTask(peripheral);

                        StatusRecorder.recordStatus(status);


                        // The first group of statuses goes through retry logic. Status 19, the
                        // default and some status 22 cases end the connection, and the remaining
                        // 22 cases retry after 2000 ms.
                        switch (status){

                            case 62:
                            case 133:
                            case BluetoothGatt.GATT_FAILURE:

                                Logger2.logError(TAG, String.format("status: %d", status));

                                // The first error after startConnection sees an elapsed time since
                                // zero, so the warning below only fires when errors come quickly
                                // one after another.
                                long elapse = System.currentTimeMillis() - lastErrorTime;
                                lastErrorTime = System.currentTimeMillis();

                                if (elapse < 200) {
                                    Logger2.logError(TAG, String.format("Error status %d occurred below 200ms", status));
                                }

                                // The disconnect was requested, so the error is treated as final
                                // and the peripheral is dropped.
                                if (disconnectState == ConnectionState.DISCONNECTED || disconnectState == ConnectionState.DISCONNECTING){
                                    Logger2.logError(TAG, String.format("status %d when disconnecting: %s No Action", status, disconnectState.toString()));
                                    removePeripheral(peripheral);
                                    peripheral.setConnectionState(ConnectionState.DISCONNECTED);

                                } else {

                                    // Auto-connect peripherals go through this background branch.
                                    if (peripheral.isAutoConnect()){

                                        //background mode
                                        if (reconnectCount < 2){

                                            if (disconnectState == ConnectionState.CONNECTED || disconnectState == ConnectionState.CONNECTED_CONFIGURING){
                                                peripheral.setConnectionState(ConnectionState.CONNECTING);
                                                Logger2.logDebug(TAG, String.format("status %d in BleConnectionState: %s, reconnecting in FG mode..", status, disconnectState.toString()));
                                            } else {
                                                Logger2.logDebug(TAG, String.format("status %d in BG: %s, reconnecting in BG mode..", status, disconnectState.toString()));
                                            }

                                            // Depending on device info, scanning is either
                                            // re-enabled through scanCallback or stopped outright.
                                            if (scanner.isWhitelistedDevice() == true) {
                                                registerScan();
                                            } else {
                                                forceStopScan();
                                            }

                                            // The old GATT is closed here. The peripheral keeps
                                            // this closed instance until connectPeripheral stores
                                            // the new one, so callbacks in between find it only by
                                            // that stale reference.
                                            gatt.close();

                                            // The delay is 200 ms only when the standard-treatment
                                            // check passes and the peripheral was not
                                            // CONNECTING_BUSY. Otherwise it is 2000 ms. For
                                            // example, a status 133 from CONNECTING_BUSY waits
                                            // 2000 ms even under standard treatment.
                                            if (scanner.isStandardTreatment() && disconnectState != ConnectionState.CONNECTING_BUSY){
                                                handler.postDelayed(reconnectTask, 200);
                                            } else {
                                                handler.postDelayed(reconnectTask, 2000);
                                            }
                                            // Set after the task is posted, so the listener
                                            // reports CONNECTING while the attempt is pending.
                                            peripheral.setConnectionState(ConnectionState.CONNECTING);

                                            if (reconnectCount == 1) {
                                                Logger2.logDebug(TAG, String.format("disconnectStatus: %d", status));
                                            }

                                        } else {
                                            //do not reconnect
                                            Logger2.logDebug(TAG, String.format("Reconnecting attempts expires in BG, status %d ", status));
                                            removePeripheral(peripheral);
                                            peripheral.setConnectionState(ConnectionState.DISCONNECTED);
                                        }

                                    } else {

                                        //foreground mode
                                        if (reconnectCount < 2){

                                            if (disconnectState == ConnectionState.CONNECTED || disconnectState == ConnectionState.CONNECTED_CONFIGURING){
                                                peripheral.setConnectionState(ConnectionState.CONNECTING);
                                                Logger2.logDebug(TAG, String.format("status %d in BleConnectionState: %s, reconnecting in FG mode..", status, disconnectState.toString()));
                                            } else {
                                                Logger2.logDebug(TAG, String.format("status %d in FG: %s, reconnecting in FG mode..", status, disconnectState.toString()));
                                            }

                                            if (scanner.isWhitelistedDevice() == true) {
                                                registerScan();
                                            } else {
                                                forceStopScan();
                                            }

                                            gatt.close();

                                            if (scanner.isStandardTreatment() && disconnectState != ConnectionState.CONNECTING_BUSY){
                                                handler.postDelayed(reconnectTask, 200);
                                            } else {
                                                handler.postDelayed(reconnectTask, 2000);
                                            }
                                            peripheral.setConnectionState(ConnectionState.CONNECTING);

                                            if (reconnectCount == 1) {
                                                Logger2.logDebug(TAG, String.format("disconnectStatus: %d", status));
                                            }
                                            // Trace: the first error takes the count from 0 to 1
                                            // and the second from 1 to 2. The third error fails
                                            // the check and removes the peripheral, so at most two
                                            // reconnects are scheduled per connect.
                                            reconnectCount++;

                                        } else {
                                            //do not reconnect
                                            Logger2.logDebug(TAG, String.format("Reconnecting attempts expires in FG, status %d ", status));
                                            removePeripheral(peripheral);
                                            peripheral.setConnectionState(ConnectionState.DISCONNECTED);
                                        }
                                    }
                                }

                                break;

                            // This status is always treated as final.
                            case 19:

                                Logger2.logError(TAG, String.format("status: %d", status));
                                removePeripheral(peripheral);
                                peripheral.setConnectionState(ConnectionState.DISCONNECTED);
                                break;

                            // Final if the peripheral was disconnecting or already connected or
                            // configuring. From the connecting states it retries after 2000 ms,
                            // and this retry is not counted in reconnectCount.
                            case 22:

                                Logger2.logError(TAG, String.format("status: %d", status));
                                if (disconnectState == ConnectionState.DISCONNECTED || disconnectState == ConnectionState.DISCONNECTING || disconnectState == ConnectionState.CONNECTED || disconnectState == ConnectionState.CONNECTED_CONFIGURING){
                                    Logger2.logError(TAG, String.format("status %d when disconnecting: %s No Action", status, disconnectState.toString()));
                                    removePeripheral(peripheral);
                                    peripheral.setConnectionState(ConnectionState.DISCONNECTED);
                                    return;
                                }

                                gatt.close();
                                handler.postDelayed(reconnectTask, 2000);
                                peripheral.setConnectionState(ConnectionState.CONNECTING);

                            break;

                            // Any status not listed above ends the connection with no retry.
                            default:
                                Logger2.logDebug(TAG, String.format("status %d in BleConnectionState: %s", status, disconnectState.toString()));
                                removePeripheral(peripheral);
                                peripheral.setConnectionState(ConnectionState.DISCONNECTED);
                                break;


                        }
                        break;
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Logger2.logDebug(
                        TAG, String.format("onServicesDiscovered, status %d", status)
                );
                final BlePeripheral peripheral = findPeripheral(gatt);
                if (peripheral == null) {
                    Logger2.logError(TAG, "onServiceDiscovered: Unknown peripheral");
                    return;
                }
                // The service, both characteristics and both of their descriptors must all exist.
                // If any one is missing, the code drops through to the disconnect below.
                final BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service != null) {
                    BluetoothGattCharacteristic write =
                            service.getCharacteristic(CHARACTERISTIC_UUID);
                    BluetoothGattCharacteristic notify =
                            service.getCharacteristic(CHARACTERISTIC_UUID_2);

                    if (write != null && notify != null) {
                        BluetoothGattDescriptor write_descriptor =
                                write.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
                        BluetoothGattDescriptor notify_descriptor =
                                notify.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

                        if (write_descriptor != null && notify_descriptor != null) {
                            peripheral.onServiceDiscovered(service);
                            peripheral.setWriteCharacteristic(write);
                            peripheral.setNotifyCharacteristic(notify);
                            peripheral.setWriteDescriptor(write_descriptor);
                            peripheral.setNotifyDescriptor(notify_descriptor);

                            // Starts enabling the descriptors. The peripheral leaves
                            // CONNECTED_CONFIGURING in onDescriptorWrite.
                            subscribeDescriptors(peripheral);

                            return;
                        }
                    }
                }
                Logger2.logError(
                        TAG, String.format(
                                "Failed to find correct services for %s -> disconnect",
                                peripheral.getAddress()));
                // Only asks for a disconnect. The STATE_DISCONNECTED callback then removes the
                // peripheral according to its status.
                peripheral.getGatt().disconnect();
                peripheral.setConnectionState(ConnectionState.DISCONNECTING);
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic character) {
            // Copied on the callback thread before posting, so the main-thread task sees this
            // notification's bytes even if a later notification replaces the characteristic's
            // stored value. A null value becomes an empty array, which the length check below then
            // drops.
            final byte[] value = character.getValue() == null ? new byte[0] : character.getValue().clone();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final BlePeripheral peripheral = findPeripheral(gatt);
                    if (peripheral == null) {
                        Logger2.logError(TAG, "onCharacteristicChanged: Unknown peripheral");
                        return;
                    }
                    if (value.length == 0) {
                        Logger2.logError(TAG, "onCharacteristicChagned: Received data has 0 length -> ignore");
                        return;
                    }

                    // The first notification also counts as setup being complete. The scan
                    // callback is removed and then, depending on device info, either registered
                    // again or scanning is stopped.
                    if (peripheral.getConnectionState() == ConnectionState.CONNECTED_CONFIGURING){
                        Logger2.logDebug(TAG, "Received notification when in CONNECTED_CONFIGURING state. Change to CONNECTED state");
                        peripheral.setConnectionState(ConnectionState.CONNECTED);
                        unregisterScan();
                        if (scanner.isWhitelistedDevice() == true){
                            registerScan();
                        } else {
                            forceStopScan();
                        }
                    }

                    // Every non-empty payload is forwarded, including the one that completed
                    // configuration.
                    dataListener.onDataReceived(peripheral.getAddress(), value);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic, final int status) {
            Logger2.logDebug(
                    TAG, String.format("onCharacteristicRead, status: %d", status)
            );
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic, final int status){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Logger2.logDebug(
                            TAG, String.format("onCharacteristicWrite, status: %d", status)
                    );
                    final BlePeripheral peripheral = findPeripheral(gatt);
                    if (peripheral == null) {
                        Logger2.logError(TAG, "onCharacteristicWrite: Unknown peripheral");
                        return;
                    }
                    // The write status is not checked, so a failed write still removes the head
                    // command and moves on to the next one.
                    peripheral.removeFirstCommand();
                    processQueue(peripheral);
                }
            });
        }

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
            Logger2.logDebug(
                    TAG, String.format("onReliableWriteCompleted, status: %d", status)
            );
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {

            // Uses the listener from the most recent readRssi call, and runs on the thread that
            // delivers the callback.
            if (rssiListener != null){

                rssiListener.onStateChanged(rssi);
            }

            Logger2.logDebug(
                    TAG, String.format("onReadRemoteRssi, status: %d", status)
            );
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            Logger2.logDebug(
                    TAG, String.format("onDescriptorRead, status: %d", status)
            );
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Logger2.logDebug(
                            TAG, String.format(
                                    "onDescriptorWrite, status %d descriptor: %s",
                                    status, descriptor.getCharacteristic().getUuid())
                    );
                    final BlePeripheral peripheral = findPeripheral(gatt);
                    if (peripheral == null) {
                        Logger2.logError(TAG, "onDescriptorWrite: Unknown peripheral");
                        return;
                    }

                    // A failed descriptor write returns before removing the head command, so the
                    // queue does not advance.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Logger2.logError(TAG, String.format("onDescriptorWrite: status: %d", status));
                        return;
                    }

                    if (peripheral.getConnectionState() == ConnectionState.DISCONNECTED || peripheral.getConnectionState() == ConnectionState.DISCONNECTING){
                        Logger2.logError(TAG, String.format("!!onDescriptorWrite called when state: %s ", peripheral.getConnectionState().toString()));
                    } else {

                        // Runs after each of the two descriptor writes, so the state is set to
                        // CONNECTED and scanning is stopped after each one.
                        markConnected(peripheral);
                        peripheral.removeFirstCommand();
                        processQueue(peripheral);

                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
            Logger2.logDebug(TAG, String.format("onMtuChanged, status: %d", status));
        }
    };


    /**
     * Holds one listener that each readRssi call replaces, even when no read is started.
     */
    private ConnectionStateListener rssiListener = null;

    /**
     * Requests a single RSSI read. The result arrives through onReadRemoteRssi, and nothing
     * happens if the address is unknown or has no GATT.
     */
    public void readRssi(String address, ConnectionStateListener listener){

        rssiListener = listener;

        final BlePeripheral peripheral = getPeripheral(address);
        Logger2.logDebug(TAG, "readRemoteRssi");

        if (peripheral != null && peripheral.getGatt() != null){
            // Read once
            peripheral.getGatt().readRemoteRssi();
        }

    }

    /**
     * discoverServices only starts discovery. A false return means no onServicesDiscovered
     * callback will follow, so the peripheral is disconnected here instead.
     */
    private void discoverServices2(BlePeripheral peripheral){

        if (!peripheral.getGatt().discoverServices()) {
            Logger2.logError(TAG, String.format("Failed to discover services for %s" + " -> disconnect", peripheral.getAddress()));
            peripheral.getGatt().disconnect();
            peripheral.setConnectionState(ConnectionState.DISCONNECTING);
        }

    }

    /**
     * Queues both descriptor commands with queueCommandFirst and starts the queue. Each command
     * after the first is sent only when the previous descriptor write callback removes the head.
     * This also runs again when bonding completes.
     */
    private void subscribeDescriptors(BlePeripheral peripheral) {

        peripheral.queueCommandFirst(
                BlePeripheral.CommandType2.DESCRIPTOR_CMD_TO_SERVER, null);

        peripheral.queueCommandFirst(
                BlePeripheral.CommandType2.DESCRIPTOR_CMD_FROM_SERVER, null);

        processQueue(peripheral);
    }

    private boolean isBluetoothEnabled() {

        return bluetoothAdapter.isEnabled();
    }

    /**
     * This is the reconnect path. Unlike startConnection, it does not reset the counters or change
     * the state. With Bluetooth off, an auto-connect peripheral stays in the list, and any other
     * peripheral is removed.
     */
    private void connectPeripheral(BlePeripheral blePeripheral) {
        if (!isBluetoothEnabled()) {
            if (blePeripheral.isAutoConnect()) {
                Logger2.logDebug(
                        TAG, "Background connection attempt while bluetooth disabled " +
                                "-> await bluetooth enabling"
                );
            } else {
                Logger2.logDebug(
                        TAG, "Foreground connection attempt while bluetooth disabled " +
                                "-> abort connection attempt"
                );
                removePeripheral(blePeripheral);
            }
            return;
        }
        final BluetoothDevice device =
                bluetoothAdapter.getRemoteDevice(blePeripheral.getAddress());
        final BluetoothGatt gatt =
                connectGatt(device, blePeripheral.isAutoConnect());

        if(gatt == null) {
            Logger2.logError(TAG, "connectGatt returned null");
            Logger2.logError(TAG, "!!Removing peripheral with null GATT from list");
            removePeripheral(blePeripheral);
            return;
        }
        Logger2.logDebug("GATT", String.format("GATT connected with id: %d", gatt.hashCode()));
        // Storing the new GATT lets findPeripheral match the callbacks that come from it.
        blePeripheral.setGatt(gatt);
    }

    /**
     * Like the other manager wrappers, it only logs when no connection manager was supplied.
     */
    public void forceStopScan(){

        if (bleManager == null){
            Logger2.logError(TAG, "mBleManager == null when running bleConnectionForceStopScan");
            return;
        }

        Logger2.logDebug(TAG, "bleConnectionForceStopScan");
        bleManager.forceStopScan();
    }

    /**
     * Adds scanCallback to the connection manager so discovered devices reach its connect method.
     */
    public void registerScan(){

        if (bleManager == null){
            Logger2.logError(TAG, "mBleManager == null when running registerBleConnectionScan");
            return;
        }

        bleManager.registerScanCallback(scanCallback);
    }

    /**
     * An exception from connectGatt is logged and gives a null result. A request for high
     * connection priority is posted 20 ms later and skipped when the GATT is null. A failed
     * request is only logged.
     */
    private BluetoothGatt connectGatt(final BluetoothDevice device, final boolean autoConnect){

        BluetoothGatt gatt = null;

        Logger2.logDebug(TAG, "requestConnectionPriority connectGattPrio");
        try {
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        } catch (Exception e) {
            Logger2.logException(e, TAG, e.getLocalizedMessage());
        }
        final BluetoothGatt connectedGatt = gatt;

        Runnable requestConnectionPriorityRunnable  = new Runnable() {
            public void run() {
                if (connectedGatt != null && !connectedGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                    Logger2.logError(TAG, "requestConnectionPriority FAILED");
                }
            }
        };

        handler.postDelayed(requestConnectionPriorityRunnable , 20);
        return gatt;
    }

    /**
     * Returns the first peripheral whose stored GATT equals the given one, or null.
     */
    private BlePeripheral findPeripheral(BluetoothGatt gatt) {

        for (BlePeripheral blePeripheral : this.peripherals) {
            if (gatt.equals(blePeripheral.getGatt())) {
                return blePeripheral;
            }
        }
        return null;
    }

    /**
     * Compares addresses with equals, so they must match exactly, including case. Returns null
     * when there is no match.
     */
    private BlePeripheral getPeripheral(String address) {
        for (BlePeripheral peripheral : peripherals) {
            if (peripheral.getAddress().equals(address)){
                return peripheral;
            }
        }
        return null;
    }

    /**
     * Sets the state first so the listener hears CONNECTED, then removes the scan callback and
     * stops scanning.
     */
    private void markConnected(BlePeripheral blePeripheral){

        blePeripheral.setConnectionState(ConnectionState.CONNECTED);
        unregisterScan();
        //scan stops
        forceStopScan();
    }

    /**
     * Sets the notification-enable value on the notify characteristic's descriptor and writes it.
     * Completion comes in onDescriptorWrite. If either step fails, the command stays at the head
     * of the queue.
     */
    private void enableFromServerDescriptor(String address){
        Logger2.logDebug(TAG, "descriptorCmdFromServer for addr: " + address);
        BlePeripheral peripheral = getPeripheral(address);
        if (peripheral == null) {
            return;
        }
        if (!peripheral.getNotifyDescriptor().setValue(
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            Logger2.logError(TAG, String.format(
                    "Failed to update locally stored value of descriptor for %s",
                    peripheral.getAddress()));
            return;
        }
        if(!peripheral.getGatt().writeDescriptor(peripheral.getNotifyDescriptor())) {
            Logger2.logError(TAG, String.format(
                    "Failed to write descriptor for %s", peripheral.getAddress()));
        }
    }

    /**
     * Same steps as the notify case, applied to the descriptor of the write characteristic.
     */
    private void writeToServerDescriptor(String address) {
        Logger2.logDebug(TAG, "descriptorCmdToServer for addr: " + address);
        BlePeripheral peripheral = getPeripheral(address);
        if (peripheral == null) {
            return;
        }
        if (!peripheral.getWriteDescriptor().setValue(
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            Logger2.logError(TAG, String.format(
                    "Failed to update locally stored value of descriptor for %s",
                    peripheral.getAddress()));
            return;
        }
        if(!peripheral.getGatt().writeDescriptor(peripheral.getWriteDescriptor())) {
            Logger2.logError(TAG, String.format(
                    "Failed to write descriptor for %s", peripheral.getAddress()));
        }
    }

    /**
     * Asks the GATT to disconnect. If the peripheral is not in a connecting state and the manager
     * reports onGattConnected as false, it is removed at once. Otherwise connecting and
     * configuring peripherals are removed immediately, and others move to DISCONNECTING. For
     * example, CONNECTED with onGattConnected true becomes DISCONNECTING, and the
     * STATE_DISCONNECTED callback then drops it.
     */
    private void disconnectPeripheral(BlePeripheral peripheral) {

        if (peripheral.getGatt() != null) {
            peripheral.getGatt().disconnect();

            if (peripheral.getConnectionState() != ConnectionState.CONNECTING && peripheral.getConnectionState() != ConnectionState.CONNECTING_BUSY) {
                if ((bleManager != null) && !bleManager.onGattConnected()){
                    removePeripheral(peripheral);
                    peripheral.getGatt().close();
                    peripheral.setConnectionState(ConnectionState.DISCONNECTED);
                    return;
                }
            }
        }
        if (peripheral.getConnectionState() == ConnectionState.CONNECTING || peripheral.getConnectionState() == ConnectionState.CONNECTING_BUSY || peripheral.getConnectionState() == ConnectionState.CONNECTED_CONFIGURING) {
            removePeripheral(peripheral);
            peripheral.setConnectionState(ConnectionState.DISCONNECTED);
        } else {
            peripheral.setConnectionState(ConnectionState.DISCONNECTING);
        }

    }

    /**
     * Linear search by exact address. An empty list gives false.
     */
    public boolean hasPeripheral(String address){
        if (peripherals != null && !peripherals.isEmpty()) {
            for (BlePeripheral peripheral : peripherals) {
                if (peripheral.getAddress().equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the shared retry counters and the reconnecting flag for the new attempt, and records
     * the peripheral that the timeout and reconnect tasks will use.
     */
    private void startConnection(BlePeripheral blePeripheral, boolean isInSepSession){

        reconnectCount = 0;
        lastErrorTime = 0;
        reconnecting = false;

        Logger2.logDebug(TAG, "start connect");
        currentPeripheral = blePeripheral;

        if (!isBluetoothEnabled()) {
            if (blePeripheral.isAutoConnect()) {
                Logger2.logDebug(
                        TAG, "Background connection attempt while bluetooth disabled " +
                                "-> await bluetooth enabling"
                );

                // With Bluetooth off, an auto-connect peripheral stays listed as CONNECTING. It
                // gets no GATT here.
                blePeripheral.setConnectionState(ConnectionState.CONNECTING);

            } else {
                Logger2.logDebug(
                        TAG, "Foreground connection attempt while bluetooth disabled " +
                                "-> abort connection attempt"
                );
                removePeripheral(blePeripheral);
            }
            return;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(blePeripheral.getAddress());

        // Scanning is stopped before connecting unless device info marks the device as
        // whitelisted.
        if (scanner.isWhitelistedDevice() == false) {
            Logger2.logDebug(TAG, "Stop scanning for S6");
            forceStopScan();
        }

        final BluetoothGatt gatt = connectGatt(device, blePeripheral.isAutoConnect());

        if (gatt == null) {
            Logger2.logError(TAG, "connectGatt returned null");
            Logger2.logError(TAG, "!!Removing peripheral with null GATT from list");
            removePeripheral(blePeripheral);
            return;
        }
        Logger2.logDebug("GATT", String.format("GATT connected with id: %d", gatt.hashCode()));
        blePeripheral.setGatt(gatt);

        // In a session, the listener sees CONNECTING and then CONNECTING_BUSY in that order.
        // CONNECTING_BUSY makes error retries wait 2000 ms.
        if (isInSepSession){
            blePeripheral.setConnectionState(ConnectionState.CONNECTING);
            blePeripheral.setConnectionState(ConnectionState.CONNECTING_BUSY);
        } else {
            blePeripheral.setConnectionState(ConnectionState.CONNECTING);
        }
    }

    /**
     * The peripheral from the most recent startConnection. ReconnectTimeout and ReconnectTask act
     * on it.
     */
    BlePeripheral currentPeripheral;

    /**
     * Marks a procedure as running, cancels every pending handler task from earlier attempts,
     * reuses or creates the peripheral, and then starts connecting.
     */
    public void connect(String address, boolean autoConnect, boolean isInSepSession){
        BlePeripheral peripheral = null;
        procedureRunning = true;
        // Cancels everything on the handler, including earlier reconnect tasks, the watchdog and
        // any priority request that has not yet run.
        handler.removeCallbacksAndMessages(null);
        peripheral = getPeripheral(address);

        StatusRecorder.recordScan();

        if (peripheral == null){
            // A new peripheral starts DISCONNECTED and is registered with the shared state
            // listener.
            peripheral = new BlePeripheral(context, address, false, autoConnect, ConnectionState.DISCONNECTED, peripheralListener, this);
            peripherals.add(peripheral);
        } else {
            peripheral.setAutoConnect(autoConnect);
        }

        // Only when this device-info check passes does a 10 s watchdog force a reconnect if
        // STATE_CONNECTED has not arrived.
        if (scanner.isHuaweiAneLx1()){
            handler.postDelayed(reconnectTimeout, 10000);
        }

        startConnection(peripheral, isInSepSession);
    }

    private boolean procedureRunning = false;

    /**
     * Clears procedureRunning so no reconnect starts, cancels all pending handler tasks, and then
     * disconnects. Throws PeripheralNotFoundException when the address is unknown.
     */
    public void disconnect2(String address) throws PeripheralNotFoundException {

        procedureRunning = false;
        handler.removeCallbacksAndMessages(null);

        BlePeripheral peripheral = getPeripheral(address);

        handler.removeCallbacks(reconnectTimeout);

        if (peripheral != null) {
            disconnectPeripheral(peripheral);
        } else {
            Logger2.logError(
                    TAG, String.format("disconnectPeripheral: Invalid peripheral %s", address)
            );
            throw new PeripheralNotFoundException("Invalid peripheral "+address);
        }
    }

    /**
     * Sets the state directly, and the listener is notified. An unknown address is ignored.
     */
    public void setState(ConnectionState state, String address){

        BlePeripheral peripheral = getPeripheral(address);
        if (peripheral == null) {
            return;
        }
        peripheral.setConnectionState(state);

    }

    /**
     * An unknown or removed address is reported as DISCONNECTED.
     */
    public ConnectionState getState(String address){

        BlePeripheral peripheral = getPeripheral(address);
        if (peripheral == null) {
            return ConnectionState.DISCONNECTED;
        }
        return peripheral.getConnectionState();
    }

    /**
     * Data is queued only while the peripheral is CONNECTED. In any other state it is logged and
     * dropped, not held for later.
     */
    public void sendBytes(String address, byte[] bytes, boolean fromServer){

        BlePeripheral peripheral = getPeripheral(address);

        if (peripheral == null) {
            Logger2.logError(
                    TAG, String.format("sendData: Invalid peripheral %s", address)
            );
            return;
        }

        ConnectionState state = peripheral.getConnectionState();
        if (state == ConnectionState.CONNECTED){
            sendData(peripheral, bytes, fromServer);
        } else {
            Logger2.logError(
                    TAG, String.format("!!Sending data to %s: when not connected..", address)
            );
        }
    }
    /**
     * Set by the ReconnectTask constructor and cleared when the task runs or when startConnection
     * starts a new attempt.
     */
    private boolean reconnecting = false;

    /**
     * STATE_ON closes every existing GATT but keeps the peripherals in the list. STATE_OFF reports
     * each peripheral as DISCONNECTED and then empties the list. Other adapter states are ignored.
     */
    public void onAdapterStateChanged(final int state){

        switch (state){

            case BluetoothAdapter.STATE_ON:

                for (BlePeripheral peripheral : peripherals) {
                    if (peripheral.getGatt() != null) {
                        peripheral.getGatt().close();
                        Logger2.logError("GATT", "GATT closed with id: " + peripheral.getGatt().hashCode() + "  after BT turned ON!");
                    }
                }
                break;
            case BluetoothAdapter.STATE_OFF:

                for (BlePeripheral peripheral : peripherals) {
                    peripheral.setConnectionState(ConnectionState.DISCONNECTED);
                }
                peripherals.clear();
                break;

        }
    }

    /**
     * Bond changes for addresses not in the list are ignored.
     */
    public void onBondStateChanged(String address, int state){
        BlePeripheral peripheral = getPeripheral(address);
        if (peripheral == null) {
            return;
        }

        handleBondState(peripheral, state);
    }

    /**
     * Only BOND_BONDED acts: it broadcasts the bonded action and queues the descriptor
     * subscription again. The other states are only logged.
     */
    private void handleBondState(BlePeripheral peripheral, int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDING:
                Logger2.logDebug(
                        TAG, String.format(
                                "Bond state changed to BOND_BONDING for %s", peripheral.getAddress()
                        )
                );
                break;
            case BluetoothDevice.BOND_BONDED:
                Logger2.logDebug(TAG, String.format(
                                "Bond state changed to BOND_BONDED for %s", peripheral.getAddress()
                        )
                );
                EventBroadcaster evb =
                        EventBroadcaster.getInstance();
                evb.sendMessage(evb.createBroadcast(
                        "com.dalvora.sweblelocksystem.centrallib.action.ACTION_BONDED"
                ));
                subscribeDescriptors(peripheral);
                break;
            case BluetoothDevice.BOND_NONE:
                Logger2.logDebug(
                        TAG, String.format(
                                "Bond state changed to BOND_NONE for %s", peripheral.getAddress()
                        )
                );
                break;
        }
    }

    /**
     * Sends only the head command and does not remove it. The write callbacks remove it when done.
     * A failure here returns with the command still at the head, so nothing more is sent until
     * something calls processQueue again.
     */
    private void processQueue(BlePeripheral peripheral) {
        if (peripheral.getPendingCount() == 0) {
            return;
        }
        BlePeripheral.PendingCommand command = peripheral.peekCommand();
        switch (command.getCommandType()) {
            case DESCRIPTOR_CMD_TO_SERVER:
                // Enables local notification delivery for the write characteristic before writing
                // its descriptor.
                if (!peripheral.getGatt().setCharacteristicNotification(
                        peripheral.getWriteCharacteristic(), true))
                {
                    Logger2.logError(TAG, String.format(
                            "Failed to enable notifications for %s",
                            peripheral.getAddress())
                    );
                    return;
                }
                writeToServerDescriptor(peripheral.getAddress());
                break;
            case DESCRIPTOR_CMD_FROM_SERVER:
                // The same enable-then-write sequence, applied to the notify characteristic.
                if (!peripheral.getGatt().setCharacteristicNotification(
                        peripheral.getNotifyCharacteristic(), true))
                {
                    Logger2.logError(TAG, String.format(
                            "Failed to enable notifications for %s",
                            peripheral.getAddress())
                    );
                    return;
                }
                enableFromServerDescriptor(peripheral.getAddress());
                break;
            case CHAR_CMD_TO_SERVER:
                // WRITE_TYPE_DEFAULT asks for an acknowledged write, so onCharacteristicWrite
                // fires and moves the queue on.
                peripheral.getWriteCharacteristic().setWriteType(
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (!peripheral.getWriteCharacteristic().setValue(command.getData())) {
                    Logger2.logError(TAG, String.format(
                            "sendData: Failed to set value for peripheral %s",
                            peripheral.getAddress())
                    );
                    return;
                }
                if (!peripheral.getGatt().writeCharacteristic(peripheral.getWriteCharacteristic())) {
                    Logger2.logError(TAG, String.format(
                            "sendData: Failed to write characteristic for peripheral %s",
                            peripheral.getAddress())
                    );
                }
                else {
                    Logger2.logDebug(TAG, "sendData finished");
                }
                break;
            case CHAR_CMD_FROM_SERVER:
                // Payloads of this command type are written to the notify characteristic, not the
                // write characteristic.
                peripheral.getNotifyCharacteristic().setWriteType(
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (!peripheral.getNotifyCharacteristic().setValue(command.getData())) {
                    Logger2.logError(TAG, String.format(
                            "sendData: Failed to set value for peripheral %s",
                            peripheral.getAddress())
                    );
                    return;
                }
                if (!peripheral.getGatt().writeCharacteristic(
                        peripheral.getNotifyCharacteristic())) {
                    Logger2.logError(TAG, String.format(
                            "sendData: Failed to write characteristic for peripheral %s",
                            peripheral.getAddress())
                    );
                }
                else {
                    Logger2.logDebug(TAG, "sendData finished");
                }
                break;
        }
    }

    /**
     * fromServer true queues CHAR_CMD_TO_SERVER, and false queues CHAR_CMD_FROM_SERVER. Processing
     * starts only when the new command is the only one queued. For example, with an empty queue
     * the count becomes 1 and the write goes out now. With one write in flight the count becomes
     * 2, and the new write waits for that write's callback.
     */
    private void sendData(BlePeripheral peripheral, byte[] data, boolean fromServer) {
        if (peripheral.getConnectionState() != ConnectionState.CONNECTED) {
            Logger2.logError(TAG, String.format(
                    "sendData: Invalid state %s for peripheral %s",
                    peripheral.getConnectionState().toString(),
                    peripheral.getAddress())
            );
            return;
        }
        if (fromServer) {
            peripheral.enqueueCommand(
                    BlePeripheral.CommandType2.CHAR_CMD_TO_SERVER, data);
        } else {
            peripheral.enqueueCommand(BlePeripheral.CommandType2.CHAR_CMD_FROM_SERVER, data);
        }
        if (peripheral.getPendingCount() == 1) {
            processQueue(peripheral);
        } else {
            Logger2.logDebug(
                    TAG, String.format(
                            "sendData: num items in queue: %d", peripheral.getPendingCount())
            );
        }
    }
}
