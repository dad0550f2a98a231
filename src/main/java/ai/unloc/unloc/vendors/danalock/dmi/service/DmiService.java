/*
 * Runs the DMI library inside an Android service and exposes it through IDmiService: setup with a
 * lock serial, connect, login, lock or unlock, set the lock clock, read device information and
 * disconnect. Clients reach it through the Messenger binder that onBind returns. Each DMI call
 * gets a continuation or promise whose result is passed on to the caller's callback interface.
 * Radio data coming in is fed to Dmi.dataReceived on the main thread. Outgoing packets leave
 * through the data callback that initialize registers. Connect and disconnect guard their
 * callbacks so that each fires only once, and disconnect also starts a timeout.
 */
package ai.unloc.unloc.vendors.danalock.dmi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_Lock;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.models.DmiDeviceInformation;


import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class DmiService extends Service implements IDmiService {

    private static final String TAG = "DmiService";
    /**
     * Status codes returned by DMI calls and passed to continuations; 0 means accepted, and
     * connect and disconnect treat any other return value as an immediate failure.
     */
    private static final int DMI_STATUS_OK = 0;
    private static final int DMI_STATUS_ERROR = 1;
    private static final int DMI_STATUS_INVALID_CONNECTION = 2;
    private static final int DMI_STATUS_INVALID_PARAMETER = 3;
    private static final int DMI_STATUS_BUSY = 4;
    private static final int DMI_STATUS_BUSY_WITH_NOTIFICATION = 5;
    private static final int DMI_STATUS_BAD_STATE = 6;
    private static final int DMI_STATUS_HEAP_EXHAUSTED = 7;
    private static final int DMI_STATUS_OUT_OF_RESOURCES = 8;
    private static final int DMI_STATUS_NOT_IMPLEMENTED = 9;
    private static final int DMI_STATUS_NOT_CONNECTED = 10;
    private static final int DMI_STATUS_NO_REPLY = 11;
    private static final int DMI_STATUS_QUEUED = 12;
    private static final int DMI_STATUS_UNABLE_TO_SEND_PACKET = 13;
    private static final int DMI_STATUS_REMOTE_NODE_DISCONNECTED = 14;
    private static final int DMI_STATUS_CONNECTION_LOST = 15;
    private static final int DMI_STATUS_NOTHING_CHANGED = 16;
    private static final int DMI_STATUS_NO_ROUTE_TO_DESTINATION = 17;
    private static final int DMI_STATUS_APPLICATION_LAYER_PROTOCOL_ERROR = 18;

    private static final int DMI_STATUS_ALREADY_CONNECTED = 19;

    // Reported when the lock does not answer in time
    static final int DMI_TIMEOUT = 999;

    private static final int DMI_STATUS_INVALID_FUNCTION = 20;
    private static final int DMI_STATUS_NOT_SUPPORTED = 21;

    /**
     * 2 * 10000 = 20000 ms, so a disconnect that gets no reply is reported as DMI_TIMEOUT after 20
     * seconds.
     */
    private static final int DMI_DISCONNECT_TIMEOUT_MS = 2 * 10000;

    /**
     * Turns a status code into log text; codes without a case, such as 12 (queued) or 17, fall
     * through to the generic text, giving "DMI error code 12.".
     */
    private String dmiStatusStrForLog(int stat) {
        switch (stat) {
            case DMI_STATUS_OK:
                return "OK";
            case DMI_STATUS_ERROR:
                return "Error";
            case DMI_STATUS_INVALID_CONNECTION:
                return "Invalid connection";
            case DMI_STATUS_INVALID_PARAMETER:
                return "Invalid parameter";

            case DMI_STATUS_BUSY:
                return "Busy";
            case DMI_STATUS_BUSY_WITH_NOTIFICATION:
                return "Busy, waiting";
            case DMI_STATUS_BAD_STATE:
                return "Device in bad state";
            case DMI_STATUS_HEAP_EXHAUSTED:
                return "Out of memory";
            case DMI_STATUS_OUT_OF_RESOURCES:
                return "Out of resources";
            case DMI_STATUS_NOT_IMPLEMENTED:
                return "Not implemented";

            case DMI_STATUS_NOT_CONNECTED:
                return "Not connected";
            case DMI_STATUS_NO_REPLY:
                return "No response from device";

            case DMI_STATUS_UNABLE_TO_SEND_PACKET:
                return "Unable to transfer data";
            case DMI_STATUS_REMOTE_NODE_DISCONNECTED:
                return "Device disconnected";

            case DMI_STATUS_ALREADY_CONNECTED:
                return "Already connected";

            case DMI_TIMEOUT:
                return "Timeout while waiting for lock.";

            case DMI_STATUS_CONNECTION_LOST:
                return "Connection lost";
        }
        return "DMI error code " +stat +".";
    }

    /**
     * The Handler binds to the calling thread's Looper, and that thread must have one. The timeout
     * task is posted to that handler and fires once, after timeout ms.
     */
    private void startTimeoutTimer(Dmi.BasicContinuation cont, Integer timeout) {
        Handler handler = new Handler();
        // TimeoutTask is posted straight to the Handler rather than scheduled on a Timer; when it
        // runs it posts a TimeoutRunnable to the same handler, which passes DMI_TIMEOUT to cont.
        handler.postDelayed(new TimeoutTask(this, handler, cont), timeout);
    }

    @Override
    public void connect (String dmiSerial, final ConnectCallback callback) {

        Dmi_SerialNumber ser = new Dmi_SerialNumber(dmiSerial);

        // The called flag lets the status reach the caller only once, even if the rejected-request
        // path below and the library's own reply both run the continuation.
        Dmi.BasicContinuation cont = new Dmi.BasicContinuation() {
            boolean called = false;
            @Override
            public void run(int statusCode){
                if (called) {
                    return;
                }
                called = true;
                callback.callback(statusCode);
            }
        };

        int res = Dmi_AfiClient.connect(ser, cont);
        callback.log(TAG, "DMI connect res: " + dmiStatusStrForLog(res));

        // A non-OK return means the library did not accept the request, so the caller is told at
        // once instead of waiting for a reply.
        if (res != DMI_STATUS_OK) {
            cont.run(res);
        }
    }

    @Override
    public void dataReceived(final byte[] data, final DataReceivedCallback callback) {
        // Bound to the main looper, so the post works from any calling thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Dmi.dataReceived(data);  // MUST BE DONE ON MAIN THREAD
                // Runs after DMI has taken in the data, on the main thread.
                callback.callback();
            }
        });
    }

    @Override
    public void deviceInformation(DeviceInformationCallback probeCallback) {

        // The jdeferred promise resolves either to done with a DmiDeviceInformation or to fail,
        // and each path calls probeCallback exactly once.
        Dmi_AfiClient_Device.getDeviceInformation().done(new DoneCallback() {
            @Override
            public void onDone(Object arg) {

                DmiDeviceInformation deviceInfo = (DmiDeviceInformation)arg;

                String vtypeStr = null;
                String fwStr = null;
                String hwStr = null;

                if (deviceInfo != null) {
                    hwStr = deviceInfo.getHardwarewVersion();
                    fwStr = deviceInfo.getFirmwareVersion();
                    probeCallback.log(TAG, "firmwareVersion: " + fwStr);
                    // Appending "" makes a String for the switch; a null product becomes "null",
                    // which matches no case and leaves "unknown".
                    String devType = deviceInfo.getDmiProduct() + "";

                    vtypeStr = "unknown";

                    switch (devType) {
                        case "DMI_UNKNOWN_SUBTYPE":
                            vtypeStr = "unknown";
                            break;
                        case "DMI_V3":  // v3 === danalock
                            vtypeStr = "DANALOCK";
                            break;
                        case "DMI_BRIDGE":
                            vtypeStr = "BRIDGE";
                            break;
                        case "DMI_UM_V3": // universal v3
                            vtypeStr = "UNIVERSAL";
                            break;
                    }

                }

                // If the info object is null, all three values are passed as null.
                probeCallback.callback(hwStr, fwStr, vtypeStr);

            }}).fail(new FailCallback() {
                @Override
                public void onFail(Object arg0) {
                    probeCallback.log(TAG, "DMI deviceInformation:onFail " +arg0.toString());
                    // A failure is reported the same way as missing device information: three
                    // nulls.
                    probeCallback.callback(null, null, null);
                }
            });
    }

    @Override
    public void disconnect(final DisconnectCallback callback) {

        // The flag matters more here, because the rejected-request path, the DMI reply and the 20
        // s timer can all run this continuation; only the first one reaches the callback.
        Dmi.BasicContinuation cont = new Dmi.BasicContinuation() {
            boolean called = false;
            @Override
            public void run(int statusCode){
                if (called) {
                    return;
                }
                called = true;
                callback.callback(statusCode);
            }
        };

        int res = Dmi_AfiClient.disconnect(cont);
        callback.log(TAG, "DMI disconnect res: " + dmiStatusStrForLog(res));

        if (res != DMI_STATUS_OK) {
            cont.run(res);
        }

        // The timer is started even after an immediate failure; its later DMI_TIMEOUT is then
        // dropped by the called flag.
        startTimeoutTimer(cont, DMI_DISCONNECT_TIMEOUT_MS);
    }

    @Override
    public void initialize(String dmiSerialString, final InitializeCallback callback) {
        Dmi_SerialNumber ser = new Dmi_SerialNumber(dmiSerialString);

        // The library is set up with the serial before the data and power callbacks are
        // registered.
        Dmi.initialize(ser);
        Dmi.setDataGeneratedCallback(new Dmi.DataGeneratedCallback()  {
                                         public int run(int packetType, byte[] data) {
                                             // Each packet DMI produces is passed out with this
                                             // process's pid, and the int the callback returns
                                             // goes back to DMI as the send status.
                                             return callback.dataFromDmi(Process.myPid(), data);
                                         }
                                     },
                new Dmi.PowerManagementCallback() {
                    public int run(int connectionHandle, int dmiPowerEvent) {
                        String msg = "Power mgmt action " + dmiPowerEvent;
                        // Every power-management event is acknowledged with OK.
                        return DMI_STATUS_OK;
                    }
                });
        // Runs synchronously once setup and callback registration have finished.
        callback.callback();
    }

    @Override
    public void login(byte[] remoteKey, final LoginCallback callback) {
        // Unlike connect and disconnect, login has no once-guard and no timeout; the callback gets
        // whatever status the library reports, each time it reports one.
        Dmi_AfiClient_Authority.login(remoteKey, new Dmi.BasicContinuation() {
            @Override
            public void run(int statusCode){
                callback.callback(statusCode);
            }
        });
    }

    /**
     * Hands out this service instance directly; onBind returns a Messenger binder instead, so
     * callers of onBind never receive this class.
     */
    public class DmiServiceLocalBinder extends DmiServiceBinder {
        public DmiServiceLocalBinder() {
            super();
        }

        @Override
        public IDmiService getService() {
            return DmiService.this;
        }
    }

    @Override
    public void operate(final Boolean action, final OperateCallback callback) {

        Dmi.BasicContinuation cont = new Dmi.BasicContinuation() {
            @Override
            public void run(int statusCode){
                callback.callback(statusCode);
            }
        };

        // true unlocks and false locks; action is unboxed here, so a null value throws
        // NullPointerException.
        if (action) {
            Dmi_AfiClient_Lock.unlock(cont);
        } else {
            Dmi_AfiClient_Lock.lock(cont);
        }
    }

    @Override
    public void restartService() {
        // Ends the whole process that hosts this service; clients bound to it get
        // onServiceDisconnected.
        Process.killProcess(Process.myPid());
    }

    abstract public class DmiServiceBinder extends Binder {
        public abstract IDmiService getService();
    }

    @Override
    public void setLockUtc(int nowUtc, final SetLockUtcCallback cb) {

        Dmi.BasicContinuation cont = new Dmi.BasicContinuation() {
            @Override
            public void run(int statusCode){
                cb.callback(statusCode);
            }
        };

        // The status of the time update goes straight to cb, with no once-guard or timeout.
        Dmi_AfiClient_Time.setUtcTime(nowUtc, cont);
    }

    @Override
    public IBinder onBind(Intent intent) {
        String msg = "DmiService:onBind pid:" + Process.myPid();
        // Incoming messages are handled by DmiServiceRemoteMessageHandler, which is given this
        // service.
        Messenger msgr = new Messenger(new DmiServiceRemoteMessageHandler(this, this));
        return msgr.getBinder();
    }

    @Override
    public void onCreate() {
        String msg = "DmiService:onCreate pid:" + Process.myPid();
    }

    @Override
    public void onDestroy() {
        String msg = "DmiService:onDestroy pid:" + Process.myPid();
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) {
        String msg = "DmiService:onStart pid:" + Process.myPid();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String msg = "DmiService:onStartCommand pid:" + Process.myPid();
        // If the system kills the service, it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

}
