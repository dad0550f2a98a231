package ai.unloc.unloc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.unloc.unloc.R;
import ai.unloc.unloc.testing.DartSide;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import io.flutter.embedding.android.FlutterFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class UnlocWidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        startService();
    }

    /** Plays the system's part in binding: a fresh UnlocWidgetService answers every bind. */
    private void startService() {
        UnlocWidgetService service = Robolectric.buildService(UnlocWidgetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UnlocWidgetService.class), service.onBind(null));
    }

    private DartSide dartWithBridge() {
        FlutterFragmentActivity activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        new WidgetFlutterBridge(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), activity);
        return new DartSide(activity.getFlutterEngine().getDartExecutor());
    }

    private static Map<String, Object> favorites(List<Object> favorites) {
        return Map.of("favorites", favorites, "localization",
            Map.of("noFavoritesToShow", "Nothing here", "openAppButton", "Open", "shareKeyButton", "Share"));
    }

    @Test
    public void favoritesDrawEveryPlacedWidget() {
        int[] ids = widgets.createWidgets(UnlocWidgetProvider.class, R.layout.unloc_widget_layout, 2);
        DartSide dart = dartWithBridge();
        shadowOf(Looper.getMainLooper()).idle(); // the bridge is bound to the service before Dart calls
        assertTrue(dart.call("ai.unloc.widget", "favorites", favorites(List.of(Map.of("lockId", "L1", "lockName", "Front door")))).done);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            View view = widgets.getViewFor(id);
            ViewGroup buttons = view.findViewById(R.id.buttons);
            assertEquals(1, buttons.getChildCount());
            TextView button = buttons.getChildAt(0).findViewById(R.id.favoriteButton);
            assertEquals("Front door", button.getText().toString());
            assertEquals("Open", ((TextView) view.findViewById(R.id.openAppButton)).getText().toString());
            assertEquals(View.GONE, view.findViewById(R.id.noFavorites).getVisibility());
            button.performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("ai.unloc.unloc://widget?action=favorite&lockid=L1", started.getDataString());
            assertEquals("ai.unloc.unloc.MainActivity", app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        }
    }

    @Test
    public void noFavoritesShowsTheText() {
        int id = widgets.createWidget(UnlocWidgetProvider.class, R.layout.unloc_widget_layout);
        shadowOf(Looper.getMainLooper()).idle();
        // Dart calls before the bind completes: the bridge hands the data on once bound
        dartWithBridge().call("ai.unloc.widget", "favorites", favorites(List.of()));
        shadowOf(Looper.getMainLooper()).idle();
        TextView noFavorites = widgets.getViewFor(id).findViewById(R.id.noFavorites);
        assertEquals(View.VISIBLE, noFavorites.getVisibility());
        assertEquals("Nothing here", noFavorites.getText().toString());
        assertEquals(0, ((ViewGroup) widgets.getViewFor(id).findViewById(R.id.buttons)).getChildCount());
    }

    @Test
    public void onUpdateDrawsFromWhatWasStored() {
        widgets.createWidget(UnlocWidgetProvider.class, R.layout.unloc_widget_layout);
        shadowOf(Looper.getMainLooper()).idle();
        dartWithBridge().call("ai.unloc.widget", "favorites", favorites(List.of(Map.of("lockId", "L2", "lockName", "Gate"))));
        shadowOf(Looper.getMainLooper()).idle();
        startService(); // the app restarts: a new service holds nothing in memory
        int id = widgets.createWidget(UnlocWidgetProvider.class, R.layout.unloc_widget_layout);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup buttons = widgets.getViewFor(id).findViewById(R.id.buttons);
        assertEquals("Gate", ((TextView) buttons.getChildAt(0)).getText().toString());
    }

    @Test
    public void afterRestartFavoritesReachTheWidgetsPlacedBefore() {
        int id = widgets.createWidget(UnlocWidgetProvider.class, R.layout.unloc_widget_layout);
        shadowOf(Looper.getMainLooper()).idle();
        startService(); // the app restarts: the new service takes the widget ids from storage
        dartWithBridge().call("ai.unloc.widget", "favorites", favorites(List.of(Map.of("lockId", "L3", "lockName", "Garage"))));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup buttons = widgets.getViewFor(id).findViewById(R.id.buttons);
        assertEquals("Garage", ((TextView) buttons.getChildAt(0)).getText().toString());
    }

    @Test
    public void configurationStoresSettingsAndReturnsTheWidgetId() {
        int id = widgets.createWidget(UnlocWidgetProvider.class, R.layout.unloc_widget_layout);
        shadowOf(Looper.getMainLooper()).idle();
        dartWithBridge().call("ai.unloc.widget", "favorites", favorites(List.of()));
        Intent intent = new Intent(app, UnlocWidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity config = Robolectric.buildActivity(UnlocWidgetConfigActivity.class, intent).setup().get();
        ((RadioButton) config.findViewById(R.id.theme_dark)).setChecked(true);
        ((SeekBar) config.findViewById(R.id.transparency)).setProgress(40);
        ((CheckBox) config.findViewById(R.id.black_and_white)).setChecked(true);
        config.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(false, prefs.getBoolean("UnlocWidgetService.theme.light", true));
        assertEquals(40, prefs.getInt("UnlocWidgetService.theme.transparency", 0));
        assertEquals(true, prefs.getBoolean("UnlocWidgetService.theme.blackAndWhite", false));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
        // the widget is redrawn dark, 40 % transparent
        assertEquals(0x99000000, ((ColorDrawable) widgets.getViewFor(id).getBackground()).getColor());
    }

    @Test
    public void configurationDrawsTheWidgetJustPlaced() {
        dartWithBridge().call("ai.unloc.widget", "favorites", favorites(List.of(Map.of("lockId", "L5", "lockName", "Shed"))));
        shadowOf(Looper.getMainLooper()).idle();
        // placed by a host that opens the configuration screen instead of sending an update
        int id = 7;
        widgets.bindAppWidgetId(id, new ComponentName(app, UnlocWidgetProvider.class));
        Intent intent = new Intent(app, UnlocWidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Robolectric.buildActivity(UnlocWidgetConfigActivity.class, intent).setup().get().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup buttons = widgets.getViewFor(id).findViewById(R.id.buttons);
        assertEquals("Shed", ((TextView) buttons.getChildAt(0)).getText().toString());
    }

    @Test
    public void configurationOpensWithTheStoredSettings() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("UnlocWidgetService.theme.light", false).putInt("UnlocWidgetService.theme.transparency", 25).commit();
        Activity config = Robolectric.buildActivity(UnlocWidgetConfigActivity.class).setup().get();
        assertTrue(((RadioButton) config.findViewById(R.id.theme_dark)).isChecked());
        assertEquals(25, ((SeekBar) config.findViewById(R.id.transparency)).getProgress());
    }
}
