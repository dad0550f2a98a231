/*
 * Wraps the Android Bluetooth Low Energy stack behind the Ble interface, holding at most one GATT
 * connection and one scan at a time in shared fields. scan starts an unfiltered low-latency scan
 * whose results go through handleScanResult to the scan delegate and into a last-seen map that
 * recentDevicesDetected reads. connect closes any earlier GATT and builds a callback that runs
 * connection, then service discovery, then characteristic lookup and a descriptor write, reporting
 * deviceConnected only after that write completes. Incoming notifications go to the connection
 * delegate, and outgoing data goes through the configured byte feeder, which is given
 * sendDataToDeviceSync to perform writes. Callbacks clear the delegate and config on failure or
 * disconnect so that each outcome is reported once.
 */
package ai.unloc.unloc.bluetooth;

import ai.unloc.unloc.bluetooth.byteFeeder.BleByteFeeder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All connection state lives in instance fields that the GATT and scan callbacks read and reset,
 * so a second connect replaces the first connection instead of running beside it.
 */
public class BleImpl4 implements Ble{
    private static final String TAG = "Ble";
    // generic GATT error status reported by the Android stack
    private static final int GATT_ERROR = 133;
    /**
     * Only handleScanResult branches on this flag; the other methods copy it into an unread local.
     */
    private boolean verbose = true;

    private Context mContext;
    private LocationManager mLocationManager;
    /**
     * Set by connect and cleared to null together with mConnectionConfig when a connection fails
     * or ends, so later callbacks find it null and stay silent.
     */
    private ConnectionDelegate mConnectionDelegate;
    private ConnectionConfig mConnectionConfig;
    /**
     * Non-null exactly while isScanning reports true; onScanFailed, the unsupported-API path and
     * scanStop clear it.
     */
    private ScanDelegate mScanDelegate;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCallback mBluetoothGattCallback;
    /**
     * Reset in connect and set on STATE_CONNECTING or STATE_CONNECTED. It separates a status 133
     * that arrives before any connection, which is a failed attempt, from one that arrives later.
     */
    private boolean mBluetoothGattHasConnected = false;

    /**
     * These three UUIDs are parsed in discoverServices and compared in onServicesDiscovered, so
     * they must be set before discovery results arrive.
     */
    private UUID mBluetoothServiceUuid;
    private UUID mBluetoothSendCharUuid;
    private UUID mBluetoothRecvCharUuid;

    /**
     * Both characteristics must be non-null before deviceConnected is reported and before
     * sendDataToDeviceSync can write.
     */
    private BluetoothGattCharacteristic mBluetoothSendChar;
    private BluetoothGattCharacteristic mBluetoothRecvChar;

    /**
     * Kept so that scanStop can flush and stop the same scan it started.
     */
    private ScanCallback mBluetoothScanCallback;

    /**
     * Maps device address to the time it was last seen. Each address keeps one entry, and the map
     * is cleared when a scan starts or stops.
     */
    private Map<String, Date> _deviceIdLastDetectedDate = new HashMap<>();


    /**
     * Takes the Application rather than a shorter-lived Context, because the context is kept for
     * connectGatt and settings lookups.
     */
    public BleImpl4(Application application){
        mContext = application;
        initBluetooth(mContext);
    }

