/*
 * Builds a LockSystem on Android that keeps its connection state in step with Bluetooth connection
 * broadcasts. The constructor passes the version and device type up, registers an in-process
 * receiver for the connection-state action, creates the event broadcaster, database helper and BLE
 * connection manager from the given context, and then calls initialize. The receiver forwards
 * connected, disconnected and state 4 to setConnectionState and drops every other state.
 */
package com.dalvora.sweblelocksystem.dkeysdk.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvora.sweblelocksystem.dkeysdk.ble.BleConnectionManager;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;

public class CentralLockSystem extends LockSystem {

    public CentralLockSystem(Context context, SwVersion version, DeviceType amDevice, String dkeyServer) {
        super(version, amDevice);

        // The receiver field gets its value from its initializer after super returns and before
        // this body runs, so it is already set when registered here.
        registerReceiver2(context);

        EventBroadcaster eventBroadcaster = new EventBroadcaster(context);
        DatabaseHelper databaseHelper = new DatabaseHelper(context, dkeyServer);

        BleConnectionManager bleConnectionManager = new BleConnectionManager(context);

        initialize();
    }


    private void registerReceiver2(Context context) {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED");
        // Registration uses LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionStateReceiver, filter);
    }


    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String myIntent = intent.getAction();
            if ("com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED".equals(myIntent)) {

                // An intent without the extra counts as STATE_DISCONNECTED and is forwarded as
                // such.
                final int state = intent.getIntExtra("com.dalvora.sweblelocksystem.centrallib.extra.CONNECTION_STATE", BluetoothAdapter.STATE_DISCONNECTED);

                switch (state) {

                    case BluetoothAdapter.STATE_CONNECTED:
                        setConnectionState(state);
                        break;

                    case BluetoothAdapter.STATE_DISCONNECTED:
                        setConnectionState(state);
                        break;

                    case 4:
                        // connection lost
                        setConnectionState(state);
                        break;

                    // Transitional states fall through to break, so this receiver passes on only
                    // connected, disconnected and 4.
                    case BluetoothAdapter.STATE_CONNECTING:
                    case BluetoothAdapter.STATE_DISCONNECTING:
                    default:
                        break;
                }
            }
        }
    };

}
