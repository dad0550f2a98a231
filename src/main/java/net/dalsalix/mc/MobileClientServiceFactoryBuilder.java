/*
 * Assembles the app's service graph from an Android Application, Tapkey environment config, Tapkey
 * service factory and server clock, and returns it as an AndroidMobileClientServiceFactory whose
 * getters hand out the instances created in that build call. Two objects live on the builder
 * rather than in build: a migration listener that records data a version-5 data-context migration
 * removes, and a forwarding token refresh handler. Both can be fetched before build. During build,
 * restoreData writes the recorded data back through the DAOs, the logon store is linked to the
 * Tapkey user manager, and the refresh handler is pointed at the logon store's handler.
 */
package net.dalsalix.mc;

import android.Manifest;
import android.app.Application;

import androidx.annotation.RequiresPermission;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.auth.LogonStoreAdapter;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.dao.AbstractDataContextMigrationListener;
import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.dao.DataContextMigrationListener;
import net.dalsalix.mc.dao.MobileClientDataContext;
import net.dalsalix.mc.dao.MobileClientDataContextImpl;
import net.dalsalix.mc.http.HttpExecutorBuilder;
import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.manager.BluetoothStateHelper;
import net.dalsalix.mc.manager.BluetoothStateHelperImpl;
import net.dalsalix.mc.manager.CardManager;
import net.dalsalix.mc.manager.CardManagerImpl;
import net.dalsalix.mc.manager.ConfigManager;
import net.dalsalix.mc.manager.ConfigManagerImpl;
import net.dalsalix.mc.manager.DeviceManager;
import net.dalsalix.mc.manager.DeviceManagerImpl;
import net.dalsalix.mc.manager.ExceptionManager;
import net.dalsalix.mc.manager.ExceptionManagerImpl;
import net.dalsalix.mc.manager.GrantManagerImpl;
import net.dalsalix.mc.manager.LocactionStateHelperImpl;
import net.dalsalix.mc.manager.LocationStateHelper;
import net.dalsalix.mc.manager.MessageResolver;
import net.dalsalix.mc.manager.MessageResolverImpl;
import net.dalsalix.mc.manager.MobileClientUserManager;
import net.dalsalix.mc.manager.MobileClientUserManagerImpl;
import net.dalsalix.mc.manager.NetworkStateHelper;
import net.dalsalix.mc.manager.NetworkStateHelperImpl;
import net.dalsalix.mc.manager.OwnerManager;
import net.dalsalix.mc.manager.OwnerManagerImpl;
import net.dalsalix.mc.manager.PreferencesControlManager;
import net.dalsalix.mc.manager.PreferencesControlManagerImpl;
import net.dalsalix.mc.manager.PreferencesManager;
import net.dalsalix.mc.manager.PreferencesManagerImpl;
import net.dalsalix.mc.manager.UserRestHandlerImpl;
import net.dalsalix.mc.manager.UserSettings;
import net.dalsalix.mc.manager.UserSettingsImpl;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.relay.DataConnectionRelayImpl;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.ui.UserContext;
import net.dalsalix.mc.ui.UserContextImpl;

public class MobileClientServiceFactoryBuilder
{
    /**
     * Listener instance that stays with the builder, so data captured by its callbacks is still
     * there when build calls restoreData; if no callback fired, its fields stay null and nothing
     * is restored.
     */
    private final MobileClientDataMigration dataMigration = new MobileClientDataMigration();
    /**
     * Handed out by getTokenRefreshHandler before any build has run; build links it to the logon
     * store's handler, and until then refresh requests fail and refresh-failure notices are
     * dropped.
     */
    private final TokenRefreshHandlerImpl tokenRefreshHandler = new TokenRefreshHandlerImpl();
    /**
     * Read by the factory's getter on every call, not copied at build, so a later
     * setAnalyticsManager also changes what an already built factory returns; null if never set.
     */
    private AnalyticsManager injectedAnalyticsManager;

