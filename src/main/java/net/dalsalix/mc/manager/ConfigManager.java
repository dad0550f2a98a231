package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/** Keeps the SDK's view of the server's configuration up to date. */
public interface ConfigManager {

    Promise<Void> updateConfigAsync(CancellationToken cancellationToken);
}
