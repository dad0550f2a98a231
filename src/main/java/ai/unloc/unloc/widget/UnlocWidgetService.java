/*
 * Draws every home-screen widget from three inputs: widget ids from UnlocWidgetProvider, a
 * favorites and localization map from WidgetFlutterBridge, and theme values saved by
 * UnlocWidgetConfigActivity. Each update method stores its input in a field, rebuilds all widgets
 * and saves the input to the default SharedPreferences. buildWidgets falls back to those saved
 * copies while a field is null, so a newly created service can draw before any client sends
 * anything. Clients reach the instance through the in-process binder.
 */
package ai.unloc.unloc.widget;

import ai.unloc.unloc.R;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public class UnlocWidgetService extends Service {
    private static final String TAG = "UnlocWidgetService";
    /**
     * getService hands back this very object, so callers must run in the same process.
     */
    private final IBinder mBinder = new UnlocWidgetServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        debugPushToast("onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        debugPushToast("onCreate");
        // Redraws from saved data as soon as the service exists, before any client has sent new
        // input.
        buildWidgets();
        super.onCreate();
    }

    @Override
    public void onStart(android.content.Intent intent, int startId) {
        debugPushToast("onStart");
        buildWidgets();
        // stopSelf ends the started state; while clients are bound, the service stays alive until
        // they unbind.
        stopSelf();
        super.onStart(intent, startId);
    }

    public void updateWidgets(Map<String, Object> tempPersistedData) {
        String data = "updateWidgets:" + tempPersistedData.toString();
        debugPushToast(data);

        // The new map replaces the old one whole; widgets are redrawn before it is saved.
        this.persistedData = tempPersistedData;
        buildWidgets();

        saveData(this.persistedData);
    }

    public void updateWidgetIds(int[] tempPersistedWidgetIds) {
        String data = "updateWidgetIds:" + tempPersistedWidgetIds.toString();
        debugPushToast(data);

        this.persistedWidgetIds = tempPersistedWidgetIds;
        buildWidgets();

        saveWidgetIds(this.persistedWidgetIds);
    }

    public void updateTheme() {
        // buildWidgets reloads the theme as well, so this call mainly forces the redraw.
        loadTheme();
        buildWidgets();
    }

    public class UnlocWidgetServiceBinder extends Binder {
        UnlocWidgetService getService() {
            return UnlocWidgetService.this;
        }
    }

    /*
        Save / load
     */

    private void saveWidgetIds(int[] tempPersistedWidgetIds)
    {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Ids are joined with a trailing comma, e.g. {5, 12} becomes "5,12,"; String.split
            // drops the trailing empty piece, so loading gives back [5, 12].
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<tempPersistedWidgetIds.length;i++){
                sb.append(tempPersistedWidgetIds[i]);
                sb.append(",");
            }
            sharedPref.edit().putString("UnlocWidgetService.widgetIds", sb.toString()).commit();
        }
        catch (Exception e) {
            debugPushToast("saveWidgetIds-done-failed " + e.toString());
        }
    }

    private int[] loadWidgetIds()
    {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String string = sharedPref.getString("UnlocWidgetService.widgetIds", null);
            int[] tempPersistedWidgetIds = null;

            if (string != null) {
                // An empty saved string splits into one empty piece, parseInt throws and the catch
                // returns null, so an empty id list loads as no ids.
                String[] arr = string.split(",");
                tempPersistedWidgetIds = new int[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    tempPersistedWidgetIds[i] = Integer.parseInt(arr[i]);
                }

                debugPushToast("loadWidgetIds-done " + tempPersistedWidgetIds.toString());
            }

            return tempPersistedWidgetIds;
        }
        catch (Exception e) {
            debugPushToast("loadWidgetIds-done-failed " + e.toString() + ":" + e.getStackTrace().toString());
        }

        return null;
    }

    private void saveData(Map<String, Object> tempPersistedData)
    {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Gson writes nested lists and maps as JSON arrays and objects.
            Gson gson = new Gson();
            String json = gson.toJson(tempPersistedData);
            sharedPref.edit().putString("UnlocWidgetService.data", json).commit();
        }
        catch (Exception e) {
            debugPushToast("saveData-done-failed " + e.toString());
        }
    }

    private Map<String, Object> loadData()
    {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String json = sharedPref.getString("UnlocWidgetService.data", null);
            Map tempPersistedData = null;
            
            if (json != null) {
                Gson gson = new Gson();
                // Parsing into the raw Map class yields Gson's default types: objects become maps,
                // arrays lists, strings String and numbers Double, matching the Map, List and
                // String casts in buildWidgets.
                tempPersistedData = gson.fromJson(json, Map.class);
            }

            if (tempPersistedData != null) {
                debugPushToast("loadData-done " + tempPersistedData.toString());            
            }

            return tempPersistedData;
        }
        catch (Exception e) {
            debugPushToast("loadData-done-failed " + e.toString());
        }

        return null;
    }

    /*
    Internal data
     */

    private Map<String, Object> persistedData;
    /**
     * Both stay null until an update call sets them or buildWidgets loads them; once set, the
     * field wins over storage.
     */
    private int[] persistedWidgetIds;

    /*
    Private area UX
     */

    private Boolean theme_light = true;
    /**
     * Defaults match UnlocWidgetConfigActivity; loadTheme overwrites them on every build.
     */
    private int theme_transparency = 0;
    private Boolean theme_blackAndWhite = false;

    /**
     * Rebuilds every stored widget id from scratch: theme first, then ids and data, returning
     * without drawing when either is missing both in memory and in storage, so widgets keep what
     * the host last showed.
     */
    private void buildWidgets() {
        this.loadTheme();

        if (persistedWidgetIds == null) {
            persistedWidgetIds = loadWidgetIds();
            if (persistedWidgetIds == null) {
                debugPushToast("buildWidgets (no ids)");
                return;
            }
        }

        if (persistedData == null) {
            persistedData = loadData();
            if (persistedData == null) {
                debugPushToast("buildWidgets (no data)");
                return;
            }
        }

        debugPushToast("buildWidgets");

        Context ctx = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

        String baseUri;
        // A package name containing "debug" selects the debug URI scheme for every click target;
        // any other name gets the release scheme.
        if (ctx.getPackageName().contains("debug")) {
            baseUri = "ai.unloc.unloc.debug://widget";
        }
        else
        {
            baseUri = "ai.unloc.unloc://widget";
        }
       
        for (int appWidgetId : persistedWidgetIds) {
            // persistedData must hold a "localization" map and a "favorites" list, as
            // WidgetFlutterBridge sends them; the casts and calls below assume both.
            Map localization = (Map) persistedData.get("localization");
            List favorites = (List) persistedData.get("favorites");

            String noFavorites = (String) localization.get("noFavoritesToShow");
            String openApp = (String) localization.get("openAppButton");
            String shareKeys = (String) localization.get("shareKeyButton");

            RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.unloc_widget_layout);

            views.setTextViewText(R.id.noFavorites, noFavorites);
            views.setTextViewText(R.id.openAppButton, openApp);
            views.setTextViewText(R.id.shareKeyButton, shareKeys);

            // Transparency maps to alpha as 1 - t/100, e.g. 0 gives 1.0 (opaque), 30 gives 0.7 and
            // 100 gives 0.0.
            float alpha = 1.0f - (float) theme_transparency / 100.0f;

            if (theme_light) {
                views.setInt(R.id.layout, "setBackgroundColor", Color.valueOf(1.0f, 1.0f, 1.0f, alpha).toArgb());
                views.setTextColor(R.id.header_unloc, Color.BLACK);
            }
            else {
                views.setInt(R.id.layout, "setBackgroundColor", Color.valueOf(0.0f, 0.0f, 0.0f, alpha).toArgb());
                views.setTextColor(R.id.header_unloc, Color.WHITE);
            }

            // In black-and-white mode the buttons contrast with the background: black with white
            // text on light, white with black text on dark; otherwise both themes use the fixed
            // green pair below.
            if (theme_blackAndWhite) {
                if (theme_light) {
                    views.setInt(R.id.openAppButton, "setBackgroundColor", Color.BLACK);
                    views.setInt(R.id.shareKeyButton, "setBackgroundColor", Color.BLACK);
                    views.setTextColor(R.id.openAppButton, Color.WHITE);
                    views.setTextColor(R.id.shareKeyButton, Color.WHITE);
                }
                else {
                    views.setInt(R.id.openAppButton, "setBackgroundColor", Color.WHITE);
                    views.setInt(R.id.shareKeyButton, "setBackgroundColor", Color.WHITE);
                    views.setTextColor(R.id.openAppButton, Color.BLACK);
                    views.setTextColor(R.id.shareKeyButton, Color.BLACK);
                }
            }
            else {
                // Channels are given as 0 to 255 values divided by 255, with full alpha.
                int unlocGreen = Color.valueOf(196.0f/255.0f, 238.0f/255.0f, 77.0f/255.0f, 1.0f).toArgb();
                int unlocDarkGreen = Color.valueOf(17.0f/255.0f, 42.0f/255.0f, 9.0f/255.0f, 1.0f).toArgb();

                views.setInt(R.id.openAppButton, "setBackgroundColor", unlocGreen);
                views.setInt(R.id.shareKeyButton, "setBackgroundColor", unlocGreen);
                views.setTextColor(R.id.openAppButton, unlocDarkGreen);
                views.setTextColor(R.id.shareKeyButton, unlocDarkGreen);
            }

            Uri shareKeyUri = Uri.parse(baseUri + "?action=sharekey");

            Intent shareKeyIntent = new Intent(Intent.ACTION_VIEW, shareKeyUri);
            // Each widget's id is the request code; the three kinds of intent differ by data URI,
            // so their PendingIntents stay distinct, and FLAG_IMMUTABLE keeps the click target
            // fixed.
            PendingIntent shareKeyPendingIntent = PendingIntent.getActivity(ctx, appWidgetId, shareKeyIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.shareKeyButton, shareKeyPendingIntent);

            Uri openAppUri = Uri.parse(baseUri + "?action=open");

            Intent openAppIntent = new Intent(Intent.ACTION_VIEW, openAppUri);
            PendingIntent openAppPendingIntent = PendingIntent.getActivity(ctx, appWidgetId, openAppIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.openAppButton, openAppPendingIntent);

            // The placeholder text shows only when the favorites list is empty.
            views.setViewVisibility(R.id.noFavorites, favorites.isEmpty() ? View.VISIBLE : View.GONE);

            // Clearing first keeps repeated builds from stacking duplicate favorite buttons.
            views.removeAllViews(R.id.buttons);
            for (Object obj : favorites) {
                Map favorite = (Map) obj;

                RemoteViews favoriteView = new RemoteViews(ctx.getPackageName(), R.layout.unloc_widget_button);

                favoriteView.setTextViewText(R.id.favoriteButton, (CharSequence) favorite.get("lockName"));

                // Each button's URI carries its own lock id, e.g. the base URI plus
                // "?action=favorite&lockid=" and the lockId value.
                Uri uri = Uri.parse(baseUri + "?action=favorite&lockid=" + (String) favorite.get("lockId"));

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent buttonPendingIntent = PendingIntent.getActivity(ctx, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
                favoriteView.setOnClickPendingIntent(R.id.favoriteButton, buttonPendingIntent);

                // Favorite buttons follow only the light/dark choice, not the black-and-white
                // option.
                if (theme_light) {
                    favoriteView.setInt(R.id.favoriteButton, "setBackgroundColor", Color.BLACK);
                    favoriteView.setTextColor(R.id.favoriteButton, Color.WHITE);
                }
                else {
                    favoriteView.setInt(R.id.favoriteButton, "setBackgroundColor", Color.WHITE);
                    favoriteView.setTextColor(R.id.favoriteButton, Color.BLACK);
                }

                views.addView(R.id.buttons, favoriteView);
            }

            // Replaces this widget's whole view with the freshly built one.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private void loadTheme() {
        // Any failure is ignored and the fields keep their previous values.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            theme_light = sharedPref.getBoolean("UnlocWidgetService.theme.light", true);
            theme_transparency = sharedPref.getInt("UnlocWidgetService.theme.transparency", 0);
            theme_blackAndWhite = sharedPref.getBoolean("UnlocWidgetService.theme.blackAndWhite", false);
        }
        catch (Exception e) {
            // DO NOTHING
        }
    }

    /**
     * The body is empty, so every debug message built in this class is discarded.
     */
    private void debugPushToast(String str) {
    }
}
