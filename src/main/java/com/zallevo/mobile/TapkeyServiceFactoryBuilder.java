/*
 * Builds, in one fixed order, the whole graph of service objects behind a TapkeyServiceFactory
 * from an Application plus optional injected collaborators. Setters only store overrides; build()
 * fills missing ones with defaults, opens the data context with the collected migration listeners,
 * and wires the authentication, user, key, command, notification, firmware, BLE and support
 * managers so they share one clock, one URI factory and the same REST handlers. It then registers
 * a time-change receiver and returns a factory whose getters hand back the same instances on every
 * call.
 */
package com.zallevo.mobile;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.SupportManager;
import com.zallevo.mobile.manager.UserManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.broadcast.TimeChangedBroadcastReceiver;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.dao.AbstractDataContextMigrationListener;
import net.dalsalix.mc.dao.AndroidDataContext;
import net.dalsalix.mc.dao.DataContextMigrationListener;
import net.dalsalix.mc.dao.DataContextMigrationListenerCollection;
import net.dalsalix.mc.http.HttpExecutorBuilder;
import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.manager.AuthenticationManagerImpl;
import net.dalsalix.mc.manager.BleLockCommunicatorImpl;
import net.dalsalix.mc.manager.BleLockManagerHelperOSImpl;
import net.dalsalix.mc.manager.BleLockScannerImpl;
import net.dalsalix.mc.manager.CloudMessagingManager;
import net.dalsalix.mc.manager.CommandExecutionFacadeImpl;
import net.dalsalix.mc.manager.CommandProtocolManagerImpl;
import net.dalsalix.mc.manager.ConfigManagerImpl;
import net.dalsalix.mc.manager.DeviceManagerImpl;
import net.dalsalix.mc.manager.FirmwareManagerImpl;
import net.dalsalix.mc.manager.HttpAuthenticationProvider;
import net.dalsalix.mc.manager.InternalKeyManager;
import net.dalsalix.mc.manager.InternalUserManagerImpl;
import net.dalsalix.mc.manager.KeyManagerImpl;
import net.dalsalix.mc.manager.LogonManagerImpl;
import net.dalsalix.mc.manager.NotificationManagerImpl;
import net.dalsalix.mc.manager.PassThroughManagerImpl;
import net.dalsalix.mc.manager.SupportManagerImpl;
import net.dalsalix.mc.manager.UserManagerImpl;
import net.dalsalix.mc.manager.UserRestHandlerImpl;
import net.dalsalix.mc.relay.DataConnectionRelayImpl;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

public class TapkeyServiceFactoryBuilder {

    private final Application application;
    /**
     * build() also appends its own cookie-expiring listener to this list, so each call to build()
     * adds one more entry here.
     */
    private List<DataContextMigrationListener> dataContextMigrationListeners;
    /**
     * Passed as is to the authentication manager; build() creates no default when this is null.
     */
    private TokenRefreshHandler tokenRefreshHandler;
    /**
     * When null, build() creates a new ServerClock.
     */
    private ServerClock serverClock;
    /**
     * When null, build() takes one from an HttpExecutorBuilder.
     */
    private AsyncHttpRequestExecutor httpRequestExecutor;
    /**
     * Passed unchanged, even when null, to the command protocol manager and the command execution
     * facade.
     */
    private AnalyticsManager analyticsManager;
    private WebSocketFactory webSocketFactory;
    /**
     * When null, build() reads the tenant ID, base URI and BLE service UUID from string resources
     * through TapkeyEnvironmentConfigBuilder.
     */
    private TapkeyEnvironmentConfig config;
    /**
     * Handed unchanged, possibly null, to both the internal user manager and the notification
     * manager.
     */
    private CloudMessagingManager injectedCloudMessagingManager;

    public TapkeyServiceFactoryBuilder(Application application) {
        this.dataContextMigrationListeners = new ArrayList<>();
        this.application = application;
    }

    /**
     * Appends a {@link DataContextMigrationListener} to the {@link DataContextMigrationListener}s
     * invoked by the internal {@link AndroidDataContext} during database migration.
     *
     * @param listener listener to add
     * @return this {@link TapkeyServiceFactoryBuilder}
     */
    public TapkeyServiceFactoryBuilder addDataContextMigrationListener(
            DataContextMigrationListener listener) {
        this.dataContextMigrationListeners.add(listener);
        return this;
    }

