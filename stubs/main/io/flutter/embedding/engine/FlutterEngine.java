// Stand-in for the Flutter engine: it holds the messenger between native code and the Dart side,
// and sets the application context that the Firebase messaging plugin would set on start.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.firebase.messaging.ContextHolder;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
        ContextHolder.setApplicationContext(context.getApplicationContext());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
