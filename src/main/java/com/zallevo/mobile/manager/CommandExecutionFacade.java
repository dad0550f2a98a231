package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.manager.FirmwareUpgradeProgress;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.nfc.NdefConnection;

/** The commands the SDK runs on a lock over a connection, locally or relayed through the server. */
public interface CommandExecutionFacade {

    Promise<SyncLockCommandResult> bindLockAsync(String userId, String hintId, TlcpConnection connection,
                                                 boolean uploadAlreadyExistingKey, Integer timeout,
                                                 Action1<Float, RuntimeException> progressListener,
                                                 CancellationToken cancellationToken);

    Promise<RebindCommand.ResponseData> bindLockLocalAsync(TlcpConnection connection, CancellationToken cancellationToken);

    Promise<CommandResult> changeAdminModeAsync(TlcpConnection connection, CryptArtifacts existingArtifacts,
                                                TkLockMode lockModeToActivate, AdminModeOperationType operationType,
                                                CancellationToken cancellationToken);

    Promise<CommandResult> deactivateAdminModeAsync(TlcpConnection connection, CancellationToken cancellationToken);

    Promise<CommandResult> executeCustomCommandAsync(TlcpConnection connection, boolean asUnauthenticated, int commandCode,
                                                     int commandSubCode, byte[] payload, CancellationToken cancellationToken);

    Promise<Void> executeCustomCommandSimpleAsync(TlcpConnection connection, boolean asUnauthenticated, int commandCode,
                                                  int commandSubCode, byte[] payload, CancellationToken cancellationToken);

    Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(TlcpConnection connection,
                                                                                             CancellationToken cancellationToken);

    Promise<PublicStateInfo> queryPublicStateAsync(TlcpConnection connection, CancellationToken cancellationToken);

    Promise<CommandResult> setLockTimeAsync(TlcpConnection connection, long offsetInMs, CancellationToken cancellationToken);

    Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(TlcpConnection connection, CancellationToken cancellationToken);

    Promise<SyncLockCommandResult> syncLockOnlineAsync(String userId, TlcpConnection connection, Integer timeout,
                                                       Action1<Float, RuntimeException> progressListener,
                                                       CancellationToken cancellationToken);

    Promise<CommandResult> triggerLockAsync(TlcpConnection connection, CancellationToken cancellationToken);

    Promise<CommandResult> unbindLockLocalAsync(TlcpConnection connection, CancellationToken cancellationToken);

    Promise<SyncLockCommandResult> unbindLockOnlineAsync(TlcpConnection connection, Integer timeout,
                                                         Action1<Float, RuntimeException> progressListener,
                                                         CancellationToken cancellationToken);

    Promise<Void> upgradeFirmware(TlcpConnection connection, FirmwarePackage firmwarePackage, int firstIncompleteChunk,
                                  Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
                                  CancellationToken cancellationToken);

    Promise<Void> uploadFirmware(TlcpConnection connection, FirmwarePackage firmwarePackage, int firstIncompleteChunk,
                                 Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
                                 CancellationToken cancellationToken);

    Promise<Void> waitForTagLost(TlcpConnection connection, CancellationToken cancellationToken);

    Promise<Void> waitForTagLost(NdefConnection connection, CancellationToken cancellationToken);
}
