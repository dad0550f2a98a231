package net.dalsalix.mc.manager;

import com.zallevo.mobile.manager.SupportManager;

/** The SupportManager TapkeyServiceFactoryBuilder makes: the users, the device and the SDK's version. */
public class SupportManagerImpl implements SupportManager {

    private final InternalUserManager userManager;
    private final DeviceManager deviceManager;
    private final int versionCode;
    private final String versionName;
    private final String buildId;

    public SupportManagerImpl(InternalUserManager userManager, DeviceManager deviceManager, int versionCode,
                              String versionName, String buildId) {
        this.userManager = userManager;
        this.deviceManager = deviceManager;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.buildId = buildId;
    }
}
