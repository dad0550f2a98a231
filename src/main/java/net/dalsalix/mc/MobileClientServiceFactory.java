/*
 * Declares one accessor for each shared service of the mobile client, covering logon storage,
 * preferences, devices, owners, REST and HTTP access, analytics, configuration, network, location
 * and Bluetooth state, web sockets, URIs, the user context and user management.
 * AndroidMobileClientServiceFactory extends it with three more accessors, so one factory object
 * can hand all of these to the code that needs them.
 */
package net.dalsalix.mc;

import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.TapkeyServiceFactory;

import net.dalsalix.mc.auth.LogonStoreAdapter;
import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.manager.BluetoothStateHelper;
import net.dalsalix.mc.manager.ConfigManager;
import net.dalsalix.mc.manager.DeviceManager;
import net.dalsalix.mc.manager.LocationStateHelper;
import net.dalsalix.mc.manager.MobileClientUserManager;
import net.dalsalix.mc.manager.NetworkStateHelper;
import net.dalsalix.mc.manager.OwnerManager;
import net.dalsalix.mc.manager.PreferencesControlManager;
import net.dalsalix.mc.manager.PreferencesManager;
import net.dalsalix.mc.manager.UserSettings;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.ui.UserContext;

/**
 * Interface that provides access to TapkeyService's central APIs.
 */
public interface MobileClientServiceFactory {
    LogonStoreAdapter getLogonStoreAdapter();

    PreferencesManager getPreferencesManager();

    DeviceManager getDeviceManager();

    OwnerManager getOwnerManager();

    RestHandler getRestHandler();

    AnalyticsManager getAnalyticsManager();

    UserSettings getUserSettings();

    ConfigManager getConfigManager();

    NetworkStateHelper getNetworkStateHelper();

    LocationStateHelper getLocationStateHelper();

    BluetoothStateHelper getBluetoothStateHelper();

    /**
     * Returns the executor type that HttpAuthUtils.applyBearerAuthentication wraps with an
     * interceptor adding the Authorization header.
     */
    AsyncHttpRequestExecutor getAsyncHttpRequestExecutor();

    PreferencesControlManager getPreferencesControlManager();

    TapkeyEnvironmentConfig getTapkeyEnvironmentConfig();

    WebSocketFactory getWebSocketFactory();

    UserContext getUserContext();

    UriFactory getUriFactory();

    /**
     * Exposes the TapkeyServiceFactory, so code holding this factory can reach that one too.
     */
    TapkeyServiceFactory getTapkeyServiceFactory();

    MobileClientUserManager getMobileClientUserManager();
}
