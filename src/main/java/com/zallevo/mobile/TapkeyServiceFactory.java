package com.zallevo.mobile;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.SupportManager;
import com.zallevo.mobile.manager.UserManager;

/**
 * Access point to the SDK managers. In the implementation returned by
 * TapkeyServiceFactoryBuilder.build(), every getter returns an instance created once during that
 * build() call, so repeated calls share one object and its state.
 */
public interface TapkeyServiceFactory {
    /**
     * Returns the {@link UserManager} instance.
     *
     * @return an instance of a {@link UserManager}
     */
    UserManager getUserManager();

    /**
     * Returns the {@link CommandExecutionFacade} instance.
     *
     * @return an instance of a {@link CommandExecutionFacade}
     */
    CommandExecutionFacade getCommandExecutionFacade();

    /**
     * Returns the {@link NotificationManager} instance.
     *
     * @return an instance of a {@link NotificationManager}
     */
    NotificationManager getNotificationManager();

    /**
     * Returns the {@link KeyManager} instance.
     *
     * @return an instance of a {@link KeyManager}
     */
    KeyManager getKeyManager();

    /**
     * Returns the {@link FirmwareManager} instance.
     *
     * @return an instance of a {@link FirmwareManager}
     */
    FirmwareManager getFirmwareManager();

    /**
     * Returns the {@link BleLockCommunicator} instance.
     *
     * @return an instance of a {@link BleLockCommunicator}
     */
    BleLockCommunicator getBleLockCommunicator();

    /**
     * Returns the {@link BleLockScanner} instance.
     *
     * @return an instance of a {@link BleLockScanner}
     */
    BleLockScanner getBleLockScanner();

    /**
     * Returns the {@link SupportManager} instance.
     *
     * @return an instance of a {@link SupportManager}
     */
    SupportManager getSupportManager();
}
