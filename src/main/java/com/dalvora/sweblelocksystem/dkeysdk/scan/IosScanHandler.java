/*
 * Shares one LockSystem scan among any number of LockConnection callbacks, keyed by identifier so
 * at most one callback per identifier is held. Registering the first callback starts the scan and
 * removing the last stops it; mainCallback fans each discovery out to every callback and restarts
 * the scan when an ActivationScanCallback asks. When the scan ends with no restart pending, every
 * callback is disconnected and dropped, so users must register again. init must run before
 * getInstance returns non-null, and only its first LockSystem is kept.
 */
package com.dalvora.sweblelocksystem.dkeysdk.scan;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockConnection;
import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

import java.util.HashMap;
import java.util.Map;

public class IosScanHandler {

    public interface ActivationScanCallback extends LockConnection {
        boolean shouldRestartScan();
    }

    private static final String TAG = "a";

    private static IosScanHandler instance;

    private Map<String, LockConnection> callbacks = new HashMap<>();
    private LockSystem lockSystem;
    private boolean scanning = false;
    /**
     * Set by restartScan so the next mainCallback disconnect keeps the registered callbacks.
     */
    private boolean restarting = false;


    private IosScanHandler(LockSystem lockSystem) {
        this.lockSystem = lockSystem;
    }

    public static void init(LockSystem lockSystem) {
        if (instance == null) {
            instance = new IosScanHandler(lockSystem);
        }
    }

    public static IosScanHandler getInstance() {
        return instance;
    }

    //  ----------------------  GENERIC APP-WIDE SCANNER ------------------------------------------

    private void updateScan() {
        // scanning records whether this handler started the LockSystem scan, so repeated
        // registrations start it once and repeated removals stop it once.
        if (callbacks.size() > 0) {
            if (!scanning) {
                scanning = true;
                lockSystem.startScan(mainCallback, -1, false);
            }
        } else {
            if (scanning) {
                //  Hard-stop scanning
                scanning = false;
                lockSystem.stopScan();
            }
        }
    }

    /**
     * Stops and starts the scan without touching the callback map; scanning stays true.
     */
    private void restartScan() {
        Logger2.logDebug("DkeyIosScanHandler", "restartScan");
        restarting = true;
        lockSystem.stopScan();
        lockSystem.startScan(mainCallback, -1, false);

    }

    private LockConnection mainCallback = new LockConnection() {

        @Override
        public void connect(SweDevice any, int multiple) {
            Logger2.logDebug("DkeyIosScanHandler", "main device discovered: " + any.getLocalName());
            boolean restart = false;
            // Every callback sees the discovery before the restart decision, and one callback
            // asking is enough to restart for all.
            for (Map.Entry<String, LockConnection> entry : callbacks.entrySet()) {
                entry.getValue().connect(any, multiple);
                if (entry.getValue() instanceof ActivationScanCallback) {
                    if (((ActivationScanCallback) entry.getValue()).shouldRestartScan()) {
                        restart = true;
                    }
                }
            }

            if (restart) {
                Logger2.logDebug("DkeyIosScanHandler", "Should restart scan");
                restartScan();
            }
        }

        @Override
        public void disconnect() {
            // Without a pending restart this ends the shared scan: each callback gets its own
            // disconnect, the map is emptied and scanning is cleared.
            if (!restarting) {
                Logger2.logDebug(TAG, "discoveryFinished when not restarting, will clear registered callbacks");
                for (Map.Entry<String, LockConnection> entry : callbacks.entrySet()) {
                    entry.getValue().disconnect();
                }
                callbacks.clear();
                scanning = false;
            } else {
                Logger2.logDebug(TAG, "discoveryFinished WHEN restarting, will not clear any callbacks");
                restarting = false;
            }
        }

        @Override
        public String getIdentifier() {
            return "MainIosDiscoveryCB";
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isBusy() {
            return false;
        }
    };

    //  ----------------------------  REGISTER/UNREGISTER CALLBACKS  --------------------------------


    public void unregisterCallback(LockConnection cb) {
        Logger2.logDebug("DkeyIosScanHandler", "unregisterCallback");
        // Lookup is by identifier, so the stored entry under cb's identifier is removed while
        // disconnect is called on cb itself; unknown identifiers are only logged, and updateScan
        // still runs.
        if (callbacks.containsKey(cb.getIdentifier())) {
            Logger2.logDebug(TAG, "Unregistered callback with name: " + cb.getIdentifier() + ", now have: ");
            cb.disconnect();
            callbacks.remove(cb.getIdentifier());
        } else {
            Logger2.logError(TAG, "Tried to unregister non-existing callback, ignore");
        }

        updateScan();
    }

    public void registerCallback(LockConnection cb) {
        Logger2.logDebug("DkeyIosScanHandler", "register callback");
        // A second callback with an existing identifier is ignored and the stored one kept.
        if (callbacks.containsKey(cb.getIdentifier())) {
            Logger2.logError(TAG, "Tried to register callback that already exists, ignore");
        } else {
            callbacks.put(cb.getIdentifier(), cb);
            Logger2.logDebug(TAG, "Added discovery callback, now have:");
        }

        updateScan();
    }
}
