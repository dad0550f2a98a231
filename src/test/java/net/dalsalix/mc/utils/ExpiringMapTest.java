package net.dalsalix.mc.utils;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpiringMapTest {

    /** Unrefreshed items expire and observers see it; a fixed item stays. */
    @Test
    public void expiresStaleItemsButKeepsFixedOnes() {
        ExpiringMap<String, Integer> map = new ExpiringMap<>(100);
        List<Map<String, Integer>> seen = new ArrayList<>();
        map.getObservable().addObserver(seen::add);
        map.put("a", 1);
        map.put("b", 2);
        map.fixItem("b");
        assertTrue(runUntil(() -> map.get("a") == null, 3000));
        assertEquals(Map.of("b", 2), map.asMap());
        assertEquals(Map.of("b", 2), seen.get(seen.size() - 1));
        runUntil(() -> false, 300);
        assertEquals(Integer.valueOf(2), map.get("b"));
    }
}
