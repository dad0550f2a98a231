/*
 * Static entry points for authority enrollment, disenrollment, enrollment confirmation,
 * paired-device access and login. Most operations come in two forms. One returns a jdeferred
 * Promise by delegating to Dmi_jdeferred. The other takes a continuation, forwards to the instance
 * from Dmi.requireInstance(), and returns that method's int. The paired-device calls have only the
 * Promise form. The class declares no mutable fields, so the two forms do not share state here.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiEnrollmentToken;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Authority extends Dmi_AfiClient {
    /**
     * These are two separate numberings that both use the values 1 and 2. The TAG constants name
     * fields of a paired-device record, and the IDENTIFIER constants name the server and client
     * roles, so a bare value does not tell which is meant.
     */
    static public final int AFI_AUTHORITY_PAIRED_DEVICE_TAG_PRODUCT_IDENTFIER = 2;
    static public final int AFI_AUTHORITY_PAIRED_DEVICE_TAG_SERIAL_NUMBER = 1;
    static public final int AFI_AUTHORITY_PAIRED_DEVICE_IDENTIFIER_DANAPAD_SERVER = 1;
    static public final int AFI_AUTHORITY_PAIRED_DEVICE_IDENTIFIER_DANAPAD_CLIENT = 2;

    public static Promise<DmiDisenrollmentToken, DmiException, Void> disenroll() {
        return Dmi_jdeferred.disenrollAuthority();
    }
    /**
     * The int returned is whatever authorityDisenroll returns. The disenrollment bytes arrive
     * later through dstContinuation's array result.
     */
    public static int disenroll(Dmi.BasicArrayContinuation dstContinuation) {
        return Dmi.requireInstance().authorityDisenroll(dstContinuation);
    }

    public static Promise<DmiEnrollmentToken, DmiException, Void> enroll(byte[] args) {
        return Dmi_jdeferred.enrollAuthority(args);
    }
    public static int enroll(byte[] args, Dmi.BasicArrayContinuation continuation) {
        return Dmi.requireInstance().authorityEnroll(args, continuation);
    }

    public static Promise<DmiStatus, DmiException, Void> enrollConfirm(byte[] enrollmentToken) {
        return Dmi_jdeferred.confirmEnrollment(enrollmentToken);
    }
    /**
     * Unlike enroll and disenroll, the result comes through a BasicContinuation rather than a
     * BasicArrayContinuation.
     */
    public static int enrollConfirm(byte[] enrollmentToken, Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().authorityEnrollConfirm(enrollmentToken, dstContinuation);
    }

    /**
     * Despite the singular name, this delegates to getPairedDevices and resolves with one
     * DevicePairing.
     */
    public static Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        return Dmi_jdeferred.getPairedDevices();
    }

    public static Promise<DmiStatus, DmiException, Void> setPairedDevice(DevicePairing devicePairing) {
        return Dmi_jdeferred.setPairedDevice(devicePairing);
    }

    public static Promise<DmiStatus, DmiException, Void> login(byte[] credentials) {
        return Dmi_jdeferred.loginAuthority(credentials);
    }
    public static int login(byte[] credentials, Dmi.BasicContinuation continuation) {
        return Dmi.requireInstance().authorityLogin(credentials, continuation);
    }

}
