/*
 * Handles widget update broadcasts by reading the ids of all placed widgets of this provider and
 * handing them to UnlocWidgetService, binding to it first and unbinding right after delivery.
 */
package ai.unloc.unloc.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UnlocWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "UnlocWidgetProvider";

    private int[] allWidgetIds;
    private Context appContext;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Get all ids
        ComponentName thisWidget = new ComponentName(context, UnlocWidgetProvider.class);
        // Takes every id of the provider rather than only appWidgetIds, so the service stores the
        // full set.
        allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (unlocWidgetService == null) {
            // Kept so the callback can unbind from the same context the bind used.
            appContext = context.getApplicationContext();
            Intent intent = new Intent(context.getApplicationContext(), UnlocWidgetService.class);
            context.getApplicationContext().bindService(intent, unlocWidgetServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            sendDataToService();
        }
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
            // Must run before the field is cleared, since sendDataToService reads it.
            sendDataToService();
            unlocWidgetService = null;
            appContext.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            unlocWidgetService = null;
        }
    };

    /**
     * Requires unlocWidgetService to be set; both callers check or set it first.
     */
    private void sendDataToService() {
        // Update
        unlocWidgetService.updateWidgetIds(allWidgetIds);
    }
}
