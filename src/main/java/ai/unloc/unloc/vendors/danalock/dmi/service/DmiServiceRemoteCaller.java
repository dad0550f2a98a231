/*
 * Client-side proxy that turns each IDmiService call into an android.os.Message, sends it through
 * a Messenger wrapped around a remote binder, and routes the replies back to the caller's
 * callback. Each request method stores its callback in a per-operation field before sending and
 * sets replyTo to a Messenger over this Handler. handleMessage later matches each reply to that
 * field by its what code. Only one callback per operation is held at a time, so a second request
 * of the same kind replaces the first one's callback, while data-received requests queue their
 * callbacks in a list answered oldest first. After dispose, every request method returns without
 * sending.
 */
package ai.unloc.unloc.vendors.danalock.dmi.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending Handler lets this object serve as the target of replyMessenger, so replies are
 * processed on the looper of the thread that constructed it.
 */
public class DmiServiceRemoteCaller extends Handler implements IDmiService {
    private static final String TAG = "DmiServiceRemCaller";
    /**
     * True from construction until dispose; every request method checks it first and silently does
     * nothing once it is false.
     */
    private boolean bound = false;
    private Messenger messenger;
    /**
     * Wraps this handler and is attached as replyTo on each request except restartService, giving
     * the remote side an address to answer to.
     */
    private Messenger replyMessenger;
    private InitializeCallback pendingCallbackInitialize;
    private ConnectCallback pendingCallbackConnect;
    private DisconnectCallback pendingCallbackDisconnect;
    private LoginCallback pendingCallbackLogin;
    private OperateCallback pendingCallbackOperate;
    private DeviceInformationCallback pendingCallbackDeviceInformation;
    private SetLockUtcCallback pendingCallbackSetLockUtc;
    /**
     * Callbacks of data-received requests in send order: each send appends one at the tail and
     * each reply removes the head, so replies must arrive in the order requests were sent for each
     * to reach its own callback.
     */
    private List<DataReceivedCallback> pendingCallbackDataReceivedList = new ArrayList<>();

    /**
     * Wraps the remote side's binder in a Messenger and marks the proxy bound straight away, so
     * requests can be sent as soon as construction returns.
     */
    public DmiServiceRemoteCaller(IBinder binder) {
        messenger = new Messenger(binder);
        bound = true;
        replyMessenger = new Messenger(this);
    }


    /**
     * Drops the outgoing messenger and clears bound so later requests become no-ops; pending
     * callbacks are kept, so a reply already on its way can still reach them through
     * handleMessage.
     */
    public void dispose() {
        messenger = null;
        bound = false;
    }

