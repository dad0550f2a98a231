/*
 * Reads a lock's public state once and reports it, optionally checking that the lock reached is
 * the expected one. The state query is its only call to the lock, and a query that fails with
 * AsyncException resolves the promise with a Generic result rather than an error.
 */
package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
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

public class ReadLockRelayCommand implements LockRelayCommand {

    private static final String LOG_TAG = ReadLockRelayCommand.class.getSimpleName();

    /**
     * Expected lock id as Base64 text; null, as set by the no-argument constructor, skips the
     * identity check.
     */
    private final String physicalLockId;

    public ReadLockRelayCommand() {
        this.physicalLockId = null;
    }

    public ReadLockRelayCommand(String physicalLockId) {
        this.physicalLockId = physicalLockId;
    }

    @Override
    public Promise<SyncLockResult> startCommandAsync(CommandExecutionFacade facade, TlcpConnection tlcpConnection, Action1<Float, RuntimeException> progressHandler, CancellationToken cancellationToken) {
        return facade.queryPublicStateAsync(tlcpConnection, cancellationToken)
                .continueAsyncOnUiWithAsyncResult((AsyncResult<PublicStateInfo> res) -> {
                    try {
                        LockState lockState = null;
                        PublicStateInfo stateInfo = res.get();
                        // A missing state info leaves lockState null; without an expected id this
                        // still yields Ok with a null state.
                        if (stateInfo != null) {
                            lockState = LockUtils.getLockState(stateInfo);
                        }

                        if (physicalLockId != null) {
                            // When an id is expected, a missing state cannot be checked and is
                            // reported as a communication error with no state.
                            if (lockState == null) {
                                return Async.PromiseFromResult(new SyncLockResult(ValidityError.LockCommunicationError));
                            }

                            // The lock id bytes are encoded as single-line Base64 and compared
                            // ignoring case; a mismatch returns DifferentDevice along with the
                            // state read.
                            if (!Base64.encodeToString(lockState.getLockId(), Base64.NO_WRAP).equalsIgnoreCase(physicalLockId)) {
                                return Async.PromiseFromResult(new SyncLockResult(ValidityError.DifferentDevice, lockState));
                            }
                        }
                        return Async.PromiseFromResult(new SyncLockResult(ValidityError.Ok, lockState));

                    } catch (AsyncException e) {
                        Log.e(LOG_TAG, "query public state failed", e);

                        return Async.PromiseFromResult(new SyncLockResult(ValidityError.Generic));
                    }
                });
    }
}
