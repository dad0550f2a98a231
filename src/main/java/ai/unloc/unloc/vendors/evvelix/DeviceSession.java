/*
 * Holds at most one MLProduct with its relock time and a connect-pending flag, and acts as that
 * product's delegate so SDK callbacks become state-machine events. The states in this package call
 * setStateMachine, then connect, and later getBatteryLevel followed by operateLock. Events that
 * end an operation (Bluetooth failure, disconnect, failed connect, failed unlock) are pushed once
 * and then detach the state machine, so later callbacks are dropped. The connect and
 * unlock-success events keep it attached, so the disconnect that ends the operation still arrives.
 * clear resets the product and the flag but leaves the state machine attached.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachine;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLProductDelegate;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.lockstate.LockState;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;

/**
 *
 * Owner of a Master lock device while it is connecting or being operated.
 * It creates an associated MLProduct and forwards the product's callbacks
 * as events to the state machine.
 *
 */
class DeviceSession implements IMLProductDelegate {
    private static final String TAG = "EvvelixDeviceSession";

    /**
     * Null when idle; set by connect and reset by clear. Callbacks naming another device id are
     * ignored against it.
     */
    private MLProduct productToOperate = null;
    /**
     * True from connect until the first didConnect, didDisconnect, didFailToConnect or clear, so
     * at most one connect event is forwarded per connect call.
     */
    private boolean productToOperateShouldConnect = false;
    private int productToOperateRelockTime;
    /**
     * Target of pushed events; while null, every callback is swallowed.
     */
    private StateMachine deviceStateMachine;

    DeviceSession() {
    }