    /**
     * Dispatches replies by what code, each carrying a Bundle in obj (or null for data-received).
     * A bundle holding both "tag" and "log" strings is a log line forwarded by the remote
     * callback's log method and is not passed to the operation callback; anything else is a
     * result. A reply whose pending field is null is dropped. Pending fields are not cleared after
     * a reply, so several replies, such as log lines followed by the result, all reach the same
     * callback.
     */
    @Override
    public void handleMessage(Message msg) {
        final int what = msg.what;
        final Object obj = msg.obj;
        // obj must be a Bundle or null; an object of any other type throws ClassCastException
        // here.
        final Bundle bundle = (Bundle) obj;
        // True only when both strings are present; a bundle with just one of them is treated as a
        // result.
        Boolean log = bundle != null && bundle.getString("tag") != null && bundle.getString("log") != null;
        switch (what) {
            case DmiServiceRemoteCodes.INITIALIZE:
                if (pendingCallbackInitialize != null) {
                    if (log) {
                        String tag = "DmiServiceRemCaller<->"+bundle.getString("tag");
                        String logMessage = bundle.getString("log");
                    } else if (obj != null) {
                        // INITIALIZE replies come in two shapes: a bundle with "pid" or "data"
                        // carries device data for dataFromDmi, while the empty bundle the remote
                        // completion sends has neither key and ends in callback(). If only "data"
                        // is present, getInt returns 0 for the pid.
                        if (!(bundle.get("pid") == null && bundle.get("data") == null)) {
                            int id = bundle.getInt("pid");
                            byte[] data = bundle.getByteArray("data");
                            int counter = pendingCallbackInitialize.dataFromDmi(id,data);
                        } else {
                            pendingCallbackInitialize.callback();
                        }
                    }
                }
                break;
            case DmiServiceRemoteCodes.LOGIN:
                if (pendingCallbackLogin != null) {
                    if (log) {
                        String tag = "DmiServiceRemCaller<->"+bundle.getString("tag");
                        String logMessage = bundle.getString("log");
                    } else if (obj != null) {
                        // getInt returns 0 when "dmiStatus" is missing, so an absent status
                        // reaches the callback as 0.
                        int dmiStatus = bundle.getInt("dmiStatus");
                        pendingCallbackLogin.callback(dmiStatus);
                    }
                }
                break;
            case DmiServiceRemoteCodes.CONNECT:
                if (pendingCallbackConnect != null) {
                    if (log) {
                        String tag = "DmiServiceRemCaller<->"+bundle.getString("tag");
                        String logMessage = bundle.getString("log");
                    } else if (obj != null) {
                        int dmiStatus = bundle.getInt("dmiStatus");
                        pendingCallbackConnect.callback(dmiStatus);
                    }
                }
                break;
            case DmiServiceRemoteCodes.DISCONNECT:
                if (pendingCallbackDisconnect != null) {
                    if (log) {
                        String tag = "DmiServiceRemCaller<->"+bundle.getString("tag");
                        String logMessage = bundle.getString("log");
                    } else  if (obj != null) {
                        int dmiStatus = bundle.getInt("dmiStatus");
                        pendingCallbackDisconnect.callback(dmiStatus);
                    }
                }
                break;
            case DmiServiceRemoteCodes.OPERATE:
                if (pendingCallbackOperate != null) {
                    if (log) {
                        String tag = "DmiServiceRemCaller<->"+bundle.getString("tag");
                        String logMessage = bundle.getString("log");
                    } else if (obj != null) {
                        int dmiStatus = bundle.getInt("dmiStatus");
                        pendingCallbackOperate.callback(dmiStatus);
                    }
                }
                break;
           case DmiServiceRemoteCodes.DEVICE_INFORMATION:
                if (pendingCallbackDeviceInformation != null) {
                    if (log) {
                        String tag = "DmiServiceRemCaller<->"+bundle.getString("tag");
                        String logMessage = bundle.getString("log");
                    } else {
                        // Any of these may be null, because the remote side puts only non-null
                        // values into the bundle.
                        String hardwareVersion = bundle.getString("hardwareVersion");
                        String firmwareVersion = bundle.getString("firmwareVersion");
                        String product = bundle.getString("product");
                        pendingCallbackDeviceInformation.callback(hardwareVersion, firmwareVersion, product);
                    }
                }
                break;
            case DmiServiceRemoteCodes.SET_LOCK_UTC:
                if (pendingCallbackSetLockUtc != null) {
                    if (log) {
                        String tag = "DmiServiceRemCaller<->"+bundle.getString("tag");
                        String logMessage = bundle.getString("log");
                    } else if (obj != null) {
                        int dmiStatus = bundle.getInt("dmiStatus");
                        pendingCallbackSetLockUtc.callback(dmiStatus);
                    }
                }
                break;
            case DmiServiceRemoteCodes.DATARECEIVED:
                // Each reply with this code consumes the oldest queued callback; a reply that
                // arrives while the queue is empty is ignored.
                if (!pendingCallbackDataReceivedList.isEmpty()) {
                    DataReceivedCallback firstCallback = pendingCallbackDataReceivedList.remove(0);
                    // A NullPointerException raised while running the callback, for example when
                    // dataReceived was called with a null callback, is swallowed so that
                    // dispatching continues.
                    try {
                        firstCallback.callback();
                    } catch (NullPointerException ex) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The callback is stored before sending and reset to null if send throws RemoteException, so a
     * failed request leaves no callback waiting for a reply.
     */
    @Override
    public void initialize(String localAddress, InitializeCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.INITIALIZE, null);
        final Bundle bundle = new Bundle();
        bundle.putString("localAddress", localAddress);
        msg.obj = bundle;
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackInitialize = callback;
            messenger.send(msg);
        } catch (RemoteException e) {
            pendingCallbackInitialize = null;
            e.printStackTrace();
        }
    }

    /**
     * The remote handler ignores a request with a null serial, in which case no reply ever arrives
     * and the stored callback is never called.
     */
    @Override
    public void connect(String serial, ConnectCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.CONNECT, null);
        final Bundle bundle = new Bundle();
        bundle.putString("serial", serial);
        msg.obj = bundle;
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackConnect = callback;
            messenger.send(msg);
        } catch (RemoteException e) {
            pendingCallbackConnect = null;
            e.printStackTrace();
        }
    }

    /**
     * No bundle is attached because the remote handler reads nothing from obj for this code.
     */
    @Override
    public void disconnect(DisconnectCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.DISCONNECT, null);
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackDisconnect = callback;
            messenger.send(msg);
        } catch (RemoteException e) {
            pendingCallbackDisconnect = null;
            e.printStackTrace();
        }
    }

    /**
     * A null token is ignored by the remote handler, so such a request gets no reply.
     */
    @Override
    public void login(byte[] loginToken, LoginCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.LOGIN, null);
        final Bundle bundle = new Bundle();
        bundle.putByteArray("loginToken", loginToken);
        msg.obj = bundle;
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackLogin = callback;
            messenger.send(msg);
        } catch (RemoteException e) {
            pendingCallbackLogin = null;
            e.printStackTrace();
        }
    }

    /**
     * putBoolean takes a primitive, so a null unlock is auto-unboxed and throws
     * NullPointerException before anything is sent or stored.
     */
    @Override
    public void operate(Boolean unlock, OperateCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.OPERATE, null);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("unlock", unlock);
        msg.obj = bundle;
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackOperate = callback;
            messenger.send(msg);
        } catch (RemoteException e) {
            pendingCallbackOperate = null;
            e.printStackTrace();
        }
    }

    /**
     * Carries no arguments; the reply brings hardware version, firmware version and product
     * strings in one bundle.
     */
    @Override
    public void deviceInformation(DeviceInformationCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.DEVICE_INFORMATION, null);
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackDeviceInformation = callback;
            messenger.send(msg);
        } catch (RemoteException e) {
            pendingCallbackDeviceInformation = null;
            e.printStackTrace();
        }
    }

    /**
     * The remote handler drops a utc of 0, so setLockUtc(0, callback) never gets a reply.
     */
    @Override
    public void setLockUtc(int utc, SetLockUtcCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.SET_LOCK_UTC, null);
        final Bundle bundle = new Bundle();
        bundle.putInt("utc", utc);
        msg.obj = bundle;
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackSetLockUtc = callback;
            messenger.send(msg);
        } catch (RemoteException e) {
            pendingCallbackSetLockUtc = null;
            e.printStackTrace();
        }
    }

    /**
     * Sends without replyTo and keeps no callback, so the caller learns nothing of the result; a
     * RemoteException is only printed.
     */
    @Override
    public void restartService() {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.RESTARTSERVICE, null);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key "byteBuf" must match what the remote handler reads, not the parameter name.
     */
    @Override
    public void dataReceived(byte[] byteBin, DataReceivedCallback callback) {
        if (!bound) return;
        final Message msg = Message.obtain(this, DmiServiceRemoteCodes.DATARECEIVED, null);
        final Bundle bundle = new Bundle();
        bundle.putByteArray("byteBuf", byteBin);
        msg.obj = bundle;
        msg.replyTo = replyMessenger;
        try {
            pendingCallbackDataReceivedList.add(callback);
            messenger.send(msg);
        } catch (RemoteException e) {
            {
                // Removes the entry just appended, which is the last one, so the queue stays
                // aligned with the requests that were actually sent.
                pendingCallbackDataReceivedList.remove(pendingCallbackDataReceivedList.size() - 1);
            }
            e.printStackTrace();
        }

    }
}
