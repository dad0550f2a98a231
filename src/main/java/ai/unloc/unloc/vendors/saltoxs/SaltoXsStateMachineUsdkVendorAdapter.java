/*
 * Connects Salto XS to the SDK's state-machine vendor adapter and supports unlock only; lock,
 * detect, device-id parsing, battery and preoperate keys are turned off or return null. For each
 * key, createStateMachine builds a new DeviceSession shared by the detect and operate states, and
 * links a chain of four states that ends in the supplied done state. The detect state starts the
 * opening through the session and the operate state waits for its result, so the two must stay
 * next to each other in the chain.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.StateMachine;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.StateMachineUsdkVendorAdapter;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitOperateState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitVendorKeyDataState;
import ai.unloc.unloc.statemachine.special.StateMachineDoneState;
import ai.unloc.unloc.usdk.UsdkKey;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SaltoXsStateMachineUsdkVendorAdapter extends StateMachineUsdkVendorAdapter {

    private static final String TAG = "SaltoXsUsdk";
    
    private final Context androidContext;
    private final Looper looper;

    /**
     * Passed to the StateMachine as its verbose flag; dataVerbose starts with the same value.
     */
    private Boolean debugVerbose = true;
    private Boolean dataVerbose = debugVerbose;

    public SaltoXsStateMachineUsdkVendorAdapter(Looper looper, Ble ble, Context androidContext) {
        super("SaltoXs", looper, ble);
        this.looper = looper;
        this.androidContext = androidContext;
    }


    @Override
    protected String getPreoperateKey(UsdkKey key) {
        return null;
    }

    /**
     * StateMachine creation factory
     */
    @Override
    protected StateMachine createStateMachine(UsdkKey key, Runnable successAction, StateMachineDoneState doneState) {
        
        // One session per machine, so the SDK callbacks of one open attempt reach only this
        // machine.
        DeviceSession session = new DeviceSession(androidContext);

        StateMachineState smAwaitVendorKeyData = new StateMachineAwaitVendorKeyDataState();
        StateMachineState smAwaitOperate = new StateMachineAwaitOperateState();
        StateMachineState smDetectState = new DetectSaltoXsState("detectSaltoXsState", session);
        StateMachineState smOperateState = new OperateSaltoXsState("operateSaltoXsState", successAction, session);

        // Chain: await key data, await operate, detect, operate; any fail or cancel goes to
        // doneState.
        smAwaitVendorKeyData.connectSucceedState(smAwaitOperate);
        smAwaitVendorKeyData.connectFailState(doneState);
        smAwaitVendorKeyData.connectCancelState(doneState);

        smAwaitOperate.connectSucceedState(smDetectState);
        smAwaitOperate.connectFailState(doneState);
        smAwaitOperate.connectCancelState(doneState);

        smDetectState.connectSucceedState(smOperateState);
        smDetectState.connectFailState(doneState);
        smDetectState.connectCancelState(doneState);

        // Success also ends in doneState, the one end of every path.
        smOperateState.connectSucceedState(doneState);
        smOperateState.connectFailState(doneState);
        smOperateState.connectCancelState(doneState);

        // doneState's progress is 6, one step past operate's 5.
        smOperateState.setProgress(5);
        doneState.setProgress(6);

        // The initial state and doneState are passed to the constructor on their own, so this list
        // holds only the three states between them.
        List<StateMachineState> states = Arrays.asList(smAwaitOperate, smDetectState, smOperateState);
        return new StateMachine("saltoXs", key.id, debugVerbose, looper, smAwaitVendorKeyData, states, doneState);
    }

    @Override
    protected boolean supportsLock() {
        return false;
    }

    @Override
    protected boolean supportsUnlock() {
        return true;
    }

    @Override
    protected boolean supportsDetect() {
        return false;
    }

    @Override
    protected String parseVendorDeviceId(String deviceName, Map<Integer, byte[]> dataMap) {
        return null;
    }

    /**
     * Left empty, in line with supportsDetect returning false.
     */
    @Override
    protected void startDetector() {
    }

    @Override
    protected void stopDetector() {
    }

    @Override
    protected boolean shouldReportDeviceId() {
        return false;
    }

    /**
     * Battery level is never read from advertisement data for this vendor.
     */
    @Override
    protected Double extractBattery(UsdkKey key, Map<Integer, byte[]> dataMap) {
        return null;
    }
}
