/*
 * Turns a product SKU into a parsed MemoryMap by choosing one of five JSON strings that are built
 * once when the class loads. The static block first calls initCipher, then builds each lookup
 * string with decode from a slice of the shared char table. memoryMapFor resolves the SKU to a
 * ProductType, picks the matching string and parses it with Gson. decode shares SessionState.index
 * and SessionState.lock with other code, so it runs only while holding that lock.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.evvelix.mlbluetoothsdk.enums.ProductType;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;
import com.evvelix.mlbluetoothsdk.security.SessionState;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TemporaryMemoryMap {
    /**
     * Char table that decode reads by offset; initCipher fills it, and it must be set before any
     * decode call.
     */
    private static char[] cipherChars;
    /**
     * Both counters are only ever assigned values reduced modulo 128.
     */
    private static int counter = 1;
    private static long cipherKey;
    /**
     * Each lookup field holds JSON text for memoryMapFor and is assigned only in the static block.
     */
    private static String lookupIndoor;
    private static String lookupWallMount;
    private static String lookupRelay;
    private static String lookupPortable;
    private static String lookupHighSecurity;
    private static int nextCounterState;

    static {
        // Must run first, because every decode call below reads cipherChars and cipherKey.
        initCipher();
        int indoorStart = ViewConfiguration.getScrollDefaultDelay() >> 16;
        int indoorLength = 698 - ExpandableListView.getPackedPositionChild(0L);
        float complexToFloat = TypedValue.complexToFloat(0);
        // Interning makes equal strings share one pooled instance.
        lookupIndoor = decode(indoorStart, indoorLength,
                (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1)).intern();
        float scrollFriction = ViewConfiguration.getScrollFriction();
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        lookupWallMount = decode(700 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 1408,
                (char) (44931 - (ViewConfiguration.getKeyRepeatTimeout() >> 16))).intern();
        int relayStart = TextUtils.lastIndexOf("", '0', 0, 0) + 2109;
        int relayLength = (ViewConfiguration.getWindowTouchSlop() >> 8) + 450;
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        lookupRelay = decode(relayStart, relayLength,
                (char) ((globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 53870)).intern();
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        lookupPortable = decode(2559 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                1435 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1),
                (char) Color.argb(0, 0, 0, 0)).intern();
        lookupHighSecurity = decode((ViewConfiguration.getEdgeSlop() >> 16) + 3993,
                TextUtils.indexOf("", '0', 0, 0) + 1366,
                (char) (android.os.Process.myPid() >> 22)).intern();
        int next = counter + 17;
        nextCounterState = next % 128;
    }

    // Decodes n chars of the cipher table starting at start, using the shared key and the given char key.
    private static String decode(final int start, final int n, final char key) {
        // SessionState.index is static and shared, so the lock keeps concurrent decode calls from
        // overwriting each other's loop position.
        synchronized (SessionState.lock) {
            final char[] array = new char[n];
            SessionState.index = 0;
            while (SessionState.index < n) {
                // Output char i is table[start + i] XOR (i * cipherKey) XOR key, cut to 16 bits;
                // at i = 0 the middle term is zero, so the first char is just table[start] ^ key.
                array[SessionState.index] = (char) (int) (TemporaryMemoryMap.cipherChars[SessionState.index + start] ^ SessionState.index * TemporaryMemoryMap.cipherKey ^ key);
                ++SessionState.index;
            }
            return new String(array);
        }
    }

    public static MemoryMap memoryMapFor(int sku) {
        // An unknown SKU gives a null type, which is answered with a null map.
        ProductType productType = ProductHelper.productTypeFromSku(sku);

        boolean isNull = (productType == null);
        if (isNull) {
            int next = nextCounterState + 85;
            counter = next % 128;
            if (next % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return null;
        }
            String mapJson = null;
            // Outdoor padlocks reuse the indoor padlock map, so both SKU families get the same
            // layout.
            switch (productType) {
                case highSecurityPadlock:
                    mapJson = lookupHighSecurity;
                    break;

                case wallMountLockBox:
                    mapJson = lookupWallMount;
                    break;

                case portableLockBox:
                    mapJson = lookupPortable;
                    int next = nextCounterState + 31;
                    counter = next % 128;
                    break;

                case relay:
                    mapJson = lookupRelay;
                    break;

                case indoorPadlock:
                    mapJson = lookupIndoor;
                    break;

                case outdoorPadlock:
                    mapJson = lookupIndoor;
                    break;
            }

            // Any enum constant not matched in the switch leaves mapJson null, and the caller gets
            // null rather than a parse error.
            if (mapJson == null) {
                return null;
            }

            // Each call builds a new Gson and parses afresh, so callers get a new MemoryMap on
            // every call.
            return new Gson().fromJson(mapJson, MemoryMap.class);

    }

    /**
     * Package-visible, so a later call can run it again and reassign both cipher fields to the
     * values set here.
     */
    static void initCipher() {
        cipherKey = -2534339839907648497L;
        char[] chars = new char[5358];
        ByteBuffer.wrap(""
                .getBytes(StandardCharsets.ISO_8859_1)).asCharBuffer().get(chars, 0, 5358);
        cipherChars = chars;
    }
}
