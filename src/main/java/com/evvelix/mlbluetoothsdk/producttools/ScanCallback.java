package com.evvelix.mlbluetoothsdk.producttools;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Scanner;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotOperateInRegionError;
import com.evvelix.mlbluetoothsdk.errors.MLCouldNotStartSessionError;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.lockstate.Visibility;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters BLE scan results down to known products and starts at most one GATT connection for each
 * device not already held in scanner.currentDevices.
 */
public class ScanCallback extends android.bluetooth.le.ScanCallback {
    private static final String TAG = ScanCallback.class.getSimpleName();

    protected MLBluetoothSDK sdk;
    private Scanner scanner;
    private IMLLockScannerDelegate delegate;
    private List<String> productsSentForValidation;

    public ScanCallback(MLBluetoothSDK sdk, IMLLockScannerDelegate delegate) {

        // Device ids handed to ackFWUpdates when firmware is not valid; an id is dropped once its
        // device shows valid firmware or boot mode.
        productsSentForValidation = new ArrayList<>();

        this.sdk = sdk;
        this.scanner = sdk.scanner;
        this.delegate = delegate;
    }

    private void connectWithTransport(final ClientDevice clientDevice, final BluetoothDevice bluetoothDevice, final GattCallback gattCallback) {
        // The connectGatt overload taking a transport exists only from API 23 (M), which the
        // caller checks before choosing this path.
        clientDevice.gatt = bluetoothDevice.connectGatt(MLBluetoothSDK.getMLContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void connectLegacy(final ClientDevice clientDevice, final BluetoothDevice bluetoothDevice, final GattCallback gattCallback) {
        clientDevice.gatt = bluetoothDevice.connectGatt(MLBluetoothSDK.getMLContext(), false, gattCallback);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        // Only UnsupportedOperationException from the delegate is swallowed; any other exception
        // propagates to the scanner.
        try {
            delegate.onScanFailed(errorCode);
        } catch (UnsupportedOperationException ignore) {
        }

    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Returns silently if any dependency or the scan record is missing, since ClientDevice is
        // built from the record.
        if ((sdk == null) || (delegate == null) || (scanner == null) || (scanner.currentDevices == null) ||
                (result == null) || (result.getScanRecord() == null)) return;

        ClientDevice clientDevice = null;
        try {
            // A record that ClientDevice cannot parse is dropped without being reported.
            clientDevice = new ClientDevice(result.getDevice(), result.getScanRecord());
        } catch (Exception ignore) {
            return;
        }

        //don't do anything with any products we're not interested in.
        if (!ClientDevice.isValidProduct(clientDevice.serviceUUID.toString())) return;


        //check if we already know this device
        Boolean contains = scanner.currentDevicesContains(clientDevice);

        //only handle devices that are not known yet
        if ((contains == null) || (contains)) return;

        // Devices that are never put into currentDevices below are reported again on their next
        // advertisement.
        delegate.didDiscoverDevice(clientDevice.getDeviceIdString());

        //ask the delegate for the product of this device
        MLProduct product = delegate.productForDevice(clientDevice.getDeviceIdString());

        // The advertised firmware version goes to attachManager; the result may be null, which the
        // later checks cover.
        product = MLProductBase.attachManager(product, clientDevice.firmwareVersion);
        //reset visibility every time the product is discovered
        if (product != null) Visibility.resetVisibility(product);
        //ask delegate if we should connect to this device
        if (delegate.shouldConnect(clientDevice.getDeviceIdString(), result.getRssi())) {

            //verify we have a usable session product
            boolean isValidProductForSession = (product != null) && (product.expectedFirmwareVersion != null) && (product.key != null) && (product.profile != null);
            // An incomplete product makes the delegate be asked once more, and the second answer
            // is used as it comes.
            if (!isValidProductForSession) {
                //ask the delegate again for the product of this device
                product = MLProductBase.attachManager(delegate.productForDevice(clientDevice.getDeviceIdString()), clientDevice.firmwareVersion);
            }

            //make sure the device has a product that is need to connect with it.
            if (product == null) {
                //the delegate doesn't have a product for us to use, do not store this device
                scanner.remove(clientDevice);
                return;
            }

            // The region check runs before the session-field check, so a disallowed region is
            // reported even for an incomplete product.
            if (LicenseManager.isPermittedInSelectedRegion(product) == false) {
                //the product is not permitted in the selected region
                product.delegate.didFailToConnect(product, new MLCannotOperateInRegionError(product.region));
                return;
            }
            // Recomputed because the product may have been replaced by the second delegate
            // request.
            isValidProductForSession = (product != null) && (product.expectedFirmwareVersion != null) && (product.key != null) && (product.profile != null);

            if (!isValidProductForSession) {
                product.delegate.didFailToConnect(product, new MLCouldNotStartSessionError());
                return;
            }

            //a device in boot loader mode is in firmware update
            boolean requiresBLEUpdate;


            // The boot-mode flag from this advertisement overwrites both product flags on every
            // discovery.
            requiresBLEUpdate = clientDevice.isFWBootMode;
            product.inBootLoaderMode = requiresBLEUpdate;
            product.inFirmwareUpdate = requiresBLEUpdate;

            if (requiresBLEUpdate || product.firmwareValid()) {
                if (productsSentForValidation.contains(product.deviceId)) {
                    productsSentForValidation.remove(product.deviceId);
                }
            } else {
                if (product.expectedFirmwareVersion == null) {
                    product.delegate.didFailToConnect(product, new MLCouldNotStartSessionError("Could not start session because expectedFirmware version has not been set. Call MLProduct setExpectedFirmwareVersion"));
                }
                // If the acknowledgement throws, handling ends with no connection.
                try {
                    product.getManager().ackFWUpdates(productsSentForValidation);
                } catch (java.lang.Exception ignore) {
                    return;
                }
            }


            //only connect to valid firmware or boot loader mode, and only if a connection is not in progress
            if ((product.firmwareValid() || clientDevice.isFWBootMode) && !clientDevice.isConnected && !clientDevice.isConnecting) {
                // Storing the device first makes later advertisements from it stop at the contains
                // check.
                try {
                    //update the device list and make a connection.
                    scanner.currentDevices.put(clientDevice.deviceId, clientDevice);
                    //not connected until the peripheral reports the connection.
                    clientDevice.isConnected = false;

                    final BluetoothDevice bluetoothDevice = clientDevice.bluetoothDevice;
                    final ClientDevice workingClientDevice = clientDevice;
                    workingClientDevice.isConnecting = true;
                    final GattCallback gattCallback = new GattCallback(workingClientDevice, delegate, scanner, sdk);
                    // A null result removes the device again, so it can be rediscovered; no
                    // connection is started.
                    if (gattCallback.setProduct(workingClientDevice) == null) {
                        scanner.remove(workingClientDevice);
                    } else {
                        // Background jobs keep connectGatt off the scan callback thread.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AsyncJob.doInBackground(() -> connectWithTransport(workingClientDevice, bluetoothDevice, gattCallback));
                        } else {
                            AsyncJob.doInBackground(() -> connectLegacy(workingClientDevice, bluetoothDevice, gattCallback));
                        }
                    }

                    new StringBuilder("Connecting To Product ").append(workingClientDevice.getDeviceIdString()).toString();

                    //if a device is already in boot mode, lets make a quick note of that for app.
                    if (workingClientDevice.isFWBootMode) {
                        //inform the delegate this device is currently in firmware update mode.
                        product.delegate.didChangeState(product, MLBroadcastState.firmwareUpdate);
                    }
                } catch (Exception e) {
                    new StringBuilder("Add device exception: ").append(e.getMessage()).toString();
                }
            }
        } else {
            //reject the device, we aren't going to use it so remove it from our list
            scanner.remove(clientDevice);
        }
    }

}
