package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.Date;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

/**
 * Reads the server's configuration (no sign-in needed) and sets the server clock from the time it
 * names ("now", as the server's keys name it).
 */
public class ConfigManagerImpl implements ConfigManager {

    private static class ServerConfig {
        Date now;
    }

    private final ServerClock serverClock;
    private final UriFactory uriFactory;
    private final RestHandler restHandler;
    private final AsyncHttpRequestExecutor httpRequestExecutor;
    private final int appVersion;

    public ConfigManagerImpl(ServerClock serverClock, UriFactory uriFactory, RestHandler restHandler,
                             AsyncHttpRequestExecutor httpRequestExecutor, int appVersion) {
        this.serverClock = serverClock;
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.httpRequestExecutor = httpRequestExecutor;
        this.appVersion = appVersion;
    }

    @Override
    public Promise<Void> updateConfigAsync(CancellationToken cancellationToken) {
        return restHandler.<Object, ServerConfig>executeRequest(httpRequestExecutor, uriFactory.getConfigUri(),
                HttpRequest.HttpMethod.GET, null, ServerConfig.class, cancellationToken)
                .continueOnUi(config -> {
                    if (config != null && config.now != null) {
                        serverClock.setServerTime(config.now);
                    }
                    return null;
                });
    }
}
