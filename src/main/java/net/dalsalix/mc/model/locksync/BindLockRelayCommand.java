/*
 * Binds a lock to a user and owner account over an open connection, then leaves admin mode, syncs
 * online and reads the lock's public state to report the result. A failed bind stops the chain at
 * once; failures after a successful bind are logged and absorbed, so the caller gets a
 * SyncLockResult carrying the bind's error code and the best lock state available.
 */
package net.dalsalix.mc.model.locksync;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.LockState;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Progress;

public class BindLockRelayCommand implements LockRelayCommand {

    private static final String LOG_TAG = BindLockRelayCommand.class.getSimpleName();

    private final String userId;
    private final String ownerAccountId;
    /**
     * Passed straight to bindLockAsync; this class does not interpret it.
     */
    private final boolean force;

    public BindLockRelayCommand(String userId, String ownerAccountId, boolean force)
    {
        this.userId = userId;
        this.ownerAccountId = ownerAccountId;
        this.force = force;
    }

    @Override
    public Promise<SyncLockResult> startCommandAsync(CommandExecutionFacade facade, TlcpConnection tlcpConnection, Action1<Float, RuntimeException> progressHandler, CancellationToken cancellationToken)
    {
        // The total of 2.0 matches the two child slices of 1.0 handed to the bind and the online
        // sync below.
        Progress progress = Progress.createScaled(progressHandler, 2.0f);


        return Async.firstAsync(() -> facade.bindLockAsync(userId, ownerAccountId, tlcpConnection, force, 30 * 1000, progress.child(1.0f), cancellationToken))
                .continueAsyncOnUi(bindResult -> {
                    // On a non-Ok bind the state comes from the connection session, and no
                    // deactivate, sync or query runs.
                    if (bindResult.getErrorCode() != ValidityError.Ok) {
                        return Async.PromiseFromResult(new SyncLockResult(bindResult.getErrorCode(), LockUtils.getLockState(tlcpConnection.getSession())));
                    }

                    return Async.firstAsync(() -> facade.deactivateAdminModeAsync(tlcpConnection, cancellationToken))
                                .continueAsyncOnUi(deactivateResult -> facade.syncLockOnlineAsync(userId, tlcpConnection, 30 * 1000, progress.child(1.0f), cancellationToken))
                                .catchOnUi(exc -> {
                                    Log.w(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", exc);
                                    return null;
                                })
                                .continueAsyncOnUi(syncResult -> facade.queryPublicStateAsync(tlcpConnection, cancellationToken))
                                .continueOnUiWithAsyncResult(asyncResult -> {
                                    // Progress is set to complete before the result is built,
                                    // whichever way the state is obtained.
                                    progressHandler.invoke(1.0f);

                                    try {
                                        // Whatever the sync returned, the result keeps the bind's
                                        // error code; if reading the state throws, the session
                                        // state below is used instead.
                                        PublicStateInfo stateInfo = asyncResult.get();
                                        LockState lockstate = LockUtils.getLockState(stateInfo);
                                        return new SyncLockResult(bindResult.getErrorCode(), lockstate);
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                    }

                                    LockState lockstate = LockUtils.getLockState(tlcpConnection.getSession());
                                    return new SyncLockResult(bindResult.getErrorCode(), lockstate);
                                });
                });
    }
}
