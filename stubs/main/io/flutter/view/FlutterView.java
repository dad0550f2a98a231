// Stand-in for Flutter's legacy FlutterView: a view that is also the messenger of the engine it
// shows, so channels made on it are served by that engine's messenger.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class FlutterView extends View implements BinaryMessenger {
    private final BinaryMessenger messenger;

    public FlutterView(Context context, FlutterEngine engine) {
        super(context);
        this.messenger = engine.getDartExecutor().getBinaryMessenger();
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        messenger.setMethodCallHandler(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        messenger.setStreamHandler(channel, handler);
    }
}
