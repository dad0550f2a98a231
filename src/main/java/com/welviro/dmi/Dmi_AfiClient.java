/*
 * Static connection facade over the shared Dmi instance. The promise-returning connect and
 * disconnect delegate to Dmi_jdeferred. The callback-based pair keeps a process-wide connected
 * flag and skips the native call when the flag already matches the request. lastAfiError reads the
 * native last error synchronously. The flag becomes true only when a connect completion reports
 * status 0, and disconnect clears it before its native call starts.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

public class Dmi_AfiClient {

    private static Dmi.BasicContinuation mContinuation;
    /**
     * Shared by all callers. It is true only after a connect completion reported status 0 and is
     * set false as soon as disconnect begins.
     */
    private static  boolean mConnected;

        static public Promise<DmiStatus, DmiException, Void> connect(Dmi_SerialNumber serialNumber) {
            return Dmi_jdeferred.connectDevice(serialNumber);
        }

        static public Promise<DmiStatus, DmiException, Void> disconnect() {
            return Dmi_jdeferred.disconnectDevice();
        }

        /**
         * Throws if Dmi.initialize has not run; otherwise returns the native last error
         * immediately.
         */
        static public int lastAfiError() {
            int afiErrorStatus = 0;
            Dmi dmi = Dmi.requireInstance();
            afiErrorStatus = dmi.getLastError();
            return afiErrorStatus;
        }

        /**
         * When already connected, the continuation runs synchronously with status 0 and no native
         * call is made, so the method returns 0. Otherwise it returns the native start status.
         */
        static public int connect(Dmi_SerialNumber serialNumber, final Dmi.BasicContinuation continuation) {
            if (!mConnected) {
                mContinuation = continuation;
                DanaUtils.logDebug("not Connected, connecting... ");
                // A nonzero start status makes Dmi.connect run this wrapper at once, so mConnected
                // stays false and the continuation still runs.
                return Dmi.requireInstance().connect(serialNumber, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int status) {
                        DanaUtils.logDebug("run... dmi connect callback, status: " + status);
                        mConnected = status == 0;
                        continuation.run(status);
                    }
                });
            } else {
                DanaUtils.logDebug("Already Connected, !connecting... ");
                continuation.run(0);
            }
            return 0;
        }

        static public int disconnect(final Dmi.BasicContinuation continuation) {
            if (mConnected) {
                // Cleared before the native call, so the flag reads disconnected even if
                // disconnect fails. When not connected, the continuation runs synchronously with
                // status 0, as in connect.
                mConnected = false;
                return Dmi.requireInstance().disconnect(continuation);
            }
            // Reached only when the flag says not connected; no native call is made in that case.
            continuation.run(0);
            return 0;
        }


    public interface Event_LockMechanismCallbacks {
        void  onLockMechanismStateUpdated(int event, int mechanismEvent);
        void  onLockMechanismBlocked();
        void  onLockMechanismOperationStarted(int event, int mechanismEvent);
        void  onLockMechanismOperationEnded(int event, int mechanismEvent);
        void  onLockMechanismAutoCalibrationStarted(int result);
        void  onLockMechanismAutoCalibrationEnded(int result);
    }

}
