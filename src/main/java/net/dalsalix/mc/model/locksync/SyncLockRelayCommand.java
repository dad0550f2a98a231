/*
 * Runs an online sync for a user on the connected lock, optionally first checking that the lock is
 * the expected one, then re-reads the public state so the result reflects the lock after syncing.
 * The sequence is query, optional id check, sync, query again; the second query falls back to the
 * connection session if it throws.
 */
package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.LockState;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;

public class SyncLockRelayCommand implements LockRelayCommand {

    private static final String LOG_TAG = SyncLockRelayCommand.class.getSimpleName();

    private final String userId;
    /**
     * Expected lock id as Base64 text; null, from the one-argument constructor, skips the check
     * before syncing.
     */
    private final String physicalLockId;

    public SyncLockRelayCommand(String userId) {
        this(userId, null);
    }

    public SyncLockRelayCommand(String userId, String physicalLockId) {
        this.userId = userId;
        this.physicalLockId = physicalLockId;
    }

    @Override
    public Promise<SyncLockResult> startCommandAsync(CommandExecutionFacade commandExecutionFacade, TlcpConnection tlcpConnection, Action1<Float, RuntimeException> progressHandler, CancellationToken cancellationToken) {

        return commandExecutionFacade.queryPublicStateAsync(tlcpConnection, cancellationToken)
                .continueAsyncOnUiWithAsyncResult((asyncResult) -> {
                    PublicStateInfo stateInfo = asyncResult.get();
                    PublicState publicState = null;

                    if (stateInfo != null) {
                        publicState = stateInfo.getPublicState();
                    }

                    // The check reads the id from the raw PublicState, and a missing state or a
                    // mismatch stops before any sync is attempted.
                    if (physicalLockId != null) {

                        if (publicState == null) {
                            return Async.PromiseFromResult(new SyncLockResult(ValidityError.LockCommunicationError));
                        }

                        // Encoded as single-line Base64 and compared ignoring case against the
                        // expected id.
                        String tappedLockId = Base64.encodeToString(publicState.getId(), Base64.NO_WRAP);
                        if (!tappedLockId.equalsIgnoreCase(physicalLockId)) {
                            return Async.PromiseFromResult(new SyncLockResult(ValidityError.DifferentDevice, LockUtils.getLockState(stateInfo)));
                        }
                    }

                    // Passes a null timeout and the caller's progress handler unscaled, so sync
                    // progress maps directly onto the caller's range.
                    return commandExecutionFacade.syncLockOnlineAsync(userId, tlcpConnection, null, progressHandler, cancellationToken)
                                .continueAsyncOnUi(syncResult -> commandExecutionFacade.queryPublicStateAsync(tlcpConnection, cancellationToken)
                                        .continueOnUiWithAsyncResult((AsyncResult<PublicStateInfo> ar) -> {
                                            try {
                                                PublicStateInfo pub = ar.get();
                                                LockState lockState = LockUtils.getLockState(pub);
                                                // The error code always comes from the sync result;
                                                // only the source of the lock state changes when the
                                                // query throws.
                                                return new SyncLockResult(syncResult.getErrorCode(), lockState);
                                            } catch (Exception e) {
                                                Log.w(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                            }
                                            LockState lockState = LockUtils.getLockState(tlcpConnection.getSession());

                                            return new SyncLockResult(syncResult.getErrorCode(), lockState);
                                        }));
                });

    }
}
