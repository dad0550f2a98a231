/*
 * Edits the widget's theme. onCreate loads three values from the default SharedPreferences into a
 * light/dark radio pair, a transparency seek bar and a black-and-white checkbox, and the OK button
 * or the up arrow runs done(). done() writes them back under the keys UnlocWidgetService reads,
 * binds to that service so it redraws, broadcasts a widget update, returns RESULT_OK with the
 * widget id and finishes.
 */
package ai.unloc.unloc.widget;

import ai.unloc.unloc.R;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class UnlocWidgetConfigActivity extends Activity {
    private static final String TAG = "UnlocWidgetConfigActivity";

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras; done() then broadcasts
     * and returns that value.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle("Unloc Widget Settings");
    setTheme(android.R.style.ThemeOverlay_Material_Dark);

    setContentView(R.layout.unloc_widget_config_layout);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    if (extras != null) {
      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    // load preferences
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // Keys and defaults (light, 0, not black-and-white) match UnlocWidgetService.loadTheme, so
    // both sides agree before anything is saved.
    Boolean theme_light = sharedPref.getBoolean("UnlocWidgetService.theme.light", true);
    int theme_transparency = sharedPref.getInt("UnlocWidgetService.theme.transparency", 0);
    Boolean theme_blackAndWhite = sharedPref.getBoolean("UnlocWidgetService.theme.blackAndWhite", false);

    // set initial value
    if (theme_light) {
      RadioButton btnLight = findViewById(R.id.theme_light);
      btnLight.setChecked(true);
    }
    else{
      RadioButton btnDark = findViewById(R.id.theme_dark);
      btnDark.setChecked(true);
    }

    SeekBar transparencyBar = findViewById(R.id.transparency);
    transparencyBar.setMin(0);
    // The 0 to 100 range feeds the service's alpha of 1 - value/100, so 0 is opaque and 100 fully
    // transparent.
    transparencyBar.setMax(100);
    transparencyBar.setProgress(theme_transparency);

    CheckBox btnBlackAndWhite = findViewById(R.id.black_and_white);
    btnBlackAndWhite.setChecked(theme_blackAndWhite);

    // handle button clicked
    Button btnDone = findViewById(R.id.btn_ok);
    btnDone.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          done();
        }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow saves just like OK; the back key isn't handled here, so leaving that way keeps
    // the default cancelled result and saves nothing.
    switch (item.getItemId()) {
      case android.R.id.home: {
        done();
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /*
  Private area
   */

    private UnlocWidgetService unlocWidgetService;
    /**
     * A one-shot connection: once bound it redraws with the newly saved theme and unbinds at once,
     * through the same application context that bindService used.
     */
    public ServiceConnection unlocWidgetServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            unlocWidgetService = ((UnlocWidgetService.UnlocWidgetServiceBinder)service).getService();
            unlocWidgetService.updateTheme();
            getApplicationContext().unbindService(this);
            unlocWidgetService = null;
            // The debug view is optional; the null check lets layouts without it work.
            TextView text =findViewById(R.id.debug);
            if (text != null) {
                text.setText("onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            unlocWidgetService = null;
            TextView text =findViewById(R.id.debug);
            if (text != null) {
                text.setText("onServiceDisconnected");
            }
        }
    };

  private void done() {
    Boolean theme_light = ((RadioButton) findViewById(R.id.theme_light)).isChecked();
    int theme_transparency = ((SeekBar) findViewById(R.id.transparency)).getProgress();
    Boolean theme_blackAndWhite = ((CheckBox) findViewById(R.id.black_and_white)).isChecked();

    // save preferences
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // commit() writes synchronously, so the values are stored before the service rereads them in
    // updateTheme.
    sharedPref.edit()
    .putBoolean("UnlocWidgetService.theme.light", theme_light)
    .putInt("UnlocWidgetService.theme.transparency", theme_transparency)
    .putBoolean("UnlocWidgetService.theme.blackAndWhite", theme_blackAndWhite)
    .commit();

    // update the bound service, or bind it
    if (unlocWidgetService != null) {
        unlocWidgetService.updateTheme();
    } else {
        Intent intent = new Intent(this, UnlocWidgetService.class);
        // BIND_AUTO_CREATE creates the service if it isn't running; the redraw happens later, in
        // onServiceConnected.
        getApplicationContext().bindService(intent, unlocWidgetServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The system sends no update for a widget that has a configuration screen, so one is asked
    // for here; the provider then hands the new widget's id to the service.
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, UnlocWidgetProvider.class);
    // Only this widget's id goes in, but UnlocWidgetProvider.onUpdate fetches every id of the
    // provider anyway.
    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {mAppWidgetId});
    sendBroadcast(update);

    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    // Returning RESULT_OK with the id tells the host to keep the newly placed widget.
    setResult(RESULT_OK, resultValue);

    finish();
  }
}
