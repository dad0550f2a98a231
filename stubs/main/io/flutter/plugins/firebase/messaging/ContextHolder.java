// Stand-in for the Firebase messaging plugin's ContextHolder: the engine stand-in sets the
// application context on start, as the plugin does in the real app.
package io.flutter.plugins.firebase.messaging;

import android.content.Context;

public class ContextHolder {
    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
