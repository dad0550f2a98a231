// Stand-in for the Flutter embedding's activity (the Flutter engine is served by no registry):
// creating the activity makes a FlutterEngine and hands it to configureFlutterEngine, where the
// app joins its native bridges. No Dart code runs; a caller plays the Dart side on the engine's
// messenger (see DartExecutor).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