    /**
     * Fetches the system managers once. getAdapter returns null on hardware without Bluetooth, and
     * isBleAvailableAndOn checks for that case.
     */
    private void initBluetooth(Context context) {
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * Returns false without changing any state if the address, config, any configured UUID string
     * or the GATT is missing. Otherwise the UUIDs are parsed before discovery starts, because
     * onServicesDiscovered matches against them. A malformed UUID string makes UUID.fromString
     * throw IllegalArgumentException.
     */
    private Boolean discoverServices(String deviceAddress){
        boolean mLocalVerbose = verbose;

        if(deviceAddress == null || mConnectionConfig == null || mConnectionConfig.serviceUuid == null || mConnectionConfig.sendCharUuid == null || mConnectionConfig.recvCharUuid == null
                || mBluetoothGatt == null || mBluetoothGatt.getDevice() == null){
            return false;
        }


        mBluetoothServiceUuid = UUID.fromString(mConnectionConfig.serviceUuid);
        mBluetoothSendCharUuid = UUID.fromString(mConnectionConfig.sendCharUuid);
        mBluetoothRecvCharUuid = UUID.fromString(mConnectionConfig.recvCharUuid);

        if(mBluetoothGatt.discoverServices()){
            return true;
        }else {
            // Discovery could not be started, so the parsed UUIDs are cleared and no stale targets
            // remain.
            mBluetoothServiceUuid = null;
            mBluetoothSendCharUuid = null;
            mBluetoothRecvCharUuid = null;
            return false;
        }

    }

    /**
     * Copies the advertised manufacturer data into a map keyed by company id and skips null
     * payloads. A result without a scan record still reaches the delegate, with an empty map.
     */
    private void handleScanResult(ScanResult result) {
        if (result == null) {
            return;
        }

        Map<Integer, byte[]> manufacturerSpecificData = new HashMap<>();
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            SparseArray<byte[]> arrays = scanRecord.getManufacturerSpecificData();
            if (arrays != null) {
                for (int i = 0; i < arrays.size(); i++) {
                    int k = arrays.keyAt(i);
                    byte[] v = arrays.valueAt(i);
                    if (v != null) {
                        manufacturerSpecificData.put(k, v);
                    }
                }
            }
        }


        // Results are delivered and timestamped only while a scan delegate exists and the result
        // names a device.
        if(mScanDelegate != null && result.getDevice() != null){
            if(verbose){
                if(!manufacturerSpecificData.keySet().isEmpty()){
                    // Takes the first key in HashMap iteration order, which need not match the
                    // order in the advertisement.
                    int companyId = manufacturerSpecificData.keySet().iterator().next();
                    String numbers = companyId + "";
                    byte[] bytes = manufacturerSpecificData.get(companyId);
                    numbers = "";
                    // Joins the payload bytes as signed decimals; for example, bytes 0x01 and 0xFE
                    // become "1, -2".
                    for (byte b : bytes) {
                        if (!numbers.isEmpty()) {
                            numbers += ", ";
                        }
                        numbers += b;
                    }
                }
            }

            mScanDelegate.deviceDetected(result.getDevice().getAddress(), result.getDevice().getName(), result.getRssi(), manufacturerSpecificData);
            // The entry is keyed by address, so repeated sightings of one device overwrite its
            // time and the device is counted once in recentDevicesDetected.
            _deviceIdLastDetectedDate.put(result.getDevice().getAddress(), new Date());
        }

    }