    /**
     * One-shot: it pushes once and then detaches, so a second failure or a later disconnect pushes
     * nothing.
     */
    private void bluetoothFailed() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new BluetoothFailedEvvelixEvent());
            deviceStateMachine = null;
        }
    }

    private void didCompleteOperation() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidCompleteOperationEvvelixEvent());
            deviceStateMachine = null;
        }
    }

    /**
     * Unlike the terminal helpers, this keeps the state machine attached because the next state
     * still needs the unlock and disconnect events.
     */
    private void didConnectDevice() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidConnectDeviceEvvelixEvent());
        }
    }

    private void didFailToConnect() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidFailToConnectEvvelixEvent());
            deviceStateMachine = null;
        }
    }

    private void didFailToOperate() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidFailToOperateEvvelixEvent());
            deviceStateMachine = null;
        }
    }

    /**
     * Reports for other devices, or arriving when no product is held, are ignored; a match drops
     * the product before pushing the failure.
     */
    public void bluetoothFailedWithDisconnectCode(String deviceId, int code) {
        if (productToOperate == null || !productToOperate.deviceId.equals(deviceId)) {
            return;
        }

        clear();
        bluetoothFailed();
    }

    public void clear() {
        productToOperate = null;
        productToOperateShouldConnect = false;
    }

    /**
     * Only prepares the product and sets the pending-connect flag; no SDK connect call happens
     * here. Both strings go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException before any field changes. For example, relockTime "5" becomes 5
     * seconds.
     */
    public void connect(String deviceId, String accessProfileString, String firmware, String relockTime) {

        MLProduct product = new MLProduct(deviceId, accessProfileString, Integer.parseInt(firmware));
        product.setAccessProfile(accessProfileString);
        product.delegate = this;

        int relockTimeSeconds = Integer.parseInt(relockTime);

        productToOperate = product;
        productToOperateRelockTime = relockTimeSeconds;
        productToOperateShouldConnect = true;
    }

    @Override
    public void didChangeState(MLProduct mlProduct, MLBroadcastState mlBroadcastState) {
        String log = "IMLProductDelegate: didChangeState: " + mlProduct.deviceId
                + " / state: " + mlBroadcastState;
    }

    @Override
    public void didConnect(MLProduct mlProduct) {
        String log = "IMLProductDelegate: didConnect: " + mlProduct.deviceId;
        // This guard keeps later didConnect callbacks silent until connect is called again.
        if (productToOperateShouldConnect) {
            productToOperateShouldConnect = false;
            didConnectDevice();
        }
    }

    @Override
    public void didDisconnect(MLProduct mlProduct) {
        String log = "IMLProductDelegate: didDisconnect: " + mlProduct.deviceId;
        // Cleared first so a disconnect before didConnect cannot later produce a connect event.
        productToOperateShouldConnect = false;
        // Only a held product turns the disconnect into a completion event; without one, nothing
        // is pushed.
        if (productToOperate != null) {
            log = "MLProduct: productDidDisconnect:" + productToOperate.deviceId;
            log = "MLProduct: .isConnected = " + (productToOperate.isConnected ? "yes" : "no");
            log = "MLProduct: .inFirmwareUpdate = " + (productToOperate.inFirmwareUpdate ? "yes" : "no");
            log = "MLProduct: .autoDisconnect = " + (productToOperate.autoDisconnect ? "yes" : "no");

            Boolean hasManager = productToOperate.hasManager();
            log = "MLProduct: .hasManager = " + (!hasManager ? "no" : "yes");
            boolean isConnected = productToOperate.isConnected;
            clear();
            didCompleteOperation();
        }
    }

    @Override
    public void didFailToConnect(MLProduct mlProduct, Exception e) {
        String log = "IMLProductDelegate: didFailToConnect: " + mlProduct.deviceId + " " + e.toString();
        e.printStackTrace();
        // Clearing before pushing makes shouldConnect answer false for this device from now on.
        clear();
        didFailToConnect();
    }

    /**
     * Not terminal: the state machine stays attached so the disconnect after the unlock still
     * reaches it as a completion.
     */
    public void didSucceedOperation() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidSucceedOperationEvvelixEvent());
        }
    }

    @Override
    public void didReadAuditEntries(MLProduct mlProduct, MLAuditTrailEntry[] mlAuditTrailEntries) {
    }

    @Override
    public void didUploadAuditEntries(MLProduct mlProduct, MLAuditTrailEntry[] mlAuditTrailEntries) {
        String log = "IMLProductDelegate: didUploadAuditEntries: " + mlProduct.deviceId;
        int i, count = mlAuditTrailEntries.length;
        for (i = 0; i < count; i++) {
            log = "IMLProductDelegate: MLAuditTrailEntry: " + mlAuditTrailEntries[i].toString();
        }
    }

    @Override
    public void firmwareUpdateStatusUpdate(MLProduct mlProduct, MLFirmwareUpdateStatus mlFirmwareUpdateStatus) {
        String log = "IMLProductDelegate: firmwareUpdateStatusUpdate: " + mlProduct.deviceId;

    }

    public void getBatteryLevel() {
        // Does nothing without a product. The reading is sent only if the state machine is still
        // attached when the callback arrives and no error was reported.
        if (productToOperate != null) {
            productToOperate.readBatteryLevel(new MLCommandCallback<MLBatteryLevelModel>() {
                @Override
                public void result(MLBatteryLevelModel mlBatteryLevelModel, Exception e) {
                    if (deviceStateMachine != null && e == null && mlBatteryLevelModel != null) {
                        // batteryLevel is divided by 100 and sent as the battery meta value, e.g.
                        // 312 becomes 3.12.
                        double batteryVoltage = ((double)mlBatteryLevelModel.batteryLevel)/100.0;
                        deviceStateMachine.sendMetaBattery(batteryVoltage);
                    }
                }
            });
        }
    }

    public MLProduct getProduct() {
        return productToOperate;
    }

    @Override
    public void onLockStateChange(MLProduct mlProduct, LockState lockState) {
        String log = "IMLProductDelegate: onLockStateChange: " + lockState.toString();
    }

    /**
     * Needs connect() first: productToOperate must be non-null. The relock time is 5 seconds when
     * set from ConnectEvvelixState. If both error and result are set, the failure detaches the
     * state machine, so the success that follows is dropped.
     */
    public void operateLock() {

        // Captured locally so the callback refers to the product it was started on even if clear
        // later nulls the field; a null field here throws NullPointerException.
        MLProduct product = productToOperate;
        product.unlockPrimaryLock(productToOperateRelockTime, (result, error) -> {
            String log = "MLProduct: unlockPrimaryLock:" + product.deviceId;

            if (error != null) {
                error.printStackTrace();
                log = "MLProduct: unlockPrimaryLock: error: " + error.toString();
                didFailToOperate();
            }

            if (result != null) {
                log = "MLProduct: unlockPrimaryLock: result: " + result;
                didSucceedOperation();
            }
        });
    }

    /**
     * Callbacks reach a state machine only after this is set, and terminal events null it again,
     * so each new operation must set it anew.
     */
    public void setStateMachine(StateMachine stateMachine) {
        deviceStateMachine = stateMachine;
    }

    /**
     * True only while a connect is pending and the held product has this device id.
     */
    public boolean shouldConnect(String deviceId) {
        return productToOperateShouldConnect && productToOperate != null &&
                productToOperate.deviceId.equals(deviceId);
    }

    @Override
    public void shouldUpdateProductData(MLProduct mlProduct) {
        String log = "IMLProductDelegate: shouldUpdateProductData: " + mlProduct.deviceId;
    }
}