    /**
     * Each call creates a fresh set of services, but every call shares this builder's migration
     * listener and token refresh handler, and a second build re-links the handler to the newer
     * logon store.
     */
    @RequiresPermission(allOf = { Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH})
    public AndroidMobileClientServiceFactory build(Application application,
                                                   TapkeyEnvironmentConfig tapkeyEnvironmentConfig,
                                                   TapkeyServiceFactory tapkeyServiceFactory,
                                                   ServerClock serverClock)
    {
        // The version code string resource must hold a decimal integer; otherwise Integer.parseInt
        // throws NumberFormatException and build fails before any service is created.
        final int appVersion = Integer.parseInt(application.getString(R.string.tk_version_code));

        // One builder produces both the HTTP executor and the WebSocket factory; the executor is
        // then shared by the user REST handler and the config manager.
        final HttpExecutorBuilder httpExecutorBuilder = new HttpExecutorBuilder(application);
        final AsyncHttpRequestExecutor httpRequestExecutor = httpExecutorBuilder.buildHttpRequestExecutor();
        final WebSocketFactory webSocketFactory = httpExecutorBuilder.buildWebSocketFactory();
        final UriFactory uriFactory = new UriFactory(tapkeyEnvironmentConfig);
        final RestHandler restHandler = new JSONRestHandler();

        final NetworkStateHelper networkStateHelper = new NetworkStateHelperImpl(application);
        final BluetoothStateHelper bluetoothStateHelper = new BluetoothStateHelperImpl(application);
        final LocationStateHelper locationStateHelper = new LocactionStateHelperImpl(application);

        //Database access
        final MobileClientDataContext dataContext = new MobileClientDataContextImpl(application);
        // This one instance backs the user context, the preferences control manager and
        // getPreferencesManager, so all three work on the same preference store.
        final PreferencesManagerImpl preferencesManager = new PreferencesManagerImpl(dataContext.getPreferencesDao());
        final MobileClientUserManager mobileClientUserManager =
                new MobileClientUserManagerImpl(dataContext.getUserDao());

        // The logon store keeps its data through the auth DAO and is linked to the Tapkey user
        // manager only after restoreData has run.
        final LogonStoreAdapter logonStoreAdapter =  new LogonStoreAdapter(dataContext.getAuthDao());

        final UserSettings userSettings = new UserSettingsImpl(dataContext.getUserSettingsDao(), mobileClientUserManager);
        final UserContext userContext = new UserContextImpl(tapkeyServiceFactory.getUserManager(), preferencesManager);

        final MessageResolver messageResolver = new MessageResolverImpl(application);
        final ExceptionManager exceptionManager = new ExceptionManagerImpl();

        final DeviceManager deviceManager = new DeviceManagerImpl(application);
        // Combines the JSON handler, the shared executor and the Tapkey user manager's HTTP
        // authentication provider; the grant, owner and card managers all send requests through
        // this one instance.
        final UserRestHandlerImpl userRestHandler = new UserRestHandlerImpl(
                                           restHandler,
                                           httpRequestExecutor,
                                           tapkeyServiceFactory.getUserManager().getHttpAuthenticationProvider());

        final GrantManagerImpl grantManager = new GrantManagerImpl(
                                           uriFactory,
                                           userRestHandler);

        final DataConnectionRelayImpl dataConnectionRelay = new DataConnectionRelayImpl(webSocketFactory);

        final OwnerManager ownerManager = new OwnerManagerImpl(uriFactory,
                                                               userRestHandler);

        // The card manager gets the same authentication provider as the user REST handler, plus
        // the grant manager and the WebSocket-based data connection relay.
        final CardManager cardManager = new CardManagerImpl(
                                            uriFactory,
                                            userRestHandler,
                                            grantManager,
                                            dataConnectionRelay,
                                            tapkeyServiceFactory.getUserManager().getHttpAuthenticationProvider());

        final PreferencesControlManagerImpl preferencesControlManager = new PreferencesControlManagerImpl(
                                                                                        preferencesManager,
                                                                                        logonStoreAdapter);

        // The app version parsed at the start of build is handed to the config manager together
        // with the server clock.
        final ConfigManager configManager = new ConfigManagerImpl(
                                            serverClock,
                                            uriFactory,
                                            restHandler,
                                            httpRequestExecutor,
                                            appVersion);

        // Runs first, so migrated users, settings and preferences are already in the DAOs when the
        // logon store is linked and the default config items are initialized.
        restoreData(dataContext, dataMigration, mobileClientUserManager);
        logonStoreAdapter.link(tapkeyServiceFactory.getUserManager());
        // From here on, the builder's forwarding handler delegates refresh and refresh-failure
        // calls to the logon store's handler.
        this.tokenRefreshHandler.link(logonStoreAdapter.getTokenRefreshHandler());
        preferencesControlManager.initializeDefaultConfigItems();

        // The anonymous factory captures the locals above; each getter returns the same instance
        // every time, so all callers of one factory share one object per service.
        return (new AndroidMobileClientServiceFactory()
        {
            @Override
            public AnalyticsManager getAnalyticsManager()
            {
                 // Reads the builder field at call time; see setAnalyticsManager.
                 return injectedAnalyticsManager;
            }

            @Override
            public MessageResolver getMessageResolver()
            {
                return messageResolver;
            }

            @Override
            public ExceptionManager getExceptionManager()
            {
                return exceptionManager;
            }

            @Override
            public OwnerManager getOwnerManager()
            {
                return ownerManager;
            }

            @Override
            public CardManager getCardManager()
            {
                return cardManager;
            }

            @Override
            public UserSettings getUserSettings()
            {
                return userSettings;
            }

            @Override
            public PreferencesControlManager getPreferencesControlManager()
            {
                return preferencesControlManager;
            }

            @Override
            public UriFactory getUriFactory()
            {
                return uriFactory;
            }

            @Override
            public RestHandler getRestHandler()
            {
                return restHandler;
            }

            @Override
            public AsyncHttpRequestExecutor getAsyncHttpRequestExecutor()
            {
                return httpRequestExecutor;
            }

            @Override
            public WebSocketFactory getWebSocketFactory()
            {
                return webSocketFactory;
            }

            @Override
            public UserContext getUserContext()
            {
                return userContext;
            }

            @Override
            public DeviceManager getDeviceManager()
            {
                return deviceManager;
            }

            @Override
            public NetworkStateHelper getNetworkStateHelper()
            {
                return networkStateHelper;
            }

            @Override
            public BluetoothStateHelper getBluetoothStateHelper()
            {
                return bluetoothStateHelper;
            }

            @Override
            public LocationStateHelper getLocationStateHelper()
            {
                return locationStateHelper;
            }

            @Override
            public PreferencesManager getPreferencesManager()
            {
                return preferencesManager;
            }

            @Override
            public MobileClientUserManager getMobileClientUserManager()
            {
                return mobileClientUserManager;
            }

            @Override
            public ConfigManager getConfigManager()
            {
                return configManager;
            }

            @Override
            public TapkeyServiceFactory getTapkeyServiceFactory()
            {
                return tapkeyServiceFactory;
            }

            @Override
            public TapkeyEnvironmentConfig getTapkeyEnvironmentConfig()
            {
                return tapkeyEnvironmentConfig;
            }

            @Override
            public LogonStoreAdapter getLogonStoreAdapter()
            {
                return logonStoreAdapter;
            }
        });
    }