    /**
     * Returns false when the send characteristic has not been found yet, when there are no bytes
     * or when there is no GATT. True only means writeCharacteristic accepted the request;
     * completion arrives in onCharacteristicWrite, which does nothing here.
     */
    private boolean sendDataToDeviceSync(byte[] byteArray){
        boolean mLocalVerbose = verbose;
        if(mBluetoothSendChar == null || byteArray == null || mBluetoothGatt == null){
            return false;
        }

        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // Write-without-response is used only when the characteristic advertises it and the config
        // allows it. Every other case uses the acknowledged default write type.
        if((mBluetoothSendChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 && mConnectionConfig.allowCharacteristicWriteNoResponse){
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }else{
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }

        // The write type is set on every call because the same characteristic object is reused
        // across sends.
        mBluetoothSendChar.setWriteType(writeType);
        if(!mBluetoothSendChar.setValue(byteArray)){
            return false;
        }
        if(!mBluetoothGatt.writeCharacteristic(mBluetoothSendChar)){
            return false;
        }

        return true;

    }
    /**
     * On API 19 and later, reads LOCATION_MODE, and a missing setting counts as disabled. Older
     * releases read the allowed-providers string, where null or empty means disabled.
     */
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Stores the config and delegate before anything else, because the GATT callback reads them
     * through the fields rather than through its arguments.
     */
    @Override
    public void connect(String deviceAddress, ConnectionConfig connectionConfig, ConnectionDelegate connectionDelegate) {
        boolean mLocalVerbose = verbose;
        mConnectionConfig = connectionConfig;
        mConnectionDelegate = connectionDelegate;

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            mConnectionConfig = null;
            mConnectionDelegate = null;
            connectionDelegate.deviceConnectionFailed(deviceAddress, new Exception("Device not found in mBluetoothArapter"));
        }

        // Reads the system's current GATT connection list before this instance tears down its own
        // GATT.
        boolean isAlreadyConnected = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).contains(device);
        mBluetoothGattHasConnected = false;
        mBluetoothSendChar = null;
        mBluetoothRecvChar = null;
        // Closing the previous GATT and resetting the characteristics keeps results from an
        // earlier connection from being reused for this device.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // The callback captures this call's device and deviceAddress, so every event it reports is
        // attributed to that address.
        mBluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                boolean isConnected = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).contains(device);
                // When status 133 arrives before any connection, the GATT is closed and failure is
                // reported with a null exception. The field is cleared only if it still refers to
                // this gatt, so a GATT created by a later connect is kept. After a connection, 133
                // falls through to the switch below.
                if (status == GATT_ERROR) {
                    // the connection attempt failed before it was ever established
                    if (!mBluetoothGattHasConnected) {
                        gatt.close();
                        if (mBluetoothGatt == gatt) {
                            mBluetoothGatt = null;
                        }
                        if (mConnectionDelegate != null) {
                            mConnectionDelegate.deviceConnectionFailed(deviceAddress, null);
                            mConnectionDelegate = null;
                            mConnectionConfig = null;
                        }
                        return;
                    }
                }

                switch (newState){
                    case BluetoothProfile.STATE_CONNECTED:
                        // Discovery starts only if a delegate remains, so a connection that was
                        // already reported as failed does not go on to discovery.
                        mBluetoothGattHasConnected = true;
                        if(mConnectionDelegate != null){
                            discoverServices(deviceAddress);
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        // Setting the flag on CONNECTING as well means a later status 133 is
                        // handled by this switch instead of the failed-attempt branch.
                        mBluetoothGattHasConnected = true;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The GATT is closed here only after a connection was reached. The
                        // delegate is cleared right after reporting, so a second DISCONNECTED
                        // event reports nothing.
                        if (mBluetoothGattHasConnected && mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }

                        if (mConnectionDelegate != null) {
                            mConnectionDelegate.deviceDisconnected(deviceAddress);
                            mConnectionDelegate = null;
                            mConnectionConfig = null;
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                for(BluetoothGattService service : gatt.getServices()){
                    if(service.getUuid().equals(mBluetoothServiceUuid)){
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().equals(mBluetoothSendCharUuid)) {
                                mBluetoothSendChar = characteristic;
                            }

                            if (characteristic.getUuid().equals(mBluetoothRecvCharUuid)) {
                                mBluetoothRecvChar = characteristic;
                                boolean setCharacteristicNotification = mBluetoothGatt.setCharacteristicNotification(mBluetoothRecvChar, true);

                                if (setCharacteristicNotification) {
                                    // Client Characteristic Configuration descriptor
                                    UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

                                    BluetoothGattDescriptor descriptor = mBluetoothRecvChar.getDescriptor(uuid);
                                    // When both flags are true, the descriptor ends up holding the
                                    // indication value, because the second setValue replaces the
                                    // first. When both are false, the descriptor is written with
                                    // whatever value it already holds.
                                    byte[] notificationValue = mConnectionConfig.enableCharacteristicConfigNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : null;
                                    if (notificationValue != null) {
                                        descriptor.setValue(notificationValue);
                                    }

                                    byte[] indicationValue = mConnectionConfig.enableCharacteristicConfigIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : null;
                                    if (indicationValue != null) {
                                        descriptor.setValue(indicationValue);
                                    }

                                    // If the descriptor write cannot be started, onDescriptorWrite
                                    // will not fire for it, so failure is reported here and the
                                    // method returns before the final check.
                                    if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                                        if (mConnectionDelegate != null) {
                                            mConnectionDelegate.deviceConnectionFailed(deviceAddress, new Exception("onServicesDiscovered.writeDescriptor"));
                                        }
                                        return;
                                    }

                                } else {
                                    if (mConnectionDelegate != null) {
                                        mConnectionDelegate.deviceConnectionFailed(deviceAddress, new Exception("onServicesDiscovered.setCharacteristicNotification"));
                                    }

                                    return;

                                }

                            }
                        }
                    }
                }

                // Connected is reported only when both configured characteristics were found
                // inside the configured service. It is reported from onDescriptorWrite, once the
                // descriptor write has completed.
                if(mBluetoothSendChar != null && mBluetoothRecvChar != null){
                    return;
                }else{
                    if (mConnectionDelegate != null) {
                        mConnectionDelegate.deviceConnectionFailed(deviceAddress, new Exception("mBluetoothSendChar or mBluetoothRecvChar is null"));
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }

            // Drops notifications from a GATT whose device differs from the current connection.
            // Matching is by UUID against the receive characteristic, and null values are dropped.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if(!gatt.getDevice().getAddress().equals(mBluetoothGatt.getDevice().getAddress())){
                    return;
                }
                if(characteristic.getUuid().equals(mBluetoothRecvChar.getUuid())){
                    byte[] value = characteristic.getValue();
                    if (value != null) {
                        String str1 = Base64.encodeToString(value, Base64.DEFAULT).trim();

                        if (mConnectionDelegate != null) {
                            // The raw bytes are forwarded; the Base64 string above stays local.
                            mConnectionDelegate.deviceDataReceived(deviceAddress, value);
                        }
                    }

                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (mBluetoothSendChar != null && mBluetoothRecvChar != null && mConnectionDelegate != null) {
                    mConnectionDelegate.deviceConnected(deviceAddress);
                }
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            }
        };

        // From API 23 the transport is forced to LE, because otherwise the stack may pick classic
        // Bluetooth for dual-mode devices. autoConnect is false, so this is a direct connection
        // attempt.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        }else {
            mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
        }
    }

    /**
     * Returns silently when there is no delegate, which covers the case where no connection is
     * active or its end was already reported. A null address is reported as disconnected at once,
     * without touching the GATT.
     */
    @Override
    public void disconnect(String deviceAddress) {
        boolean mLocalVerbose = verbose;
        if(mConnectionDelegate == null){
            return;
        }
        if(mBluetoothAdapter == null){
            return;
        }
        if(mBluetoothManager == null){
            return;
        }

        if(deviceAddress == null){
            mConnectionDelegate.deviceDisconnected(deviceAddress);
            return;
        }

        // Disconnecting is asynchronous. If the manager already reports the device as
        // disconnected, the GATT is closed and the delegate notified here. Otherwise the
        // STATE_DISCONNECTED callback closes it and notifies the delegate.
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
            int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            if(connectionState == BluetoothProfile.STATE_DISCONNECTED){
                if(mBluetoothGatt != null){
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                if (mConnectionDelegate != null) {
                    mConnectionDelegate.deviceDisconnected(deviceAddress);
                    mConnectionDelegate = null;
                    mConnectionConfig = null;
                }
            }
        }else{
            // With no GATT object there is nothing to tear down, so the disconnect is reported
            // immediately; the delegate and config stay set.
            mConnectionDelegate.deviceDisconnected(deviceAddress);

        }

    }



    /**
     * False when the hardware has no adapter or Bluetooth is turned off.
     */
    @Override
    public Boolean isBleAvailableAndOn() {
        boolean mLocalVerbose = verbose;
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * True only if the Bluetooth permissions, the location permission, the adapter state and
     * system location services all pass; any exception counts as failure for its check. For
     * example, on API 31 with BLUETOOTH_SCAN granted but BLUETOOTH_CONNECT denied, the result is
     * false.
     */
    @Override
    public Boolean isBleAvailableAndOnAndPermissionGranted() {
        boolean mLocalVerbose = verbose;
        boolean bluetoothPermissionsGood = false;
        try {//Bluetooth permissions
            bluetoothPermissionsGood = false;
            // The codename test also takes the new permission path on preview builds of API 31,
            // whose SDK_INT is still lower.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || "S".equals(Build.VERSION.CODENAME)) {
                //API LEVEL 31, new method
                int bluetoothScanGranted = mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
                boolean scanIsPermissionGranted = bluetoothScanGranted == PackageManager.PERMISSION_GRANTED;
                int bluetoothConnectGranted = mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                boolean connectGranted = bluetoothConnectGranted == PackageManager.PERMISSION_GRANTED;
                bluetoothPermissionsGood = scanIsPermissionGranted && connectGranted;
            } else {
                //before API level 31, old method
                int bluetoothGranted = mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
                boolean bluetoothIsPermissionGranted = bluetoothGranted == PackageManager.PERMISSION_GRANTED;
                bluetoothPermissionsGood = bluetoothIsPermissionGranted;
            }
        } catch (Exception ignore) {
            bluetoothPermissionsGood = false;
        }

        boolean locationPermissionGood = false;
        try {//LOCATION permissions
            locationPermissionGood = false;
            // Below API 29, either coarse or fine location is enough; from API 29 on, only fine
            // location passes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                int coarseLocationGranted = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                boolean isCoarseLocationPermissionGranted = coarseLocationGranted == PackageManager.PERMISSION_GRANTED;
                int fineLocationGranted = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean isFineLocationPermissionGranted = fineLocationGranted == PackageManager.PERMISSION_GRANTED;
                locationPermissionGood = isCoarseLocationPermissionGranted || isFineLocationPermissionGranted;
            } else {
                int fineLocationGranted = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean isFineLocationPermissionGranted = fineLocationGranted == PackageManager.PERMISSION_GRANTED;
                locationPermissionGood = isFineLocationPermissionGranted;
            }
        } catch (Exception ignore) {
            locationPermissionGood = false;
        }

        boolean isBlueToothOn = false;
        try {//check bluetooth is ON
            isBlueToothOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        } catch (Exception ignore) {
            isBlueToothOn = false;
        }

        boolean isLocationOnGood = false;
        try {//check location services are ON
            isLocationOnGood = isLocationEnabled();
        } catch (Exception e) {
        }

        boolean allGood =
                bluetoothPermissionsGood &&
                        locationPermissionGood &&
                        isBlueToothOn &&
                        isLocationOnGood;

        return allGood;
    }

    /**
     * Depends only on the delegate field, not on the scanner's own state.
     */
    @Override
    public Boolean isScanning() {
        return mScanDelegate != null;
    }

    /**
     * Counts devices seen in the last 10,000 ms. The map is copied first so that scan callbacks
     * adding entries do not disturb the iteration. For example, a device seen 4 seconds ago
     * counts, and one seen 12 seconds ago does not. Any exception returns -1.
     */
    @Override
    public int recentDevicesDetected() {
        try{
            Map<String, Date> devices = new HashMap<>(_deviceIdLastDetectedDate);
            int counter = 0;

            Date now = new Date();
            Date past = new Date();
            past.setTime(now.getTime() - (1000 * 10));//10 seconds ago

            for(String key : devices.keySet()){
                Date date = devices.get(key);
                if(date.after(past)){
                    counter++;
                }
            }
            return counter;

        }catch (Exception ex){
            return -1;
        }
    }

    @Override
    public void scan(
            ScanDelegate scanDelegate
    ) {
        boolean mLocalVerbose = verbose;
        // Calling again with the same delegate while scanning only reports scanUpdated and does
        // not start a second scan.
        if(mScanDelegate == scanDelegate && isScanning()){
            mScanDelegate.scanUpdated();
            return;
        }
        mScanDelegate = scanDelegate;
        // Timestamps from a previous scan are cleared, so recentDevicesDetected counts only this
        // scan's sightings.
        _deviceIdLastDetectedDate.clear();
        try {
            mBluetoothScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    handleScanResult(result);
                   }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult result : results) {
                        handleScanResult(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    if(mScanDelegate != null){
                        // The delegate is cleared before scanUpdated is called, so isScanning
                        // already returns false inside that callback.
                        ScanDelegate mDelegate = mScanDelegate;
                        mScanDelegate = null;
                        mDelegate.scanUpdated();
                    }
                }
            };
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scanTargetApi23();
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanTargetApi21();
            }else{
                // Below API 21 there is no LE scanner API, so the delegate is told at once, with
                // scanning already off.
                ScanDelegate mDelegate = mScanDelegate;
                mScanDelegate = null;
                mDelegate.scanUpdated();
                return;
            }

        } catch (Exception e) {
            // Any failure while starting the scan is reported the same way. For example,
            // getBluetoothLeScanner returns null while Bluetooth is off, and startScan then
            // throws.
            ScanDelegate mDelegate = mScanDelegate;
            mScanDelegate = null;
            mDelegate.scanUpdated();
        }
    }
    /**
     * Passes a null filter list, so every advertising device is reported, at the highest scan duty
     * cycle.
     */
    @TargetApi(21)
    private void scanTargetApi21() {
        boolean mLocalVerbose = verbose;

        ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        ScanSettings SCAN_SETTING = scanSettingBuilder.build();

        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, SCAN_SETTING, mBluetoothScanCallback);
    }

    /**
     * Identical to the API 21 path except for CALLBACK_TYPE_ALL_MATCHES, which delivers every
     * matching advertisement rather than only first-match or lost events.
     */
    @TargetApi(23)
    private void scanTargetApi23() {
        boolean mLocalVerbose = verbose;

        ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

        ScanSettings SCAN_SETTING = scanSettingBuilder.build();

        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, SCAN_SETTING, mBluetoothScanCallback);
    }
    /**
     * Flushes batched results before stopping them, so they pass through handleScanResult while
     * the delegate is still set. The delegate and map are cleared afterwards, and the argument is
     * not compared with the current delegate.
     */
    @Override
    public void scanStop(ScanDelegate scanDelegate) {
        boolean mLocalVerbose = verbose;

        if (mBluetoothAdapter != null) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null && mBluetoothScanCallback != null) {
                bluetoothLeScanner.flushPendingScanResults(mBluetoothScanCallback);
                bluetoothLeScanner.stopScan(mBluetoothScanCallback);
            }
        }
        mBluetoothScanCallback = null;
        mScanDelegate = null;
        _deviceIdLastDetectedDate.clear();
    }

    /**
     * Returns without running either runnable when there is no config or no byte feeder. Otherwise
     * the feeder drives the transfer, and each write it asks for goes through
     * sendDataToDeviceSync, whose boolean tells it whether the write was queued.
     */
    @Override
    public void sendDataToDevice(String deviceAddress, byte[] data, Runnable sendSuccess, Runnable sendFailure) {
        boolean mLocalVerbose = verbose;
        if(mConnectionConfig == null){
            return;
        }
        BleByteFeeder byteFeeder = mConnectionConfig.byteFeeder;
        if(byteFeeder == null){
            return;
        }
        byteFeeder.sendData(data, new BleByteFeeder.DataCallback() {
            @Override
            public boolean sendDataToDevice(byte[] data) {
                return sendDataToDeviceSync(data);
            }
        }, sendSuccess, sendFailure);
    }

    /**
     * Only requests a disconnect. The fields stay set, so the STATE_DISCONNECTED callback closes
     * the GATT and notifies the delegate.
     */
    @Override
    public void unexpectedFakeDisconnect() {
        boolean mLocalVerbose = verbose;
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Preconnection is not supported: canPreconnect returns false, and the cancel and preconnect
     * calls do nothing.
     */
    @Override
    public void cancelConnect(String deviceId){}
    @Override
    public boolean canPreconnect(String deviceId){ return false; }
    @Override
    public void beginPreconnect(String deviceId){}
    @Override
    public void endPreconnect(String deviceId){}
}
