// Stand-in for Salto's Justin mobile SDK (served by no registry), written from its callers: opens
// a lock over Android's Bluetooth. It scans for a lock advertising SERVICE, connects, turns on
// notifications of RESULT_CHAR, writes the key to KEY_CHAR and reports the lock's answer
// ([result byte, audit trail bytes...]) as a Result. No lock within TIMEOUT_MS fails with
// "Timeout has been reached"; the UUIDs are this stand-in's own.
package com.saltosystems.justinmobile.sdk.ble;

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
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.saltosystems.justinmobile.sdk.exceptions.JustinErrorMessages;
import com.saltosystems.justinmobile.sdk.exceptions.JustinException;
import com.saltosystems.justinmobile.sdk.model.MobileKey;
import com.saltosystems.justinmobile.sdk.model.Result;

import java.util.UUID;

public class JustinBle {
    public static final String SERVICE = "5a170001-0000-4000-8000-00000000a0a0";
    public static final String KEY_CHAR = "5a170002-0000-4000-8000-00000000a0a0";
    public static final String RESULT_CHAR = "5a170003-0000-4000-8000-00000000a0a0";
    static final long TIMEOUT_MS = 15000;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static JustinBle instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    private JustinBle(Context context) {
        this.context = context;
    }

    public static synchronized JustinBle getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new JustinBle(context.getApplicationContext());
        }
        return instance;
    }

    public void startOpening(MobileKey key, IJustinBleResultAndDiscoverCallbacks callbacks) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            callbacks.onFailure(new JustinException(JustinErrorMessages.BLUETOOTH_UNAVAILABLE));
            return;
        }
        new Opening(adapter.getBluetoothLeScanner(), key, callbacks).start();
    }

    /** One opening: scan, connect, write the key, wait for the answer; it reports exactly once. */
    private class Opening extends ScanCallback {
        private final BluetoothLeScanner scanner;
        private final MobileKey key;
        private final IJustinBleResultAndDiscoverCallbacks callbacks;
        private BluetoothGatt gatt;
        private boolean scanning, finished;

        Opening(BluetoothLeScanner scanner, MobileKey key, IJustinBleResultAndDiscoverCallbacks callbacks) {
            this.scanner = scanner;
            this.key = key;
            this.callbacks = callbacks;
        }

        void start() {
            main.postDelayed(() -> fail(JustinErrorMessages.TIMEOUT), TIMEOUT_MS);
            scanning = true;
            scanner.startScan(this);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!scanning || result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null
                    || !result.getScanRecord().getServiceUuids().contains(ParcelUuid.fromString(SERVICE))) {
                return;
            }
            stopScan();
            callbacks.onPeripheralFound();
            gatt = result.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        private void stopScan() {
            if (scanning) {
                scanning = false;
                scanner.stopScan(this);
            }
        }

        private void finish() {
            finished = true;
            stopScan();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        private void fail(int code) {
            if (finished) return;
            finish();
            callbacks.onFailure(new JustinException(code));
        }

        private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail(JustinErrorMessages.CONNECTION_LOST);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                BluetoothGattService service = g.getService(UUID.fromString(SERVICE));
                BluetoothGattCharacteristic keyChar = service == null ? null : service.getCharacteristic(UUID.fromString(KEY_CHAR));
                BluetoothGattCharacteristic resultChar = service == null ? null : service.getCharacteristic(UUID.fromString(RESULT_CHAR));
                if (keyChar == null || resultChar == null || !g.setCharacteristicNotification(resultChar, true)) {
                    fail(JustinErrorMessages.CONNECTION_LOST);
                    return;
                }
                BluetoothGattDescriptor ccc = resultChar.getDescriptor(CCC);
                if (ccc != null) {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(ccc);
                }
                keyChar.setValue(key.getBytes());
                if (!g.writeCharacteristic(keyChar)) fail(JustinErrorMessages.CONNECTION_LOST);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                byte[] answer = characteristic.getValue();
                if (finished || answer == null || answer.length == 0 || !characteristic.getUuid().equals(UUID.fromString(RESULT_CHAR))) {
                    return;
                }
                StringBuilder audit = new StringBuilder();
                for (int i = 1; i < answer.length; i++) audit.append(String.format("%02X", answer[i]));
                finish();
                callbacks.onSuccess(new Result(answer[0] & 0xff, audit.length() > 0 ? audit.toString() : null));
            }
        };
    }
}
