/*
 * Links a Flutter method channel to UnlocWidgetService. The constructor registers this object as
 * handler on "ai.unloc.widget" and binds to the service. A "favorites" call checks its arguments,
 * keeps favorites and localization in widgetData and pushes them to the service when bound; if the
 * bind hasn't finished yet, onServiceConnected delivers the latest widgetData instead. "allLocks"
 * only acknowledges.
 */
package ai.unloc.unloc.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetFlutterBridge implements MethodChannel.MethodCallHandler {
    private static final String TAG = "WidgetFlutterBridge";

    /**
     * Channel and method names must match the strings used on the Dart side.
     */
    private static final String WIDGET_METHOD_CHANNEL = "ai.unloc.widget";
    private static final String WIDGET_METHODNAME_FAVORITES = "favorites";
    private static final String WIDGET_METHODNAME_ALL_LOCKS = "allLocks";

    private Activity activity;

    public WidgetFlutterBridge(BinaryMessenger dartExecutor, Activity activity) {
        final MethodChannel channel = new MethodChannel(dartExecutor, WIDGET_METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
        this.activity = activity;

        Intent intent = new Intent(this.activity, UnlocWidgetService.class);
        this.activity.getApplicationContext().bindService(intent, unlocWidgetServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method)
        {
            case WIDGET_METHODNAME_FAVORITES:
                handleFavorites(call, result);
                break;
            case WIDGET_METHODNAME_ALL_LOCKS:
                handleAllLocks(call, result);
                break;
            default:
                // Unknown methods get notImplemented, which the Dart side receives as a
                // MissingPluginException.
                result.notImplemented();
        }
    }

    /*
    Private area
     */

    private HashMap<String, Object> widgetData;

    private void handleFavorites(MethodCall call, MethodChannel.Result result) {
        Object favorites = call.argument("favorites");
        Object localization = call.argument("localization");

        // Only the containers are checked; entries are cast to Map in the loop below, so a list
        // holding non-maps throws there.
        if (favorites == null || !(favorites instanceof List) || localization == null || !(localization instanceof Map) ) {
            result.error("INVALID_ARGUMENTS", "favorites must be a list and localization a map", null);
            return;
        }

        String message = "handleFavorites: " + favorites + "\n" + localization;

        for (Object favoriteObj : (List) favorites) {
            Map<String, Object> favorite = (Map<String, Object>) favoriteObj;
            String lockIdLine = "    lockId: " + favorite.get("lockId");
            String lockNameLine = "    lockName: " + favorite.get("lockName");
            String lockImageUrlLine = "    lockImageUrl: " + favorite.get("lockImageUrl");
        }

        // Each call builds a fresh map, replacing earlier data whole; the service also saves it.
        this.widgetData = new HashMap<>();
        this.widgetData.put("favorites", favorites);
        this.widgetData.put("localization", localization);

        // send data to service
        if (unlocWidgetService != null) {
            unlocWidgetService.updateWidgets(this.widgetData);
        }
        // Success is reported whether or not the service was connected; unsent data waits in
        // widgetData.
        result.success(null);
    }

    private void handleAllLocks(MethodCall call, MethodChannel.Result result) {
        // Accepts the call and does nothing else.
        result.success(null);
    }

    /*
    Private area
     */

    private UnlocWidgetService unlocWidgetService;
    public ServiceConnection unlocWidgetServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to UnlocWidgetService, cast the IBinder and get the UnlocWidgetService instance.
            unlocWidgetService = ((UnlocWidgetService.UnlocWidgetServiceBinder)service).getService();
            // Delivers data from a favorites call that arrived before the bind completed, or
            // resends the last data after a reconnect.
            if (widgetData != null) {
                unlocWidgetService.updateWidgets(widgetData);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Until a reconnect, handleFavorites only stores the data.
            unlocWidgetService = null;
        }
    };
}
