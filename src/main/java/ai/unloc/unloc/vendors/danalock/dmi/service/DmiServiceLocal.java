/*
 * Client-side IDmiService that starts and binds DmiService, then forwards every call through a
 * DmiServiceRemoteCaller wrapped around the bound binder. initialize must run first, because its
 * binding creates that caller. The initialize call itself is held in onConnectCallback until the
 * binding completes. Until the service is bound, most methods log and return without calling their
 * callback. deviceInformation instead reports three nulls when forwarding fails.
 */
package ai.unloc.unloc.vendors.danalock.dmi.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

public class DmiServiceLocal implements IDmiService {

    private static final String TAG = "DmiServiceLocal";

    /**
     * Tells initialize whether an earlier start and bind must be torn down first.
     */
    private Boolean dmiServiceStarted = false;
    private DmiServiceRemoteCaller dmiBoundService;
    private Context applicationContext;
    /**
     * One-shot action run by the next onServiceConnected and then cleared.
     */
    public Runnable onConnectCallback;

    public DmiServiceLocal(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    private interface OnServiceConnectedCallback {
        void onConnectCallback();
    }

    private ServiceConnection dmiServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundMessanger) {
            dmiBoundService = new DmiServiceRemoteCaller(boundMessanger);
            if (onConnectCallback != null) {
                onConnectCallback.run();
                // Clearing it means a later reconnection, for example after restartService, does
                // not send initialize again.
                onConnectCallback = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // After this, the forwarding methods see null and drop their calls.
            dmiBoundService.dispose();
            dmiBoundService = null;
        }
    };

    @Override
    public void connect(String dmiSerial, ConnectCallback callback) {
        if (dmiBoundService == null) {
            Log.e(TAG, "connect: dmiBoundService is null");
            // The call is dropped and the callback is never invoked.
            return;
        }
        dmiBoundService.connect(dmiSerial,callback);
    }

    @Override
    public void dataReceived(byte[] data, DataReceivedCallback callback) {
        if (dmiBoundService != null) {
            dmiBoundService.dataReceived(data,callback);
        }
    }

    @Override
    public void deviceInformation(DeviceInformationCallback probeCallback) {
        try {
            // A null dmiBoundService throws here and is caught, so the caller still gets a (null,
            // null, null) result.
            dmiBoundService.deviceInformation(probeCallback);
        } catch (Exception e) {
            probeCallback.callback(null, null, null);
        }
    }

    @Override
    public void disconnect(DisconnectCallback callback) {
        if (dmiBoundService == null) {
            Log.e(TAG, "disconnect: dmiBoundService is null");
            return;
        }
        dmiBoundService.disconnect(callback);
    }

    @Override
    public void initialize(String dmiSerial, InitializeCallback callback) {
        // On a second initialize, the previous service is stopped and unbound before a new one is
        // bound.
        if (dmiServiceStarted) {
            String msg = "DEinitialize DmiService pid:" + Process.myPid();
            dmiBoundService = null;
            Intent dmiIntent = new Intent(applicationContext, DmiService.class);
            applicationContext.stopService(dmiIntent);
            applicationContext.unbindService(dmiServiceConn);
            dmiServiceStarted = false;
        }
        String msg = "initialize DmiService pid:" + Process.myPid();
        Intent dmiIntent = new Intent(applicationContext, DmiService.class);
        // BIND_AUTO_CREATE creates the service, and startService also keeps it started, so it
        // lasts until it is both stopped and unbound.
        applicationContext.bindService(dmiIntent, dmiServiceConn, Context.BIND_AUTO_CREATE);
        applicationContext.startService(dmiIntent);
        dmiServiceStarted = true;
        // ServiceConnection callbacks are delivered later on the main thread, so setting this
        // after bindService still lets the pending initialize run once the service is bound.
        onConnectCallback = () -> {
            dmiBoundService.initialize(dmiSerial,callback);
        };
    }

    @Override
    public void login(byte[] remoteKey, LoginCallback callback) {
        if (dmiBoundService == null) {
            Log.e(TAG, "login: dmiBoundService is null");
            return;
        }
        dmiBoundService.login(remoteKey, callback);
    }

    @Override
    public void operate(Boolean action, OperateCallback callback) {
        if (dmiBoundService == null) {
            Log.e(TAG, "operate: dmiBoundService is null");
            return;
        }
        dmiBoundService.operate(action, callback);
    }

    @Override
    public void restartService() {
        if (dmiBoundService == null) {
            Log.e(TAG, "restartService: dmiBoundService is null");
            return;
        }
        dmiBoundService.restartService();
    }

    @Override
    public void setLockUtc(int nowUtc, SetLockUtcCallback callback) {
        if (dmiBoundService == null) {
            Log.e(TAG, "setLockUtc: dmiBoundService is null");
            return;
        }
        dmiBoundService.setLockUtc(nowUtc, callback);
    }
}