    /**
     * Creates the {@link TapkeyServiceFactory}.
     *
     * @return the created {@link TapkeyServiceFactory}
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public TapkeyServiceFactory build() {

        // Integer.parseInt throws NumberFormatException if the resource is not a decimal integer,
        // so build() then fails before any service object exists.
        int tk_version_code = Integer.parseInt(application.getString(R.string.tk_version_code));
        String tk_version_name = application.getString(R.string.tk_version_name);
        String tk_build_id = application.getString(R.string.tk_build_id);

        // The local copy holds the same reference as the field; the migration listener and the
        // constructors below use this local.
        Application application = this.application;

        CloudMessagingManager injectedCloudMessagingManager = this.injectedCloudMessagingManager;

        // With no config set, the three values come from resources; for example, a config whose
        // getBaseUri() returns a custom URI replaces only the resource-based defaults, because
        // nothing is read from resources then.
        TapkeyEnvironmentConfig environmentConfig = config != null ? config :
                new TapkeyEnvironmentConfigBuilder(application).build();

        // This single instance goes to the config, key, command protocol, command execution and
        // BLE communicator objects and to the time-change receiver, so all of them see the same
        // clock.
        ServerClock serverClock = this.serverClock != null ? this.serverClock : new ServerClock();

        // The listener must join the list before dataContext.init() below, because init() receives
        // a collection built from the list at that point.
        this.dataContextMigrationListeners.add(new AbstractDataContextMigrationListener() {

            // Expires the app cookie of the service host when auth data is removed.
            @Override
            public void onVersion5RemovingAuthData(
                    List<String> authenticationPackages, Map<String, String> params) {
                // Reads the base URI from the chosen environment config, so an injected config
                // decides which host's cookie is cleared.
                URI baseUri = null;
                try {
                    baseUri = new URI(environmentConfig.getBaseUri());
                } catch (URISyntaxException ignored) {
                }

                // An unparseable base URI leaves cookies untouched instead of failing the
                // migration.
                if (baseUri == null) return;
                CookieManager cm = CookieManager.getInstance();
                String baseUriHost = baseUri.getHost();
                // For a base URI whose host is h, this yields "TK-MAppCookie=; Domain=h;
                // Max-Age=-1", an empty value with a negative max age, which marks the cookie as
                // expired.
                String removeCookie =
                        "TK-MAppCookie=; Domain=" + baseUriHost + "; Max-Age=-1";

                cm.setCookie(baseUriHost, removeCookie);

                // CookieManager.flush() exists only from API level 21, so older devices skip the
                // forced write to storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cm.flush();
                }
            }
        });

        AndroidDataContext dataContext = new AndroidDataContext(application);
        // The migration listeners are fixed here; calling addDataContextMigrationListener
        // afterwards has no effect on this data context.
        dataContext.init(new DataContextMigrationListenerCollection(this.dataContextMigrationListeners));

        UriFactory uriFactory = new UriFactory(environmentConfig);

        HttpExecutorBuilder httpExecutorBuilder = new HttpExecutorBuilder(application);

        // An injected web socket factory wins; otherwise the same HttpExecutorBuilder that may
        // build the HTTP executor supplies one.
        WebSocketFactory webSocketFactory = this.webSocketFactory;
        if (webSocketFactory == null) {
            webSocketFactory = httpExecutorBuilder.buildWebSocketFactory();
        }

        // An injected executor is shared by authentication, configuration and the user REST
        // handler instead of a built one.
        AsyncHttpRequestExecutor httpRequestExecutor = this.httpRequestExecutor;
        if (httpRequestExecutor == null) {
            httpRequestExecutor = httpExecutorBuilder.buildHttpRequestExecutor();
        }

        DataConnectionRelayImpl dataConnectionRelay = new DataConnectionRelayImpl(webSocketFactory);

        // This one handler serves the authentication and config managers directly and is wrapped
        // below for authenticated calls.
        JSONRestHandler jsonRestHandlerForAuth =
                new JSONRestHandler();

        AuthenticationManagerImpl authenticationManagerImpl =
                new AuthenticationManagerImpl(uriFactory, dataContext.getAuthDataDao(), httpRequestExecutor, jsonRestHandlerForAuth, this.tokenRefreshHandler);

        // The provider from the authentication manager is shared by the user REST handler and the
        // command execution facade, so both authenticate requests the same way.
        HttpAuthenticationProvider httpAuthenticationProvider =
                authenticationManagerImpl.getHttpAuthenticationProvider();

        // Every later manager that talks to the server, except the config manager, uses this
        // wrapper together with the shared executor and authentication provider.
        UserRestHandlerImpl jsonRestHandler =
                new UserRestHandlerImpl(jsonRestHandlerForAuth, httpRequestExecutor, httpAuthenticationProvider);

        ConfigManagerImpl configManagerImpl =
                new ConfigManagerImpl(serverClock, uriFactory, jsonRestHandlerForAuth, httpRequestExecutor, tk_version_code);

        DeviceManagerImpl deviceManagerImpl =
                new DeviceManagerImpl(application);

        // Must exist before the logon, user, key, command protocol, notification and support
        // managers, which all take it as a dependency.
        InternalUserManagerImpl userManagerImpl =
                new InternalUserManagerImpl(dataContext.getUserDao(), uriFactory, jsonRestHandler, injectedCloudMessagingManager, deviceManagerImpl);

        LogonManagerImpl logonManagerImpl =
                new LogonManagerImpl(authenticationManagerImpl, userManagerImpl);

        UserManager userManager =
                new UserManagerImpl(userManagerImpl, logonManagerImpl, authenticationManagerImpl);

        // Receives the user manager's logoff observable, so the key manager can react when the
        // user logs off.
        InternalKeyManager keyManager =
                new KeyManagerImpl(serverClock, dataContext.getKeyDao(), dataContext.getKeyGrantDao(), dataContext.getPushPackageDao(), uriFactory, jsonRestHandler, userManagerImpl.getLogoffObservable(), userManagerImpl);

        CommandProtocolManagerImpl commandProtocolManagerImpl =
                new CommandProtocolManagerImpl(serverClock, this.analyticsManager, userManagerImpl, keyManager);

        PassThroughManagerImpl passThroughManagerImpl =
                new PassThroughManagerImpl(uriFactory, jsonRestHandler);

        // Joins authentication, device, analytics, command protocol, pass-through, key and relay
        // objects into one entry point for executing commands.
        CommandExecutionFacade commandExecutionFacade =
                new CommandExecutionFacadeImpl(httpAuthenticationProvider, deviceManagerImpl, analyticsManager, commandProtocolManagerImpl, passThroughManagerImpl, keyManager, uriFactory, serverClock, dataConnectionRelay);

        NotificationManager notificationManager =
                new NotificationManagerImpl(jsonRestHandler, uriFactory, userManagerImpl, keyManager, injectedCloudMessagingManager, configManagerImpl);

        FirmwareManager firmwareManager =
                new FirmwareManagerImpl(uriFactory, jsonRestHandler);

        // One OS helper is shared by the scanner and the communicator below.
        BleLockManagerHelperOSImpl bleLockManagerHelperOS =
                new BleLockManagerHelperOSImpl(application);

        // Scanner and communicator both take the BLE service UUID from the same environment
        // config, so they look for the same service.
        BleLockScanner bleLockScanner =
                new BleLockScannerImpl(bleLockManagerHelperOS, environmentConfig.getBleServiceUuid());

        BleLockCommunicator bleLockCommunicator =
                new BleLockCommunicatorImpl(serverClock, bleLockManagerHelperOS, environmentConfig.getBleServiceUuid());

        SupportManager supportManager =
                new SupportManagerImpl(userManagerImpl, deviceManagerImpl, tk_version_code, tk_version_name, tk_build_id);

        // Registers the receiver with the application and the shared clock; this happens on each
        // build() call.
        TimeChangedBroadcastReceiver.register(this.application, serverClock);

        // The getters do no work and return the instances wired above, so repeated calls give the
        // same objects.
        return new TapkeyServiceFactory() {
            @Override
            public UserManager getUserManager() {
                return userManager;
            }

            @Override
            public CommandExecutionFacade getCommandExecutionFacade() {
                return commandExecutionFacade;
            }

            @Override
            public NotificationManager getNotificationManager() {
                return notificationManager;
            }

            @Override
            public KeyManager getKeyManager() {
                return keyManager;
            }

            @Override
            public FirmwareManager getFirmwareManager() {
                return firmwareManager;
            }

            @Override
            public BleLockCommunicator getBleLockCommunicator() {
                return bleLockCommunicator;
            }

            @Override
            public BleLockScanner getBleLockScanner() {
                return bleLockScanner;
            }

            @Override
            public SupportManager getSupportManager() {
                return supportManager;
            }
        };
    }

    /**
     * Sets the analytic manager instance.
     *
     * @param analyticsManager {@link AnalyticsManager} to set
     * @return this {@link TapkeyServiceFactoryBuilder}
     */
    public TapkeyServiceFactoryBuilder setAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    /**
     * Optionally injects the instance of the cloud messaging manager.
     *
     * @param manager {@link CloudMessagingManager} to set
     * @return this {@link TapkeyServiceFactoryBuilder}
     */
    public TapkeyServiceFactoryBuilder setCloudMessagingManager(CloudMessagingManager manager) {
        this.injectedCloudMessagingManager = manager;
        return this;
    }

