/*
 * Singleton entry point of the association layer: init builds the device scanner, the Dkey
 * connection handler, the procedure event handler, the detector renamer and the association
 * controller for one LockSystem and device type, then has CallbackRegistry register the groups
 * collected so far. getInstance returns null until init runs, and each init call builds a fresh
 * instance that replaces the previous one. It also validates 8-character id and code strings,
 * builds ActivatedDevice2 objects with a stored BLE address, and relays blobs from the procedure
 * handler to an optional listener.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.services;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackRegistry;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.ActivatedDeviceStore;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.AssociationController;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.DetectorRenamer;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.DkeyConnectionHandler;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.HexUtils;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.ProcedureEventHandler;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.scan.DeviceScanner;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.storage.SecurePreferences;

public class ConnectionHandler {

    private static ConnectionHandler instance;

    private DeviceScanner deviceRegistry;
    private DkeyConnectionHandler scanner;
    private ActivatedDeviceStore callback;
    /**
     * Handed to ProcedureEventHandler at construction; it reads blobListener at call time, so a
     * listener set later still receives blobs, and blobs arriving while none is set are dropped.
     */
    private ProcedureEventHandler.BlobListener blobCallback = new ProcedureEventHandler.BlobListener() {
        @Override
        public void sendBlob(String data) {
            if (blobListener != null) {
                blobListener.sendBlob(data);
            }
        }
    };
    private BlobListener blobListener = null;

    public static ConnectionHandler getInstance() {
        return instance;
    }

    private ConnectionHandler(LockSystem lockSystem, DeviceType appType, ActivatedDeviceStore activatedDeviceStore) {

        deviceRegistry = new DeviceScanner(lockSystem, appType);
        scanner = DkeyConnectionHandler.create(lockSystem, appType);
        ProcedureEventHandler.create(lockSystem, appType, blobCallback);
        callback = activatedDeviceStore;
        DetectorRenamer.create(lockSystem);
        AssociationController.initialize(lockSystem);

        // Runs after the other handlers exist, so only CallbackGroupEntry objects registered
        // before init have their group names passed to the store here.
        CallbackRegistry.getInstance().dispatchAll();

        // Any exception from this comparison is swallowed so it cannot abort construction.
        try {
            if (HexUtils.HEX_VALUE.equals(LockSystem.RANDOM_TEST_STRING)) {
                Logger2.logError("", HexUtils.HEX_VALUE.substring(0, 1)
                        + LockSystem.RANDOM_TEST_STRING.substring(0, 1));
            }
        } catch (Exception e) {
        }
    }

    public DkeyConnectionHandler getScanner() {
        return scanner;
    }

    public DeviceScanner getDeviceRegistry() {
        return deviceRegistry;
    }

    public ActivatedDeviceStore getCallback() {
        return callback;
    }

    /**
     * True only for exactly 8 characters that Long.parseLong reads as base 16: "00ff12ab" passes,
     * "0x12ab34" fails on 'x', and a leading sign as in "-1234567" is accepted.
     */
    public boolean isValidHexId(String hex8) {
        if (hex8 == null) {
            return false;
        } else if (hex8.length() != 8) {
            return false;
        } else {
            try {
                long d = Long.parseLong(hex8, 16);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }


    public String getVersion() {
        return HexUtils.UNLOCKED_STATE;
    }

    public static ConnectionHandler init(LockSystem lockSystem, DeviceType appType,
                                         ActivatedDeviceStore activatedDeviceStore) {
        instance = new ConnectionHandler(lockSystem, appType, activatedDeviceStore);
        return instance;
    }

    public interface BlobListener {
        void sendBlob(String data);
    }

    public void setBlobListener(BlobListener listener) {
        blobListener = listener;
    }

    //  ------------------------  DEVICES  -----------------------------------

    public ActivatedDevice2 createActivateDevice(long eraNow, String code, int deviceId, long keyId) {

        ActivatedDevice2 newDevice = new ActivatedDevice2(eraNow, code, deviceId, keyId);
        // The address is stored under the era value plus a suffix, so eraNow 42 reads
        // "42-BT_ADDRESS"; a null result marks the device as missing its address.
        String bluetoothAddress = SecurePreferences.getInstance().getEncrypted(eraNow + "-BT_ADDRESS");
        Logger2.logDebug("DkeyConnectionHandler", "getGeneralActivateDevice storedBleAddress: " + bluetoothAddress);
        if (bluetoothAddress != null) {
            newDevice.setBleAddress(bluetoothAddress);
        } else {
            newDevice.setAddressMissing(true);
        }

        return newDevice;
    }

    public void activateDevice(ActivatedDevice2 activatedDevice) {
        // Hands the device to the Dkey connection handler created in the constructor.
        scanner.addActivatedDevice(activatedDevice);
    }


    //  ------------------------  GENERIC  -----------------------------------

    public boolean isValidCode(String code) {
        // Requires exactly 8 characters, each a digit or a consonant other than y, in either case:
        // "bcd12345" passes, "abc12345" fails on 'a'.
        if (code == null) {
            return false;
        }
        if (code.length() != 8) {
            return false;
        }
        for (int i = 0; i < code.length(); ++i) {
            if (isInvalidChar(code.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    private boolean isInvalidChar(char c) {
        String charsDictionary = "bcdfghjklmnpqrstvwxzBCDFGHJKLMNPQRSTVWXZ0123456789";
        boolean result = !charsDictionary.contains(String.valueOf(c));
        return result;
    }
}
