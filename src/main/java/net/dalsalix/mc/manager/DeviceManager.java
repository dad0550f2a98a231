package net.dalsalix.mc.manager;

/** What the SDK tells the server and the analytics about this device. */
public interface DeviceManager {

    String getAndroidId();

    String getDeviceId();

    String getDeviceName();

    String getLocale();

    String getOSBuildNumber();

    String getOsReleaseVersion();

    boolean isDeviceProtected();

    boolean isInLockScreen();
}