    /**
     * Returns the listener whose captured data the next build restores; it is the same object for
     * the builder's lifetime.
     */
    public DataContextMigrationListener getDataMigrationListener()
    {
        return dataMigration;
    }

    /**
     * Returns the forwarding handler even before build, so it can be passed on early; it starts
     * delegating once build has linked it.
     */
    public TokenRefreshHandler getTokenRefreshHandler()
    {
        return tokenRefreshHandler;
    }

    /**
     * Returns this builder for chaining; the value is picked up by factories built before or after
     * this call.
     */
    public MobileClientServiceFactoryBuilder setAnalyticsManager(final AnalyticsManager analyticsManager)
    {
        this.injectedAnalyticsManager = analyticsManager;
        return this;
    }



    /**
     * Stores the values the version-5 migration hands to its removal callbacks, so restoreData can
     * save them again through the new DAOs.
     */
    private static class MobileClientDataMigration extends AbstractDataContextMigrationListener
    {
        private List<String> users;
        private Map<String, String> preferences;
        private Map<String, Map<String, String>> settingsForUser;

        @Override
        public void onVersion5RemovingUserSettings(Map<String, Map<String, String>> settingsForUser)
        {
            this.settingsForUser = settingsForUser;
        }

        @Override
        public void onVersion5RemovingPreferences(Map<String, String> preferences)
        {
            this.preferences = preferences;
        }

