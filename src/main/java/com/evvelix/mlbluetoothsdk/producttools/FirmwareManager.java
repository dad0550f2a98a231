/*
 * Runs a lock firmware update: after a license check and a check that no FirmwareUpdateCommand is
 * already queued, it downloads the command list from the web client, validates it, and sends the
 * commands to the product one at a time. Each CommandResultCallback sends the next command from
 * its own success result, so commands go out strictly in sequence and a failure stops the chain.
 * The callbacks share the manager's updateStatus and commandCount, and every state or progress
 * change is reported to the product's delegate. A successful last command disconnects the product
 * and resets its cached audit and counter data.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.commands.memory.FirmwareUpdateCommand;
import com.evvelix.mlbluetoothsdk.database.LockCounterData;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareCommand;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;
import com.evvelix.mlbluetoothsdk.utility.Logger;

import java.util.List;

public class FirmwareManager {

  /**
   * Used as the log tag for per-command success and failure messages.
   */
  String tag = "FirmwareManager";
  MLProduct product;
  /**
   * A single status object is changed throughout and handed to the delegate on every report, so
   * the delegate receives the same instance each time.
   */
  MLFirmwareUpdateStatus updateStatus = new MLFirmwareUpdateStatus();
  /**
   * Set from the downloaded command list; the callbacks use it to compute progress and to detect
   * the last command.
   */
  int commandCount;

  FirmwareManager(MLProduct product) {
    this.product = product;
  }

  /**
   * *
   * Update lock firmware
   *
   * @param product         ML Product object
   * @param firmwareVersion firmware version passed to the update data request
   */
  public void doFirmwareUpdate(MLProduct product, int firmwareVersion) {
    //check licensing
    if (!LicenseManager.isCommandAllowed(CommandType.FWUpdate)) {
      // Without a license for FWUpdate the call returns silently, with no delegate report.
      return;
    }

    //check that there isn't already a firmware command in process
    Boolean fwCommandPending = false;
    // Finding any FirmwareUpdateCommand in the manager's queue means an update is already running,
    // so this call returns without reporting anything.
    ProductManager pm = product.getManager();
    if (!pm.commandQueue.isEmpty()) {
      for (BaseCommand command : pm.commandQueue) {
        if (command instanceof FirmwareUpdateCommand) {
          fwCommandPending = true;
          break;
        }
      }
    }
    if (fwCommandPending) {
      //firmware already in process, bail out
      return;
    }

    // Rebinds the manager to the given product, because the callbacks read manager.product to send
    // commands and report status.
    this.product = product;

    updateStatus.state = MLFirmwareUpdateState.Downloading;
    product.delegate.firmwareUpdateStatusUpdate(product, updateStatus);

    // The download result arrives in this callback; on error the state becomes Error and nothing
    // is sent to the lock.
    VESdkWebClient.getClient().getFirmwareUpdateData(product.deviceId, firmwareVersion, (data, error) -> {
      if (error != null) {
        Logger.debugException(error);
        updateStatus.state = MLFirmwareUpdateState.Error;
        updateStatus.error = error;
        product.delegate.firmwareUpdateStatusUpdate(product, updateStatus);
      } else {
        updateStatus.error = null;

        final FirmwareUpdate updateData = (FirmwareUpdate) data;

        //validate data
        commandCount = updateData.commands.length;
        FirmwareCommand lastCommand = updateData.commands[commandCount - 1];
        // Only the last entry is checked, and its commandSequence must equal count - 1; for
        // example, 5 commands need the last one at sequence 4. Later steps index the array by
        // commandSequence + 1, so each entry is expected at the index equal to its sequence.
        if (lastCommand.commandSequence != commandCount - 1) {
          //validation error
          updateStatus.error = new Exception("Update data failed validation");
          updateStatus.state = MLFirmwareUpdateState.Error;
          product.delegate.firmwareUpdateStatusUpdate(product, updateStatus);
          return;
        }

        updateStatus.state = MLFirmwareUpdateState.Applying;
        updateStatus.percentComplete = 0;
        product.delegate.firmwareUpdateStatusUpdate(product, updateStatus);

        //Start processing commands; each command's callback sends the next one
        AsyncJob.doInBackground(() -> {
          try {
            // Only the first command is sent here; every later command is sent from the previous
            // command's CommandResultCallback.
            FirmwareCommand firstCommand = updateData.commands[0];
            this.product.updateFirmwareCommand(firstCommand.command, new CommandResultCallback(this, firstCommand, updateData));
          } catch (Exception ex) {
            Logger.debugException(ex);
            updateStatus.state = MLFirmwareUpdateState.Error;
            updateStatus.error = ex;
            product.delegate.firmwareUpdateStatusUpdate(product, updateStatus);

            // Only this path asks the manager to clear firmware update commands; a failure
            // reported to CommandResultCallback does not.
            product.getManager().clearFirmwareUpdateCommands();
          }
        });
      }
    });
  }

  /**
   * Handles a Boolean verification result: true sets Complete and asks the delegate to refresh
   * product data, and false removes the device id from the given list; both cases then report the
   * status. On error the state becomes Error and the id is removed, with no delegate report.
   */
  static final class VerifyUpdateCallback implements MLCommandCallback {
    private FirmwareManager manager;
    private List list;

    VerifyUpdateCallback(FirmwareManager manager, List list) {
      this.manager = manager;
      this.list = list;
    }

    @Override
    public final void result(Object data, Exception error) {
      Boolean response = (Boolean) data;
      if (error == null) {
        if (response) {
          this.manager.updateStatus.state = MLFirmwareUpdateState.Complete;
          this.manager.product.delegate.shouldUpdateProductData(this.manager.product);
        } else {
          this.list.remove(this.manager.product.deviceId);
        }
        this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
        return;
      }
      this.manager.updateStatus.state = MLFirmwareUpdateState.Error;
      this.list.remove(this.manager.product.deviceId);
    }
  }

  /**
   * Handles the result of one firmware command and, on success, sends the next one, carrying the
   * same manager and update data forward.
   */
  static final class CommandResultCallback implements MLCommandCallback {
    private FirmwareManager manager;
    private FirmwareCommand command;
    private FirmwareUpdate update;

    CommandResultCallback(FirmwareManager manager, FirmwareCommand command, FirmwareUpdate update) {
      this.manager = manager;
      this.command = command;
      this.update = update;
    }

    @Override
    public final void result(Object data, Exception error) {
      if (error == null) {
        this.manager.updateStatus.error = null;
        // Progress is (sequence + 1) / (count + 1) × 100, truncated to an int; with 4 commands,
        // sequence 0 gives 20 and sequence 2 gives 60, and the last gives 80 before it is set to
        // 100 below.
        this.manager.updateStatus.percentComplete = (int) (((((float) this.command.commandSequence) + 1.0f) / (((float) this.manager.commandCount) + 1.0f)) * 100.0f);
        this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
        StringBuilder append = new StringBuilder("Command ").append(this.command.commandSequence);
        Logger.debug(this.manager.tag, append.append(" successful").toString());
        if (this.command.commandSequence == this.manager.commandCount - 1) {
          //last command sent
          try {
            // The try means a failing manager lookup is only logged and the completion steps below
            // still run.
            this.manager.product.getManager().inFirmwareUpdate = false;
          } catch (Exception e) {
            Logger.debugException(e);
          }
          // FinalDisconnectCallback only logs a disconnect error, so the Complete state set next
          // does not depend on it.
          this.manager.product.disconnect(MLDisconnectType.None, new FinalDisconnectCallback());
          this.manager.updateStatus.state = MLFirmwareUpdateState.Complete;
          this.manager.updateStatus.percentComplete = 100;
          ProductManager pm = this.manager.product.getManager();
          // Resets cached audit and telemetry state, then builds a fresh lock counter for the
          // device, keeps it on the manager and inserts it into the database.
          pm.cachedAuditCounter = null;
          pm.telemetryPending = false;
          pm.product.auditTrailIndex = null;
          LockCounterData.insertLockCounter(pm.lockCounter = LockCounterData.buildLockCounter(pm.product.deviceId));
          this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
          return;
        }
        if (this.command.commandSequence == 0) {
          // After the first command succeeds the product is disconnected, and the next command is
          // still sent straight after this call.
          this.manager.product.disconnect(MLDisconnectType.None, new FirstDisconnectCallback());
        }
        //send next command
        FirmwareUpdate continueUpdate = this.update;
        // Picks the next command by array index, which matches its sequence only when the list is
        // ordered by commandSequence.
        FirmwareCommand nextCommand = continueUpdate.commands[this.command.commandSequence + 1];
        this.manager.product.updateFirmwareCommand(nextCommand.command, new CommandResultCallback(this.manager, nextCommand, continueUpdate));
        return;
      }
      StringBuilder s = new StringBuilder("Command ").append(this.command.commandSequence);
      Logger.debug(this.manager.tag, s.append(" FAILED").toString());
      Logger.debugException(error);
      // On failure no further command is sent, so the update stops at this sequence with state
      // Error.
      this.manager.updateStatus.state = MLFirmwareUpdateState.Error;
      this.manager.updateStatus.error = error;
      this.manager.product.delegate.firmwareUpdateStatusUpdate(this.manager.product, this.manager.updateStatus);
    }
  }

  /**
   * Like FinalDisconnectCallback, this only logs a disconnect error, and the update flow ignores
   * the result.
   */
  static final class FirstDisconnectCallback implements MLCommandCallback {
    @Override
    public final void result(Object data, Exception error) {
      if (error != null) {
        Logger.debugException(error);
      }
    }
  }

  static final class FinalDisconnectCallback implements MLCommandCallback {
    @Override
    public final void result(Object data, Exception error) {
      if (error != null) {
        Logger.debugException(error);
      }
    }
  }
}
