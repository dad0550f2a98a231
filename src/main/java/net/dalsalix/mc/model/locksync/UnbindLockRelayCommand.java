/*
 * Unbinds the connected lock, trying an online unbind first and a local unbind if that fails, then
 * leaves admin mode and reads the public state for the result. A sync with no user id runs first
 * and its failure is only logged. A non-Ok online code is turned into an exception so that code
 * failures and thrown failures reach the same local fallback; if the local unbind also fails, the
 * online failure propagates to the caller.
 */
package net.dalsalix.mc.model.locksync;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.LockState;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Progress;

public class UnbindLockRelayCommand implements LockRelayCommand {

    private static final String LOG_TAG = UnbindLockRelayCommand.class.getSimpleName();

    @Override
    public Promise<SyncLockResult> startCommandAsync(CommandExecutionFacade facade, TlcpConnection tlcpConnection, Action1<Float, RuntimeException> progressHandler, CancellationToken cancellationToken)
    {
        // The total of 2.0 matches the two child slices of 1.0 given to the pre-unbind sync and
        // the online unbind.
        Progress progress = Progress.createScaled(progressHandler, 2.0f);

        // The pre-unbind sync passes a null user id and a 60 * 1000 timeout, twice the 30 * 1000
        // given to the unbind.
        return facade
                .syncLockOnlineAsync(null, tlcpConnection, 60 * 1000, progress.child(1.0f), cancellationToken)
                .catchOnUi(exc -> {
                    Log.w(LOG_TAG, "Couldn't sync lock prior to unbinding. Skipping syncing.", exc);
                    return null;
                })
                .continueAsyncOnUi(syncResult -> facade.unbindLockOnlineAsync(tlcpConnection, 30 * 1000, progress.child(1.0f), cancellationToken))
                .continueOnUi(commandResult -> {
                    // A non-Ok code is thrown as a TkException named after the code, or Generic
                    // when the code is null, so it reaches the catch below.
                    if (commandResult.getErrorCode() != ValidityError.Ok) {

                        String errCode = commandResult.getErrorCode() == null
                                ? ValidityError.Generic.toString()
                                : commandResult.getErrorCode().toString();

                        throw new TkException(errCode);
                    }
                    return commandResult;
                })
                .catchAsyncOnUi(exc -> {
                    Log.w(LOG_TAG, "Couldn't unbind lock online. Trying offline.", exc);

                    return facade.unbindLockLocalAsync(tlcpConnection, cancellationToken)
                            .continueOnUiWithAsyncResult(asyncResult -> {
                                CommandResult result = null;
                                try {
                                    result = asyncResult.get();
                                } catch (AsyncException e) {
                                    Log.e(LOG_TAG, "Couldn't unbind lock offline: ", e);
                                }

                                // A failed or non-Ok local unbind rethrows the online failure, not
                                // the local one, so the caller sees why the online path failed.
                                if (result == null || result.getCommandResultCode() != CommandResult.CommandResultCode.Ok) {
                                    throw exc;
                                }
                                // A local success is reported as an Ok sync command result, so it
                                // continues down the same path as an online success.
                                return new SyncLockCommandResult(ValidityError.Ok);
                            });
                })
                .continueAsyncOnUi(syncCmdResult -> {

                        if (syncCmdResult.getErrorCode() != ValidityError.Ok) {
                            return Async.PromiseFromResult(new SyncLockResult(syncCmdResult.getErrorCode(), LockUtils.getLockState(tlcpConnection.getSession())));
                        }

                        return facade.deactivateAdminModeAsync(tlcpConnection, cancellationToken)
                                    .catchOnUi(exc -> {
                                        Log.w(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", exc);

                                        return null;
                                    })
                                    .continueAsyncOnUi(deactivateResult -> facade.queryPublicStateAsync(tlcpConnection, cancellationToken))
                                    .continueOnUiWithAsyncResult(asyncResult -> {

                                        LockState lockstate = null;
                                        try {
                                            PublicStateInfo stateInfo = asyncResult.get();
                                            lockstate = LockUtils.getLockState(stateInfo);
                                        } catch (Exception e) {
                                            Log.w(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);

                                            lockstate = LockUtils.getLockState(tlcpConnection.getSession());
                                        }

                                        // Progress is completed only after the state is obtained,
                                        // from either the query or the session fallback.
                                        progressHandler.invoke(1.0f);

                                        return new SyncLockResult(syncCmdResult.getErrorCode(), lockstate);
                                    });
                });
    }
}
