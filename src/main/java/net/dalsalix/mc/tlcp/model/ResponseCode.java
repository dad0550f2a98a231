/*
 * Integer constants for response status codes, with 0 as Undefined and 1 as Ok, and the rest
 * naming specific failure causes. They are plain ints rather than an enum, so any int received can
 * be stored and compared against them.
 */
package net.dalsalix.mc.tlcp.model;

public class ResponseCode {
    public final static int Undefined = 0;
    public final static int Ok = 1;
    public final static int GenericError = 2;

    public final static int UnsupportedVersion = 3;
    public final static int UnsupportedCommand = 4;
    public final static int CertificateDateTimeInvalid = 5;
    public final static int CertificateChainBroken = 6;
    public final static int InvalidBinding = 7;
    public final static int MissingRevocationList = 8;
    public final static int SessionNonceExpired = 9;
    public final static int NoAuthorizationFound = 10;
    public final static int WrongLockMode = 11;
    public final static int NotFullyAssembled = 12;
    public final static int CertificateTemporarilyRejected = 13;
}
