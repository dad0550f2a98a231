package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.commands.memory.FirmwareUpdateCommand;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareCommand;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;
import com.evvelix.mlbluetoothsdk.utility.Logger;

/**
 * Drives one firmware update as a chain: each command's success callback sends the next one, so
 * commands go out one at a time.
 */
public class FirmwareManager {

  String tag = "FirmwareManager";
  MLProduct product;
  MLFirmwareUpdateStatus updateStatus = new MLFirmwareUpdateStatus();
  /**
   * Set from the downloaded data; the progress figure and the last-command check both depend on
   * it.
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
      // No status is reported when the license check fails; the delegate hears nothing.
      return;
    }

    //check that there isn't already a firmware command in process
    Boolean fwCommandPending = false;
    ProductManager pm = product.getManager();
    if (!pm.commandQueue.isEmpty()) {
      for (BaseCommand command : pm.commandQueue) {
        if (command instanceof FirmwareUpdateCommand) {
          fwCommandPending = true;
          break;
        }
      }
    }
    // A FirmwareUpdateCommand already in the queue means an update is running; this call returns
    // without telling the delegate.
    if (fwCommandPending) {
      //firmware already in process, bail out
      return;
    }

    // This replaces the product given to the constructor, and the callbacks act on this product
    // through manager.product.
    this.product = product;

    updateStatus.state = MLFirmwareUpdateState.Downloading;
    product.delegate.firmwareUpdateStatusUpdate(product, updateStatus);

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
        // Only the last entry is checked. Each callback indexes the next command by sequence plus
        // one, so entries must also be ordered from 0.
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
            FirmwareCommand firstCommand = updateData.commands[0];
            this.product.updateFirmwareCommand(firstCommand.command, new FirmwareManager$2(this, firstCommand, updateData));
          } catch (Exception ex) {
            Logger.debugException(ex);
            updateStatus.state = MLFirmwareUpdateState.Error;
            updateStatus.error = ex;
            product.delegate.firmwareUpdateStatusUpdate(product, updateStatus);

            // Queued firmware commands are cleared only when this first send fails; failures later
            // in the chain do not clear them.
            product.getManager().clearFirmwareUpdateCommands();
          }
        });
      }
    });
  }
}