    /**
     * Passing null makes build() fall back to the resource-based config.
     */
    public TapkeyServiceFactoryBuilder setConfig(TapkeyEnvironmentConfig config) {
        this.config = config;
        return this;
    }

    /**
     * Passing null makes build() create its own executor.
     */
    public TapkeyServiceFactoryBuilder setHttpRequestExecutor(AsyncHttpRequestExecutor httpRequestExecutor) {
        this.httpRequestExecutor = httpRequestExecutor;
        return this;
    }

    /**
     * Passing null makes build() create a new ServerClock.
     */
    public TapkeyServiceFactoryBuilder setServerClock(ServerClock clock) {
        this.serverClock = clock;
        return this;
    }

    /**
     * Sets a {@link TokenRefreshHandler} for refreshing the access token.
     *
     * @param tokenRefreshHandler The {@link TokenRefreshHandler} for refreshing the access
     *                            token.
     * @return this {@link TapkeyServiceFactoryBuilder}
     */
    public TapkeyServiceFactoryBuilder setTokenRefreshHandler(TokenRefreshHandler tokenRefreshHandler) {
        this.tokenRefreshHandler = tokenRefreshHandler;
        return this;
    }

    /**
     * Passing null makes build() create its own web socket factory.
     */
    public TapkeyServiceFactoryBuilder setWebSocketFactory(WebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
        return this;
    }
}
