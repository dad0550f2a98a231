package com.evvelix.mlbluetoothsdk.producttools;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Scanner;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.commands.StartSession;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.UUID;

/**
 * Drives one lock connection: discovers the advertised service, enables notifications on its
 * characteristic, starts the session, then runs the product's command queue one command at a
 * time (each answer arrives as a notification). Reports connect and disconnect to the delegates.
 */
public class GattCallback extends BluetoothGattCallback {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final ClientDevice clientDevice;
    private final IMLLockScannerDelegate delegate;
    private final Scanner scanner;
    private final MLBluetoothSDK sdk;
    private MLProduct product;

    public GattCallback(ClientDevice clientDevice, IMLLockScannerDelegate delegate, Scanner scanner, MLBluetoothSDK sdk) {
        this.clientDevice = clientDevice;
        this.delegate = delegate;
        this.scanner = scanner;
        this.sdk = sdk;
    }

    /** Takes the delegate's product for the device, with its manager; null when there is none. */
    public MLProduct setProduct(ClientDevice device) {
        product = MLProductBase.attachManager(delegate.productForDevice(device.getDeviceIdString()), device.firmwareVersion);
        return product;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        clientDevice.gatt = gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            clientDevice.isConnecting = false;
            clientDevice.isConnected = true;
            gatt.discoverServices();
            return;
        }
        if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        boolean hadSession = clientDevice.hasSession;
        clientDevice.isConnecting = false;
        clientDevice.isConnected = false;
        clientDevice.hasSession = false;
        scanner.remove(clientDevice);
        gatt.close();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            delegate.bluetoothFailedWithDisconnectCode(clientDevice.getDeviceIdString(), status);
        }
        if (product != null) {
            product.isConnected = false;
            product.currentCommand = null;
            product.getManager().clearCommandList();
            if (hadSession) {
                product.delegate.didDisconnect(product);
            } else {
                product.delegate.didFailToConnect(product, new Exception("Disconnected before a session, status " + status));
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(clientDevice.serviceUUID);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null || service.getCharacteristics().isEmpty()) {
            gatt.disconnect();
            return;
        }
        clientDevice.gattServiceUUID = service.getUuid();
        clientDevice.characteristic = service.getCharacteristics().get(0);
        gatt.setCharacteristicNotification(clientDevice.characteristic, true);
        BluetoothGattDescriptor descriptor = clientDevice.characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            startSession();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        startSession();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic snapshot = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        byte[] value = characteristic.getValue();
        snapshot.setValue(value == null ? null : value.clone());
        AsyncJob.doInBackground(new GattBackgroundJob(this, gatt, snapshot));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (product == null) {
            return;
        }
        for (MLCommandCallback<Integer> callback : product.getManager().rssiPendingCallbackList) {
            callback.result(status == BluetoothGatt.GATT_SUCCESS ? rssi : null,
                    status == BluetoothGatt.GATT_SUCCESS ? null : new Exception("RSSI read failed, status " + status));
        }
        product.getManager().rssiPendingCallbackList.clear();
    }

    /** Hands a notification to the command that waits for it, then runs the next command. */
    public static void processCharacteristic(GattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MLProduct product = callback.product;
        if (product == null) {
            return;
        }
        BaseCommand command;
        synchronized (callback) {
            command = product.currentCommand;
            product.currentCommand = null;
        }
        if (command != null) {
            command.completion(callback.clientDevice, product, characteristic.getValue());
        }
        if (callback.clientDevice.hasSession) {
            callback.runNextCommand();
        }
    }

    private void startSession() {
        if (product == null) {
            clientDevice.gatt.disconnect();
            return;
        }
        StartSession startSession = new StartSession((result, error) -> {
            if (error != null) {
                product.delegate.didFailToConnect(product, error);
                clientDevice.gatt.disconnect();
                return;
            }
            product.getManager().addStateChecks();
            product.getManager().startMonitoringState();
            product.delegate.didConnect(product);
        });
        product.currentCommand = startSession;
        startSession.execute(clientDevice, product);
    }

    private synchronized void runNextCommand() {
        if (product.currentCommand != null || !clientDevice.isConnected) {
            return;
        }
        BaseCommand command = product.getManager().nextCommand();
        if (command != null) {
            product.getManager().popCurrentCommand();
            product.currentCommand = command;
            try {
                command.execute(clientDevice, product);
            } catch (IllegalStateException e) {
                // Nothing went out (or the write failed): no reply will come and the nonce may be
                // out of step, so fail the command and end the session; onConnectionStateChange
                // then clears the queue and tells the delegate.
                product.currentCommand = null;
                if (command.callback != null) {
                    command.callback.result(null, e);
                }
                clientDevice.gatt.disconnect();
            }
        }
    }
}
