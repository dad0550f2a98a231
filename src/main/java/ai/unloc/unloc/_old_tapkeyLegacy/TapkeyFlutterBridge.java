/*
 * Exposes a lock service to Dart through a method channel and an event channel, both built on a
 * FlutterView. The method handler dispatches five named calls to the service, and every event
 * pushed to Dart is a one-key map: "scanResult", "operateError" or "operateStatus". Each method
 * result is answered as soon as its service call returns, except operate, whose result is answered
 * in the service's completion callback. Events are dropped while no listener is attached.
 */
package ai.unloc.unloc._old_tapkeyLegacy;

import android.app.Application;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapkeyFlutterBridge implements EventChannel.StreamHandler{
    private static final String TAG = "TapkeyFlutterBridge";
    private static final String TAPKEY_METHOD_CHANNEL = "ai.unloc.tapkey";
    private static final String TAPKEY_EVENT_CHANNEL = "ai.unloc.tapkey-event";

    private static final String TAPKEY_METHODNAME_LOGIN_USERS = "loginTapkeyUsers";
    private static final String TAPKEY_METHODNAME_LOGOUT_USERS = "logoutTapkeyUsers";
    private static final String TAPKEY_METHODNAME_START_SCAN = "startScan";
    private static final String TAPKEY_METHODNAME_STOP_SCAN = "stopScan";
    private static final String TAPKEY_METHODNAME_OPERATE = "operate";

    private static final String RESULT_CODE_INVALID_PARAMS = "INVALID_PARAMS";

    /**
     * One service per bridge, created in the constructor; the single sink is shared by scan and
     * operate callbacks.
     */
    private TapkeyService tapkeyService;
    private EventChannel.EventSink eventSink;

    public TapkeyFlutterBridge(FlutterView view, Application app){
        tapkeyService = new TapkeyService(app);

        MethodChannel tapkeyMethodChannel = new MethodChannel(view, TAPKEY_METHOD_CHANNEL);
        tapkeyMethodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall methodcall, @NonNull MethodChannel.Result result) {
                String logStr = "Method: " + methodcall.method;

                // Dispatch is by exact method name; any other name gets notImplemented.
                switch(methodcall.method) {
                    case TAPKEY_METHODNAME_LOGIN_USERS:
                        loginTapkeyUsers(methodcall, result);
                        break;
                    case TAPKEY_METHODNAME_LOGOUT_USERS:
                        logoutTapkeyUsers(methodcall, result);
                        break;
                    case TAPKEY_METHODNAME_START_SCAN:
                        startScan(methodcall, result);
                        break;
                    case TAPKEY_METHODNAME_STOP_SCAN:
                        stopScan(methodcall, result);
                        break;
                    case TAPKEY_METHODNAME_OPERATE:
                        operate(methodcall, result);
                        break;
                    default:
                        result.notImplemented();
                }
            }
        });

        EventChannel tapkeyEventChannel = new EventChannel(view, TAPKEY_EVENT_CHANNEL);
        tapkeyEventChannel.setStreamHandler(this);
    }

    /**
     * Returns the named argument as a String, or null. When isOptional is false it also sends an
     * INVALID_PARAMS error on result, so a caller that gets null must return without replying
     * again. Example: arguments {} and name "physicalLockId" send "Missing argument:
     * 'physicalLockId'" and return null.
     */
    public String argHelper(MethodCall methodcall, MethodChannel.Result result, String name, Boolean isOptional){
        if(methodcall.arguments == null || !(methodcall.arguments instanceof Map)){
            if(!isOptional){
                result.error(RESULT_CODE_INVALID_PARAMS, "Invalid arguments type", null);
            }
            return null;
        }

        if(methodcall.argument(name) == null){
            if(!isOptional){
                result.error(RESULT_CODE_INVALID_PARAMS, "Missing argument: '" + name + "'", null);
            }
            return null;
        }
        String arg = (String) methodcall.argument(name);
        return arg;
    }

    public void loginTapkeyUsers(MethodCall methodcall, MethodChannel.Result result){
        // The whole argument map is handed to the service, and success is sent as soon as
        // loginTapkeyUsers returns.
        if(methodcall.arguments == null || !(methodcall.arguments instanceof Map)){
            result.error(RESULT_CODE_INVALID_PARAMS, "Invalid arguments type", null);
            return;
        }
        tapkeyService.loginTapkeyUsers((Map<String, Object>) methodcall.arguments);
        result.success(null);
    }

    public void logoutTapkeyUsers(MethodCall methodcall, MethodChannel.Result result){
        // Unlike login, logout expects the arguments to be a list, cast to a list of strings.
        if(methodcall.arguments == null || !(methodcall.arguments instanceof List)){
            result.error(RESULT_CODE_INVALID_PARAMS, "Invalid arguments type", null);
            return;
        }
        tapkeyService.logoutTapkeyUsers((List<String>) methodcall.arguments);
        result.success(null);
    }

    public void startScan(MethodCall methodcall, MethodChannel.Result result){
        // Each scan result reaches Dart as {"scanResult": map} on the event stream; the method
        // result is answered right away, before any result arrives.
        tapkeyService.startScan(new TapkeyService.StartScanCallbacks() {
            @Override
            public void callback(Map<String, Object> scanResult) {
                HashMap<String, Object> hm = new HashMap<String, Object>(){{
                    put("scanResult", scanResult);
                }};
                if(eventSink != null){
                    eventSink.success(hm);
                }
            }
        });
        result.success(null);
    }

    public void stopScan(MethodCall methodcall, MethodChannel.Result result){
        tapkeyService.stopScan();
        result.success(null);
    }

    public void operate(MethodCall methodcall, MethodChannel.Result result){
        String physicalLockId = argHelper(methodcall, result, "physicalLockId", false);
        // A null here means argHelper has already sent the error reply.
        if(physicalLockId == null){ return; }
        tapkeyService.operate(physicalLockId, new TapkeyService.OperateCallbacks() {
            @Override
            public void callback(Boolean isSuccess, String errorString) {
                // A failure is reported only as an {"operateError": message} event; the method
                // result is still success(null), so Dart learns of failure from the event stream.
                // Example: isSuccess false with "timeout" gives the event {"operateError":
                // "timeout"} and a null result.
                if(!isSuccess){
                    HashMap<String, Object> hm = new HashMap<String, Object>(){{
                        put("operateError", errorString);
                    }};
                    if(eventSink != null){
                        eventSink.success(hm);
                    }
                }
                result.success(null);
            }
            @Override
            public void status(String statusString) {
                // Each status call pushes {"operateStatus": text} and leaves the method result
                // pending.
                HashMap<String, Object> hm = new HashMap<String, Object>(){{
                    put("operateStatus", statusString);
                }};
                if(eventSink != null){
                    eventSink.success(hm);
                }
            }
        });
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        // Setting the sink lets later scan and operate callbacks deliver events.
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object o) {
        // Without a sink, later events are dropped.
        this.eventSink = null;
    }
}
