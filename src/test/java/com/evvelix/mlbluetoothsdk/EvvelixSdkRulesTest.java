package com.evvelix.mlbluetoothsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementData;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementRecord;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementType;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidLicenseException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.lockstate.LockState;
import com.evvelix.mlbluetoothsdk.lockstate.MechanismOptions;
import com.evvelix.mlbluetoothsdk.lockstate.MechanismState;
import com.evvelix.mlbluetoothsdk.lockstate.Visibility;
import com.evvelix.mlbluetoothsdk.utility.ArrowCodeUtility;
import com.evvelix.mlbluetoothsdk.utility.NumpadCodeUtility;
import com.evvelix.mlbluetoothsdk.validation.MemoryValidation;

/** The SDK's rules that run without a licence: the licence check, advertisement parsing, code rules, lock states. */
@RunWith(RobolectricTestRunner.class)
public class EvvelixSdkRulesTest {

    static void assertRefused(String licence, Context context) {
        try {
            MLBluetoothSDK.getInstance(licence, context);
            fail("licence accepted: " + licence);
        } catch (MLInvalidLicenseException expected) {
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void licenceCheckRefusesWhatItIsGivenAndLeavesNoInstance() {
        Context context = RuntimeEnvironment.getApplication();
        assertRefused("", context);
        assertRefused("EVVELIX_SDK_LICENSE_PLACEHOLDER", context);
        assertRefused("e30=|e30=|e30=", context);
        assertNull(MLBluetoothSDK.getInstance());
        assertFalse(LicenseManager.getInstance().isValid);
    }

    @Test
    public void advertisementSplitsIntoTheRecordsTheDeviceIsParsedFrom() {
        byte[] manufacturer = new byte[16];
        for (int i = 0; i < 16; i++) manufacturer[i] = (byte) (i + 1);
        byte[] raw = new byte[3 + 18 + 5];
        raw[0] = 2; raw[1] = 0x01; raw[2] = 0x06;                       // flags
        raw[3] = 17; raw[4] = (byte) 0xff;                               // manufacturer data
        System.arraycopy(manufacturer, 0, raw, 5, 16);
        raw[21] = 9; raw[22] = 0x07;                                     // truncated: ends the scan
        Map<AdvertisementType, AdvertisementRecord> records = new AdvertisementData(raw).getRecords();
        assertArrayEquals(manufacturer, records.get(AdvertisementType.MANUFACTURER_SPECIFIC_DATA).getData());
        assertArrayEquals(new byte[]{0x06}, records.get(AdvertisementType.FLAGS).getData());
        assertNull(records.get(AdvertisementType.UUID128));
    }

    static boolean valid(String thresholds, Object value) {
        return new MemoryValidation<>(thresholds, value).runChecks();
    }

    @Test
    public void codeRulesFromTheMemoryMapThresholds() {
        String arrows = "AMINLEN(4)|AMAXLEN(6)|ARROWCODEVALID";
        assertTrue(valid(arrows, new String[]{"U", "R", "D", "L"}));
        assertFalse(valid(arrows, new String[]{"U", "R", "D"}));
        assertFalse(valid(arrows, new String[]{"U", "R", "D", "L", "U", "R", "D"}));
        assertFalse(valid(arrows, new String[]{"R", "U", "D", "L"}));
        assertFalse(valid(arrows, new String[]{"U", "R", "X", "L"}));
        assertTrue(valid("MIN(1)|MAX(9)", 9));
        assertFalse(valid("MIN(1)|MAX(9)", 10));
        assertFalse(valid("MIN(1)|MAX(9)", 0));
        assertFalse(valid("NumberCodeValid", new String[]{"0", "1"}));
        assertTrue(valid("NumberCodeValid", new String[]{"1", "0"}));

        String[] arrowCode = {"U", "R", "D"};
        assertEquals(146, ArrowCodeUtility.buildArrowCode(arrowCode));
        assertArrayEquals(arrowCode, ArrowCodeUtility.convertArrowCode(146));
        assertEquals(0x3213L, NumpadCodeUtility.buildNumpadCode(new String[]{"1", "2", "3"}));
        assertArrayEquals(new String[]{"1", "2", "3"}, NumpadCodeUtility.convertNumpadCode(0x3213L));
    }

    @Test
    public void lockStateFollowsPendingUnlockOnlyWhileTheLockIsVisible() throws Exception {
        List<LockState> seen = new ArrayList<>();
        MLProduct product = new MLProduct("AB12CD", null);
        product.lockState = new com.evvelix.mlbluetoothsdk.lockstate.LockStateManager(seen::add);

        product.lockState.transitionPendingUnlocked(MechanismOptions.Primary);
        assertEquals(MechanismState.Unknown.INSTANCE, product.state().getPrimary());

        Visibility.resetVisibility(product);
        for (int i = 0; i < 200 && !product.state().isVisible(); i++) Thread.sleep(10);
        assertEquals(MechanismState.PendingUnlock.INSTANCE, product.state().getPrimary());

        product.lockState.transitionCancelPendingUnlock(MechanismOptions.Primary);
        assertEquals(MechanismState.Unknown.INSTANCE, product.state().getPrimary());
        product.lockState.transitionUnlocked(MechanismOptions.Primary, 5);
        assertEquals(MechanismState.Unknown.INSTANCE, product.state().getPrimary());

        product.lockState.transitionPendingUnlocked(MechanismOptions.Secondary);
        product.lockState.transitionUnlocked(MechanismOptions.Secondary, 5);
        // The relock countdown publishes the unlocked state from the timer thread.
        for (int i = 0; i < 200 && product.state().getSecondary() == MechanismState.PendingUnlock.INSTANCE; i++) Thread.sleep(10);
        assertEquals(new MechanismState.Unlocked(5), product.state().getSecondary());
        assertEquals(new MechanismState.Unlocked(5), seen.get(seen.size() - 1).getSecondary());
    }
}
