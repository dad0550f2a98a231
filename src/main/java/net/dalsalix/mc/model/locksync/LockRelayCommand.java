/*
 * Common contract for a lock operation run through the facade over an open connection, taking a
 * progress handler and a cancellation token and resolving to a SyncLockResult; being Serializable,
 * commands travel with their fields.
 */
package net.dalsalix.mc.model.locksync;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;

import java.io.Serializable;

public interface LockRelayCommand extends Serializable {
    Promise<SyncLockResult> startCommandAsync(CommandExecutionFacade commandExecutionFacade, TlcpConnection tlcpConnection, Action1<Float, RuntimeException> progressHandler, CancellationToken cancellationToken);
}
