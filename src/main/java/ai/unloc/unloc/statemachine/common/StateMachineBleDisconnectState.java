package ai.unloc.unloc.statemachine.common;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.events.StateMachineBleDataEvent;
import ai.unloc.unloc.statemachine.events.StateMachineBleDisconnectEvent;

/**
 * Asks Ble to drop the link. The state ends on a disconnect event or on the 20 s timeout,
 * whichever comes first, and both count as success.
 */
@SuppressWarnings("SpellCheckingInspection")
public class StateMachineBleDisconnectState extends StateMachineState {

    private static final String TAG = "BleDisconnectState";

    private static final int bleDisconnectFailedErrorCode = 1041;

    private final Ble ble;

    public StateMachineBleDisconnectState(String uniqueId, Ble ble) {
        super(TAG, uniqueId);

        this.ble = ble;
    }

    // StateMachineState

    @Override
    public void onStart() {
        logDebug("onStart");

        // just tell the device to disconnect, we will succeed on the disconnect, if we won't get a diconnect by timeout we get out anyway

        String bleDeviceId = getStateMachine().getBleDetectedDeviceId();
        requireCondition(bleDeviceId != null, "No bleDeviceId!");

        // do the disconnect with the ble source
        ble.disconnect(bleDeviceId);

        // schedule timeout
        scheduleTimeout(20 * 1000);
    }

    @Override
    public void onTimeout() {
        logError("onTimeout");

        // we will get out of here in any case, so let's consider it as a success
        succeed();
    }

    /**
     * Cancel passes straight through, since the disconnect request has already been sent in
     * onStart.
     */
    @Override
    public void onCancel() {
        logDebug("onCancel");

        // well, this is a disconnect cancel thingy, so we should fail here tbh without any further cancel options
        // updated: we can let this easily go through, sending the disconnect command was enough, it might work or not anyway
        cancel();
    }

    /**
     * A disconnect event with success false is the only way this state fails. Data still arriving
     * before the link drops is ignored instead of being reported as unexpected.
     */
    @Override
    public void onEvent(StateMachineEvent event) {

        if (event instanceof StateMachineBleDisconnectEvent) {

            // we DID disconnect :)
            StateMachineBleDisconnectEvent disconnectEvent = (StateMachineBleDisconnectEvent) event;
            // Success and timeout both lead to succeed(), so callers cannot tell whether the link
            // actually dropped.
            if (disconnectEvent.success) {
                succeed();
            } else {
                failOperation(bleDisconnectFailedErrorCode, "BleDisconnectFailed");
            }
        } else if (event instanceof StateMachineBleDataEvent) {

            // drop any remaining data events on the floor
        } else {
            unexpectedEvent(event);
        }
    }
}
