package ai.unloc.unloc.usdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.unloc.unloc.usdk.UsdkErrorType;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.UsdkKeyState;
import ai.unloc.unloc.usdk.UsdkState;
import ai.unloc.unloc.usdk_bridge.UsdkBridgeSerializer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the Usdk jobs rest on: key parsing, state logic and the bridge's serializer. */
@RunWith(RobolectricTestRunner.class)
public class UsdkRulesTest {
    private static final UsdkKey KEY = new UsdkKey("k", "1|danalock|grp|eyJhIjoxfQ==|expired", "label");

    private static UsdkTask task(UsdkTask.Command command, UsdkTask.Status status) {
        return new UsdkTask(command + ":" + status, KEY, UsdkKey.Vendor.danalock, command, status,
                new UsdkTask.Data(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
    }

    @Test
    public void keyParserReadsThePayloadFields() {
        assertEquals(UsdkKey.Vendor.danalock, UsdkKeyParser.parseVendorEnum(KEY));
        assertEquals(UsdkKey.Vendor.unknown, UsdkKeyParser.parseVendorEnum(new UsdkKey("k", "1|Danalock||e30=|", null)));
        assertEquals("grp", UsdkKeyParser.parseKeyGroup(KEY));
        assertNull(UsdkKeyParser.parseKeyGroup(new UsdkKey("k", "1|danalock||e30=|valid", null)));
        assertTrue(UsdkKeyParser.parseHasExpired(KEY));
        assertEquals(1, UsdkKeyParser.parseVendorKeyData(KEY).get("a"));
        assertNull(UsdkKeyParser.parseVendorKeyData(new UsdkKey("k", "1|danalock||bm90IGpzb24=|", null)));
    }

    @Test
    public void primaryTaskIsTheHighestPriorityAndTheLatestOnTies() {
        UsdkTask detecting = task(UsdkTask.Command.detect, UsdkTask.Status.running);
        UsdkTask unlocked = task(UsdkTask.Command.unlock, UsdkTask.Status.success_completing);
        UsdkTask waiting = task(UsdkTask.Command.lock, UsdkTask.Status.pending);
        assertSame(unlocked, UsdkStateLogic.pickPrimaryTask(Arrays.asList(detecting, unlocked, waiting)));
        UsdkTask unlocking = task(UsdkTask.Command.unlock, UsdkTask.Status.running);
        assertSame(unlocking, UsdkStateLogic.pickPrimaryTask(Arrays.asList(detecting, unlocking)));
        UsdkKeyState state = UsdkStateLogic.keyStateFromTasks(Arrays.asList(detecting, unlocked));
        assertEquals(UsdkKeyState.Status.unlocked_successfully, state.status);
        assertEquals("detect:running,unlock:success_completing", state.debugTasks);
    }

    @Test
    public void smallStrengthChangesAreIgnoredOnlyForCompletedTasks() {
        UsdkTask a = task(UsdkTask.Command.detect, UsdkTask.Status.running);
        a.setDetectedStrength(0.4, null);
        UsdkKeyState s1 = UsdkStateLogic.keyStateFromTasks(Arrays.asList(a));
        a.setDetectedStrength(0.6, null);
        UsdkKeyState s2 = UsdkStateLogic.keyStateFromTasks(Arrays.asList(a));
        assertTrue(UsdkStateLogic.hasKeyStateChanged(s1, s2, false));
        assertFalse(UsdkStateLogic.hasKeyStateChanged(s1, s2, true));
        a.setDetectedStrength(0.7, null);
        UsdkKeyState s3 = UsdkStateLogic.keyStateFromTasks(Arrays.asList(a));
        assertTrue(UsdkStateLogic.hasKeyStateChanged(s1, s3, true));
        assertTrue(UsdkStateLogic.hasStateChanged(new UsdkState(Arrays.asList(s1)), new UsdkState(Arrays.asList()), true));
    }

    @Test
    public void finishedTasksAreRemovedOnlyBehindAnEqualOrHigherLaterTask() {
        UsdkTaskSet set = new UsdkTaskSet();
        UsdkTask failed = task(UsdkTask.Command.unlock, UsdkTask.Status.error_completed);
        UsdkTask running = task(UsdkTask.Command.detect, UsdkTask.Status.running);
        set.addTasks(Arrays.asList(failed, running));
        assertTrue(UsdkStateLogic.shouldRemoveTask(failed, set));
        assertFalse(UsdkStateLogic.shouldRemoveTask(running, set));
        UsdkTaskSet alone = new UsdkTaskSet();
        alone.addTasks(Arrays.asList(failed));
        assertFalse(UsdkStateLogic.shouldRemoveTask(failed, alone));
    }

    @Test
    public void serializerRoundTripsTasksAndStates() {
        UsdkTask t = task(UsdkTask.Command.unlock, UsdkTask.Status.error_completing);
        t.setErrorCompleting(7, UsdkErrorType.operationFailed, "msg", 3);
        t.setMetaBattery(0.5);
        UsdkTask back = UsdkBridgeSerializer.usdkTaskFromMap(UsdkBridgeSerializer.mapFromUsdkTask(t));
        assertEquals(t.uuid, back.uuid);
        assertEquals(UsdkTask.Command.unlock, back.command);
        assertEquals(UsdkTask.Status.error_completing, back.status);
        assertEquals(UsdkErrorType.operationFailed, back.data.errorType);
        assertEquals(Integer.valueOf(3), back.data.recentDevicesDetected);
        assertEquals(0.5, back.data.metaBattery, 0);
        assertEquals(KEY.payload, back.key.payload);

        UsdkState state = new UsdkState(Arrays.asList(UsdkStateLogic.keyStateFromTasks(Arrays.asList(t))));
        Map<String, Object> map = UsdkBridgeSerializer.mapFromUsdkState(state);
        List<UsdkKeyState> states = UsdkBridgeSerializer.usdkStateFromMap(map).keyStates;
        assertEquals(UsdkKeyState.Status.unlocking_error, states.get(0).status);
        assertEquals(Integer.valueOf(7), states.get(0).errorCode);
        assertFalse(UsdkStateLogic.hasStateChanged(state, UsdkBridgeSerializer.usdkStateFromMap(map), false));
    }
}
