/*
 * Drives a lock session through an IDmiService and turns each callback-based service call into
 * delegate notifications. Each operation posts its service call to the looper with a short delay
 * and creates a fresh Flag shared by up to three racers: the service callback, a send-failure
 * handler stored in failedToSendDataToDeviceCallback, and a timeout. Whichever runs first reports,
 * and the others see the flag and stay silent. Outgoing bytes produced by the service reach the
 * delegate through the initialize callback, so initialize must run before operations that exchange
 * data.
 */
package ai.unloc.unloc.vendors.danalock.dmi;

import ai.unloc.unloc.vendors.danalock.dmi.service.IDmiService;

import android.os.Handler;
import android.os.Looper;

import com.welviro.dmi.Dmi_BroadcastContent;
import com.welviro.dmi.Dmi_BroadcastReceiver;

public class DanalockDmiImpl implements DanalockDmi {
    private static final String TAG = "DanalockDmi";

    /**
     * The service reports this value for success; any other status is treated as an error.
     */
    private static final int DMI_STATUS_OK = 0;

    private Looper looper;
    DanalockDmi.Delegate delegate;

    IDmiService dmiService;

    /**
     * Failure handler for the most recently started operation. Each operation overwrites it, so
     * only the latest one can fail this way. It is taken and cleared the first time the runnable
     * passed to dmiDataToDevice runs.
     */
    Runnable failedToSendDataToDeviceCallback = null;

    public DanalockDmiImpl(Looper looper, IDmiService dmiService) {
        this.looper = looper;

        this.dmiService = dmiService;
    }

