package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.LockCounterData;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareCommand;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;
import com.evvelix.mlbluetoothsdk.utility.Logger;

/**
 * Handles the result of one firmware command; on success it sends the command at sequence plus
 * one.
 */
final class FirmwareManager$2 implements MLCommandCallback {
        private FirmwareManager manager;
        private FirmwareCommand command;
        private FirmwareUpdate update;

        FirmwareManager$2(FirmwareManager manager, FirmwareCommand command, FirmwareUpdate update) {
            this.manager = manager;
            this.command = command;
            this.update = update;
        }

        @Override
        public final void result(Object data, Exception error) {
            if (error == null) {
                this.manager.updateStatus.error = null;
                // Counts one step beyond the commands so this never reaches 100 before the end.
                // Example: with 4 commands, sequence 0 gives 1/5, or 20; sequence 3 gives 80.
                this.manager.updateStatus.percentComplete = (int) (((((float) this.command.commandSequence) + 1.0f) / (((float) this.manager.commandCount) + 1.0f)) * 100.0f);
                this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
                StringBuilder append = new StringBuilder("Command ").append(this.command.commandSequence);
                Logger.debug(this.manager.tag, append.append(" successful").toString());
                // For the final command, the update flag is cleared and the product disconnected.
                // Cached audit and telemetry state is reset and a fresh lock counter is stored
                // before Complete at 100 is reported.
                if (this.command.commandSequence == this.manager.commandCount - 1) {
                    //last command sent
                    try {
                        // If clearing the flag fails, the error is logged and completion still
                        // goes ahead.
                        this.manager.product.getManager().inFirmwareUpdate = false;
                    } catch (Exception e) {
                        Logger.debugException(e);
                    }
                    this.manager.product.disconnect(MLDisconnectType.None, new FirmwareManager$2$4());
                    this.manager.updateStatus.state = MLFirmwareUpdateState.Complete;
                    this.manager.updateStatus.percentComplete = 100;
                    ProductManager pm = this.manager.product.getManager();
                    pm.cachedAuditCounter = null;
                    pm.telemetryPending = false;
                    pm.product.auditTrailIndex = null;
                    LockCounterData.insertLockCounter(pm.lockCounter = LockCounterData.buildLockCounter(pm.product.deviceId));
                    this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
                    return;
                }
                if (this.command.commandSequence == 0) {
                    // After the first command succeeds the product is disconnected, and the next
                    // command is still sent below.
                    this.manager.product.disconnect(MLDisconnectType.None, new FirmwareManager$2$1());
                }
                //send next command
                FirmwareUpdate continueUpdate = this.update;
                FirmwareCommand nextCommand = continueUpdate.commands[this.command.commandSequence + 1];
                this.manager.product.updateFirmwareCommand(nextCommand.command, new FirmwareManager$2(this.manager, nextCommand, continueUpdate));
                return;
            }
            // A failed command ends the chain: nothing more is sent, and queued commands are not
            // cleared here.
            StringBuilder s = new StringBuilder("Command ").append(this.command.commandSequence);
            Logger.debug(this.manager.tag, s.append(" FAILED").toString());
            Logger.debugException(error);
            this.manager.updateStatus.state = MLFirmwareUpdateState.Error;
            this.manager.updateStatus.error = error;
            this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
        }
    }