        /**
         * Only the user JSON list is kept; restoreData rebuilds the user from it, and
         * authDataForUser is not stored here.
         */
        @Override
        public void onVersion5RemovingAuthData(List<String> users, Map<String, String> authDataForUser)
        {
            this.users = users;
        }
    }

    /**
     * Writes back what the migration listener captured: the first user with its sign-in time, each
     * user's settings, then the preferences. Each section is skipped when its field is null, so a
     * build with no migration callbacks writes nothing.
     */
    private static void restoreData(
            MobileClientDataContext context,
            MobileClientDataMigration migration,
            MobileClientUserManager mobileClientUserManager)
    {
        Dao userSettingsDao = context.getUserSettingsDao();
        Dao preferencesDao = context.getPreferencesDao();

        // Only index 0 is used; any further users in the list are not restored.
        if (migration.users != null && !migration.users.isEmpty())
        {
            // Migrate only the first user.
            String userJson = migration.users.get(0);
            // The same JSON is parsed twice: once as a tree to reach the raw signInTime field, and
            // once as a User for saving.
            JsonObject userJsonObject = GsonUtils.fromJson(userJson, JsonObject.class);
            User user = GsonUtils.fromJson(userJson, User.class);
            mobileClientUserManager.saveUser(user);

            // "signInTime" is read as a Date and stored as its serialized string
            JsonElement signInTimeJsonElement = userJsonObject.get("signInTime");
            // Gson's Date adapter turns the element into a Date and GsonUtils.toJson serializes it
            // again, so the setting holds the sign-in time in the JSON form the app's Gson writes.
            Date signInTimeDate = GsonUtils.getInstance().fromJson(signInTimeJsonElement, Date.class);
            String signInTime = GsonUtils.toJson(signInTimeDate);
            // The sign-in time is stored as a user setting under the restored user's id with the
            // key sign_in_time.
            userSettingsDao.save(user.getId(), "sign_in_time", signInTime);
        }

        if (migration.settingsForUser != null)
        {
            // user settings
            for (String userId : migration.settingsForUser.keySet())
            {
                Map<String, String> settings = migration.settingsForUser.get(userId);

                // A user whose settings map is null or empty is skipped; otherwise each pair is
                // saved under that user's id, so a user with three settings yields three save
                // calls.
                if (settings != null && !settings.isEmpty())
                {
                    for (Map.Entry<String, String> pair : settings.entrySet())
                    {
                        userSettingsDao.save(userId, pair.getKey(), pair.getValue());
                    }
                }
            }
        }

        if (migration.preferences != null)
        {
            for (Map.Entry<String, String> pair : migration.preferences.entrySet())
            {
                // Every preference entry is saved with the same empty id rather than a user id.
                preferencesDao.save("", pair.getKey(), pair.getValue());
            }
        }
    }

    /**
     * Forwards TokenRefreshHandler calls to a target linked later, so the object can be handed out
     * before that target exists.
     */
    private static class TokenRefreshHandlerImpl implements TokenRefreshHandler
    {
        private TokenRefreshHandler inner;

        /**
         * Replaces any earlier target and returns this forwarder.
         */
        public TokenRefreshHandler link(TokenRefreshHandler inner)
        {
            this.inner = inner;
            return this;
        }

        @Override
        public void onRefreshFailed(String refreshData)
        {
            // Copied to a local so the null check and the call use the same target even if link
            // runs in between.
            TokenRefreshHandler inner = this.inner;
            if (inner == null)
            {
                return;
            }
            inner.onRefreshFailed(refreshData);
        }

        @Override
        public Promise<String> refreshAuthenticationAsync(String refreshData, CancellationToken cancellationToken)
        {
            TokenRefreshHandler inner = this.inner;
            if (inner == null)
            {
                // Before linking, a refresh fails through the returned promise with
                // IllegalStateException instead of a thrown exception.
                return Async.PromiseFromException(
                        new IllegalStateException("TokenRefreshHandler was not linked yet"));
            }
            return inner.refreshAuthenticationAsync(refreshData, cancellationToken);
        }
    }
}
