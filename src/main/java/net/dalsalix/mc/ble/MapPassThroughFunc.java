/*
 * Continuation that returns a fixed map: it passes the stored map and its input, cast to Void, to
 * an outside static method, then returns that same map.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.utils.Func1;

import java.util.Map;

public final class MapPassThroughFunc implements Func1 {
    public final Map sourceMap;

    public MapPassThroughFunc(Map sourceMap) {
        this.sourceMap = sourceMap;
    }
    @Override
    public final Object invoke(Object o) {
        Map map = sourceMap;
        GenericAsyncBluetoothDeviceOSImpl$1.access$13100(map, (Void) o);
        return map;
    }
}