    /**
     * Posts to the stored looper with a 2 ms delay instead of calling directly. When called on
     * that looper's thread, the service call runs only after the calling method has set its
     * failure handler and scheduled its timeout.
     */
    private void invokeDelayedLooper(Runnable runnable) {
        Handler h = new Handler(looper);
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }, 2);
    }

    /**
     * One-shot guard for one operation: the first of callback, failure handler or timeout to find
     * it unflagged sets it and is the only one to report.
     */
    class Flag {
        private boolean _flag = false;
        Flag(boolean flag) {
            _flag = flag;
        }
        // Sets the state of the flag to true
        public void flag(){
            _flag = true;
        }
        public boolean isFlagged() {return _flag;}
        public boolean isUnflagged() {return !_flag;}
        // Sets the state of the flag to false
        public void unflag(){
            _flag = false;
        }
    }

    /**
     * Delays by sec seconds, for example 20 becomes 20000 ms. The post is never removed, so the
     * timeout still runs after success and relies on the Flag to stay silent.
     */
    final void invokeDelayedTimeoutLooper(int sec, Runnable runnable) {
        Handler h = new Handler(looper);
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }, sec * 1000);
    }

    @Override
    public void authenticate(byte[] credential) {
        final Flag _flag = new Flag(false);

        invokeDelayedLooper(() -> {
            dmiService.login(credential, new IDmiService.LoginCallback() {
                @Override
                public void log(String tag, String str) {
                }

                @Override
                public void callback(int status) {
                    if (_flag.isUnflagged()) {
                        _flag.flag();
                        if (status != DMI_STATUS_OK) {
                            // The service status is added to 2300, so for example status 5 reports
                            // 2305; 2350 means timeout and 2351 means a failed send.
                            delegate.dmiAuthenticatingError(2300 + status, "dmi authenticate error");
                        } else {
                            delegate.dmiAuthenticated();
                        }
                    }
                }
            });
        });

        failedToSendDataToDeviceCallback = () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiAuthenticatingError(2351, "dmi authenticate failed to send data");
            }
        };

        invokeDelayedTimeoutLooper(20, () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiAuthenticatingError(2350, "dmi authenticate timeout");
            }
        });
    }

    @Override
    public void connect(String dmiSerial) {
        final Flag _flag = new Flag(false);

        invokeDelayedLooper(() -> {
            dmiService.connect(dmiSerial, new IDmiService.ConnectCallback() {
                @Override
                public void log(String tag, String str) {
                }
                @Override
                public void callback(int status) {
                    if (_flag.isUnflagged()) {
                        _flag.flag();
                        if (status != DMI_STATUS_OK) {
                            // Status 0xF first asks the delegate to force a BLE disconnect and
                            // reports 2215 only 8 seconds later. The flag is already set, so the
                            // 20 s timeout cannot report in between.
                            if (status == 0xF)
                            {
                                // Force a BLE disconnect first, then report the error after a delay
                                delegate.dmiConnectingErrorForceBleDisconnect();
                                invokeDelayedTimeoutLooper(8, () -> {
                                    delegate.dmiConnectingError(2200 + status, "dmi connect error");
                                    dmiService.restartService();
                                });
                            } else {
                                // Every connect failure, whether from status, failed send or
                                // timeout, restarts the service after reporting.
                                delegate.dmiConnectingError(2200 + status, "dmi connect error");
                                dmiService.restartService();
                            }
                        } else {
                            delegate.dmiConnected();
                        }
                    }
                }
            });

        });
        failedToSendDataToDeviceCallback = () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiConnectingError(2251, "dmi connect failed to send data");
                dmiService.restartService();
            }
        };

        invokeDelayedTimeoutLooper(20, () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiConnectingError(2250, "dmi connect timeout");
                dmiService.restartService();
            }
        });
    }

    @Override
    public void dataFromDevice(byte[] data) {
        // Incoming bytes go straight to the service on the caller's thread without posting, and
        // the service's completion callback is ignored.
        dmiService.dataReceived(data, new IDmiService.DataReceivedCallback() {
            @Override
            public void log(String tag, String str) {
            }
            @Override
            public void callback() {
            }
        });
    }

    @Override
    public void disconnect() {
        final Flag _flag = new Flag(false);

        invokeDelayedLooper(() -> {
            dmiService.disconnect(new IDmiService.DisconnectCallback() {
                @Override
                public void log(String tag, String str) {
                }

                @Override
                public void callback(int status) {
                    // Both success and error restart the service, as do the failed-send and
                    // timeout paths, so whichever path reports ends in a restart.
                    if (_flag.isUnflagged()) {
                        _flag.flag();
                        if (status != DMI_STATUS_OK) {
                            delegate.dmiDisconnectingError(2500 + status, "dmi disconnect error");
                            dmiService.restartService();
                        } else {
                            delegate.dmiDisconnected();
                            dmiService.restartService();
                        }
                    }
                }
            });
        });

        failedToSendDataToDeviceCallback = () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiDisconnectingError(2551, "dmi disconnect failed to send data");
                dmiService.restartService();
            }
        };

        invokeDelayedTimeoutLooper(20, () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiDisconnectingError(2550, "dmi disconnect timeout");
                dmiService.restartService();
            }
        });
    }
    @Override
    public Double getBatteryFromManufacturerData(byte[] advertisingKey, byte[] manufacturerData){

        // Returns null when either input is null, the lock is not battery powered, or the level is
        // out of range. An encrypted advert is decrypted with advertisingKey first. Any exception
        // during decoding, including a null advert, is caught and also gives null. For example,
        // level 37 returns 0.37.
        if (manufacturerData != null && advertisingKey != null) {
            Dmi_BroadcastContent adv = Dmi_BroadcastReceiver.createFromAdvertisement(manufacturerData);
            try {
                Dmi_BroadcastContent.Dmi_BroadcastContent_Generic genericAdv = null;
                if (adv.isEncrypted()) {
                    Dmi_BroadcastContent decryptedAdv = adv.decryptWithKey(advertisingKey);
                    genericAdv = decryptedAdv.decodeAsGeneric();
                } else {
                    genericAdv = adv.decodeAsGeneric();
                }
                if (genericAdv != null && genericAdv.batteryPowered()) {
                    int level = genericAdv.powerSourceLevel();
                    // Levels outside 1..100 are treated as invalid
                    if (level > 0 && level <= 100) {
                        return (Double) (level / 100.0); // Scaled to the range 0..1
                    }
                }
            }
            catch(Exception exc){
                String errorMessage = "parseAdvertisementData-EXCEPTION " + exc.toString();
            }
        }
        return null;

    }

    @Override
    public void getDeviceInformation() {
        // Unlike the other guarded operations, no send-failure handler is set here, so only the
        // reply or the timeout can report.
        final Flag _flag = new Flag(false);

        invokeDelayedLooper(() -> {
            dmiService.deviceInformation(new IDmiService.DeviceInformationCallback() {
                @Override
                public void log(String tag, String str) {
                }

                @Override
                public void callback(String hardwareVersion, String firmwareVersion, String productId) {
                    if (_flag.isUnflagged()) {
                        _flag.flag();
                        delegate.dmiDeviceInformation(firmwareVersion);
                    }
                }
            });
        });

        // The timeout is only 10 s and reports null. Of the callback values, only firmwareVersion
        // is passed on.
        invokeDelayedTimeoutLooper(10, () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiDeviceInformation(null);
            }
        });
    }
        @Override
    public void initialize(String keyId, String keySerialNumberHex) {
        invokeDelayedLooper(() -> {
            // Only the serial hex is passed to the service; keyId is not used. No Flag or timeout
            // guards this call.
            dmiService.initialize(keySerialNumberHex, new IDmiService.InitializeCallback() {
                @Override
                public void log(String tag, String str) { }

                @Override
                public int dataFromDmi(int length, byte[] data) {
                    // Each chunk the service wants sent goes to the delegate with a runnable.
                    // Running it takes the stored failure handler, clears the field and runs it,
                    // so the operation in progress reports its send error at most once.
                    delegate.dmiDataToDevice(data, () -> {
                        Runnable runnable = failedToSendDataToDeviceCallback;
                        failedToSendDataToDeviceCallback = null;
                        if (runnable != null) {
                            runnable.run();
                        }
                    });
                    // Success is returned to the service at once, before the delegate has sent
                    // anything.
                    return DMI_STATUS_OK;
                }

                @Override
                public void callback() {
                    delegate.dmiInitialized();
                }
            });
        });
    }

    @Override
    public void operate(Boolean intendedOpen) {
        final Flag _flag = new Flag(false);

        invokeDelayedLooper(() -> {
            dmiService.operate(intendedOpen, new IDmiService.OperateCallback() {
                @Override
                public void log(String tag, String str) {
                }

                @Override
                public void callback(int status) {
                    if (_flag.isUnflagged()) {
                        _flag.flag();
                        if (status != DMI_STATUS_OK) {
                            // The status is added to 2400, so status 3 reports 2403; 2450 means
                            // timeout and 2451 means a failed send.
                            delegate.dmiOperatingError(2400 + status, "dmi operate error");
                        } else {
                            delegate.dmiOperated();
                        }
                    }
                }
            });

        });

        failedToSendDataToDeviceCallback = () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiOperatingError(2451, "dmi operate failed to send data");
            }
        };

        invokeDelayedTimeoutLooper(20, () -> {
            if (_flag.isUnflagged()) {
                _flag.flag();
                delegate.dmiOperatingError(2450, "dmi operate timeout");
            }
        });
    }

    @Override
    public void setDelegate(DanalockDmi.Delegate delegate) {
        // Must be set before any operation starts, because every report path calls the delegate
        // without a null check.
        this.delegate = delegate;
    }
}
