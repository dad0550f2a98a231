package ai.unloc.unloc;

import static org.junit.Assert.assertTrue;

import ai.unloc.unloc.testing.AndroidKeyStoreStandIn;
import ai.unloc.unloc.testing.DartSide;
import ai.unloc.unloc.testing.LockDevice;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as Android starts it: MainActivity builds the bridges, and Dart unlocks a virtual key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startedActivityUnlocksAVirtualKeyForDart() {
        Application app = RuntimeEnvironment.getApplication();
        LockDevice.enableBluetooth(app);
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity.getFlutterEngine().getDartExecutor());
        List<Object> events = dart.listen("mainUsdk-usdkbridge-event");
        dart.call("mainUsdk-usdkbridge-method", "unlockKey",
                "{\"key\":{\"id\":\"v\",\"payload\":\"1|virtual||e30=|valid\",\"debugLabel\":\"v\"}}");
        assertTrue(DartSide.runUntil(() -> String.valueOf(events).contains("unlocked_completed"), 10000));
    }
}
