/*
 * What codes shared by the proxy and the service-side handler; both must use the same value per
 * operation, and each reply reuses its request's code.
 */
package ai.unloc.unloc.vendors.danalock.dmi.service;

public final class DmiServiceRemoteCodes {
    public static final int INITIALIZE = 1;
    public static final int LOGIN = 2;
    public static final int CONNECT = 3;
    public static final int DISCONNECT = 4;
    public static final int DATARECEIVED = 5;
    public static final int OPERATE = 6;
    public static final int DEVICE_INFORMATION = 7;
    public static final int SET_LOCK_UTC = 8;
    public static final int RESTARTSERVICE = 9;
}
