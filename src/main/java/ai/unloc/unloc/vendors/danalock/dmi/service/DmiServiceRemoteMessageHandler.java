/*
 * Service-side Handler that unpacks each incoming Message into a call on an IDmiService
 * implementation and turns that implementation's callbacks back into Messages sent to the
 * requester's replyTo Messenger. Every reply reuses the request's what code so the caller can
 * route it to the matching pending callback; result and log callbacks share that code and are told
 * apart by the "tag" and "log" keys. A request whose replyTo is null or whose argument is absent
 * (or, for SET_LOCK_UTC, zero) is dropped without any reply, while RESTARTSERVICE needs neither.
 * Unknown codes go to Handler's default handling.
 */
package ai.unloc.unloc.vendors.danalock.dmi.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class DmiServiceRemoteMessageHandler extends Handler {
    private static final int DMI_STATUS_OK = 0;
    private IDmiService service;
    /**
     * Holds the application context rather than the context passed in, so a shorter-lived context
     * such as an activity is not kept alive by this handler.
     */
    private Context applicationContext;

    DmiServiceRemoteMessageHandler(final IDmiService service, final Context context) {
        this.service = service;
        this.applicationContext = context.getApplicationContext();
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes that read arguments need a non-null Bundle here or throw NullPointerException;
        // DISCONNECT, DEVICE_INFORMATION and RESTARTSERVICE do not read it.
        Bundle bundle = (Bundle) msg.obj;
        int what = msg.what;
        switch (what) {
            case DmiServiceRemoteCodes.INITIALIZE:
                final String localAddress = bundle.getString("localAddress");
                // replyTo and the code are copied into final locals because the callbacks may fire
                // after handleMessage returns, when the Looper has already recycled msg and
                // cleared its fields.
                final Messenger replyTo = msg.replyTo;
                debugToaster("INITIALIZE: " + localAddress + ((msg.replyTo == null) ? "no replyTo" : "got replyTo"));
                final int mId = msg.what;
                if (localAddress != null && replyTo != null) {
                    service.initialize(localAddress, new IDmiService.InitializeCallback() {
                        @Override
                        public void callback() {
                            // Completion carries an empty Bundle so that the caller's obj != null
                            // check passes and, lacking "pid" and "data", it calls callback()
                            // instead of dataFromDmi.
                            final Message msg = Message.obtain(null, mId, null);
                            msg.obj = new Bundle();
                            try {
                                replyTo.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public int dataFromDmi(int pid, byte[] data) {
                            final Message msg = Message.obtain(null, mId, null);
                            final Bundle bundle = new Bundle();
                            bundle.putInt("pid", pid);
                            bundle.putByteArray("data", data);
                            msg.obj = bundle;
                            try {
                                replyTo.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case DmiServiceRemoteCodes.LOGIN:
                // getByteArray returns null when the key is missing, which the check below turns
                // into a dropped request.
                final byte[] loginToken = bundle.getByteArray("loginToken");
                debugToaster("LOGIN: " + loginToken + ((msg.replyTo == null) ? "no replyTo" : "got replyTo"));
                final Messenger replyTo2 = msg.replyTo;
                final int mId2 = msg.what;
                if (loginToken != null && replyTo2 != null) {
                    service.login(loginToken, new IDmiService.LoginCallback() {
                        @Override
                        public void callback(int status) {
                            final Message msg = Message.obtain(null, mId2, null);
                            final Bundle bundle = new Bundle();
                            bundle.putInt("dmiStatus", status);
                            msg.obj = bundle;
                            try {
                                replyTo2.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId2, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo2.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case DmiServiceRemoteCodes.CONNECT:
                // A missing "serial" reads as null and the request is dropped; since no reply is
                // sent, the caller's callback stays pending.
                final String serial = bundle.getString("serial");
                debugToaster("CONNECT: " + serial + " " + ((msg.replyTo == null) ? "no replyTo" : "got replyTo"));
                final Messenger replyTo3 = msg.replyTo;
                final int mId3 = msg.what;
                if (serial != null && replyTo3 != null) {
                    service.connect(serial, new IDmiService.ConnectCallback() {
                        @Override
                        public void callback(int status) {
                            final Message msg = Message.obtain(null, mId3, null);
                            final Bundle bundle = new Bundle();
                            bundle.putInt("dmiStatus", status);
                            msg.obj = bundle;
                            try {
                                replyTo3.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId3, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo3.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case DmiServiceRemoteCodes.DISCONNECT:
                // Needs only replyTo because disconnect takes no arguments.
                debugToaster("DISCONNECT:" + ((msg.replyTo == null) ? "no replyTo" : "got replyTo"));
                final Messenger replyTo4 = msg.replyTo;
                final int mId4 = msg.what;
                if (replyTo4 != null) {
                    service.disconnect(new IDmiService.DisconnectCallback() {
                        @Override
                        public void callback(int status) {
                            final Message msg = Message.obtain(null, mId4, null);
                            final Bundle bundle = new Bundle();
                            bundle.putInt("dmiStatus", status);
                            msg.obj = bundle;
                            try {
                                replyTo4.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId4, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo4.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case DmiServiceRemoteCodes.OPERATE:
                // getBoolean returns false when "unlock" is missing, so such a request goes ahead
                // with false rather than being dropped.
                final Boolean unlock = bundle.getBoolean("unlock");
                debugToaster("OPERATE:" + unlock + " " + ((msg.replyTo == null) ? "no replyTo" : "got replyTo"));
                final Messenger replyTo5 = msg.replyTo;
                final int mId5 = msg.what;
                if (unlock != null && replyTo5 != null) {
                    service.operate(unlock, new IDmiService.OperateCallback() {
                        @Override
                        public void callback(int status) {
                            final Message msg = Message.obtain(null, mId5, null);
                            final Bundle bundle = new Bundle();
                            bundle.putInt("dmiStatus", status);
                            msg.obj = bundle;
                            try {
                                replyTo5.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId5, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo5.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case DmiServiceRemoteCodes.DEVICE_INFORMATION:
                debugToaster("DEVICE_INFORMATION:" + ((msg.replyTo == null) ? "no replyTo" : "got replyTo"));
                final Messenger replyTo6 = msg.replyTo;
                final int mId6 = msg.what;
                if (replyTo6 != null) {
                    service.deviceInformation(new IDmiService.DeviceInformationCallback() {
                        @Override
                        public void callback(String hardwareVersion, String firmwareVersion, String product) {
                            final Message msg2 = Message.obtain(null, mId6, null);
                            final Bundle bundle2 = new Bundle();
                            // Only non-null strings are stored, so for each missing value the
                            // caller's getString returns null.
                            if (hardwareVersion != null) {
                                bundle2.putString("hardwareVersion", hardwareVersion);
                            }
                            if (firmwareVersion != null) {
                                bundle2.putString("firmwareVersion", firmwareVersion);
                            }
                            if (product != null) {
                                bundle2.putString("product", product);
                            }
                            msg2.obj = bundle2;
                            try {
                                replyTo6.send(msg2);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId6, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo6.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case DmiServiceRemoteCodes.SET_LOCK_UTC:
                // getInt returns 0 when "utc" is missing, so a missing key and an explicit 0 are
                // treated alike.
                final int utc = bundle.getInt("utc");
                debugToaster("SET_LOCK_UTC:" + utc + " " + ((msg.replyTo == null) ? "no replyTo" : "got replyTo"));
                final Messenger replyTo7 = msg.replyTo;
                final int mId7 = msg.what;
                // Example: a request carrying utc 1 with a replyTo reaches the service, while one
                // with utc 0 gets neither a service call nor a reply.
                if (utc != 0 && replyTo7 != null) {
                    service.setLockUtc(utc, new IDmiService.SetLockUtcCallback() {
                        @Override
                        public void callback(int status) {
                            final Message msg = Message.obtain(null, mId7, null);
                            final Bundle bundle = new Bundle();
                            bundle.putInt("dmiStatus", status);
                            msg.obj = bundle;
                            try {
                                replyTo7.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId7, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo7.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            // Fire-and-forget: the service is restarted without any check on replyTo or obj, and
            // no reply is sent.
            case DmiServiceRemoteCodes.RESTARTSERVICE:
                debugToaster("RESTARTSERVICE:");
                service.restartService();
                break;
            case DmiServiceRemoteCodes.DATARECEIVED:
                final byte[] byteBuf = bundle.getByteArray("byteBuf");
                final Messenger replyTo8 = msg.replyTo;
                final int mId8 = msg.what;
                // Requests lacking either the data or replyTo never reach the service, so the
                // caller's queued callback receives no reply from this request.
                if (byteBuf != null && replyTo8 != null) {
                    service.dataReceived(byteBuf, new IDmiService.DataReceivedCallback() {
                        @Override
                        public void callback() {
                            // The completion reply has a null obj; the caller's data-received
                            // branch never reads a bundle, so the bare code is enough to pop its
                            // oldest queued callback.
                            final Message msg = Message.obtain(null, mId8, null);
                            try {
                                replyTo8.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void log(String tag, String message) {
                            final Message msg = Message.obtain(null, mId8, null);
                            final Bundle bundle = new Bundle();
                            bundle.putString("tag", tag);
                            bundle.putString("log", message);
                            msg.obj = bundle;
                            try {
                                replyTo8.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            default:
                // Handler's default implementation does nothing, so unknown codes are ignored.
                super.handleMessage(msg);
                break;
        }
    }

    private void debugToaster(String str) {
    }
}
