/*
 * Builds the native side of the Flutter app each time the engine is configured: a layered BLE
 * stack, a set of per-vendor lock adapters collected in a switch and wrapped in a Usdk object, and
 * several channel bridges to Dart. Vendors with native code get their own adapter objects, while
 * many others share one adapter that forwards calls back to Dart over a channel, and a second
 * Dart-backed adapter is given as the default. Everything is kept in static fields. NFC intents,
 * from launch and from onNewIntent, are handed to the NFC bridge.
 */
package ai.unloc.unloc;

import ai.unloc.unloc.bluetooth.BleImpl4;
import ai.unloc.unloc.bluetooth.BleMultiplexer;
import ai.unloc.unloc.bluetooth.BleScanGuard;
import ai.unloc.unloc.bluetooth.BleThreading;
import ai.unloc.unloc.bluetooth_permissions.BlePermissionsFlutterBridge;
import ai.unloc.unloc.usdk.Usdk;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UnknownUsdkVendorAdapter;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapterSwitch;
import ai.unloc.unloc.usdk_bridge.UsdkBridge;
import ai.unloc.unloc.usdk_bridge.UsdkMainBridge;
import ai.unloc.unloc.usdk_bridge.UsdkVendorAdapterBridgeReverse;
import ai.unloc.unloc.vendors.codelock.CodelockUsdkVendorAdapter;
import ai.unloc.unloc.vendors.danalock.DanalockStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.danalock.dmi.service.DmiServiceLocal;
import ai.unloc.unloc.vendors.dormakabadkey.DormakabaDKeyStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.easyaccess.EasyAccessStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.fridayhome.FridayhomeStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.evvelix.EvvelixStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.postlogi.PostlogiStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.saltoxs.SaltoXsStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.virtual.VirtualUsdkVendorAdapter;
import ai.unloc.unloc.widget.WidgetFlutterBridge;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Every static except the handler thread is replaced with a new instance on each
 * configureFlutterEngine call; the thread is created once and reused.
 */
public class MainActivity extends FlutterFragmentActivity {
    private static Usdk usdk;
    private static UsdkMainBridge usdkMainBridge;
    private static NfcBridge nfcBridge;
    private static BlePermissionsFlutterBridge blePermissionsFlutterBridge;
    private static UsdkVendorAdapterBridgeReverse usdkIplockVendorAdapterBridgeReverse;
    private static UsdkVendorAdapterBridgeReverse usdkUnknownVendorAdapterBridgeReverse;
    private static WidgetFlutterBridge widgetFlutterBridge;
    private static HandlerThread danalockThread;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The BLE layers nest as BleImpl4 inside BleThreading inside BleScanGuard inside
        // BleMultiplexer, and this one multiplexer is shared by every BLE adapter and the
        // permissions bridge, so all of them go through the same scan guard.
        BleThreading bleThreading = new BleThreading(new BleImpl4(this.getApplication()));
        BleScanGuard bleScanGuard = new BleScanGuard(bleThreading);
        BleMultiplexer ble = new BleMultiplexer(bleScanGuard);

        Looper uiLooper = Looper.getMainLooper();
        // The thread is created lazily and started only when not alive, so a later engine
        // configuration reuses it; getLooper waits until the started thread has prepared its
        // looper.
        if (danalockThread == null) danalockThread = new HandlerThread("danalockThread");
        if (!danalockThread.isAlive()) danalockThread.start();
        Looper looperDanalock = danalockThread.getLooper();

        // The channel names passed with this messenger must match the names used on the Dart side.
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // The two reverse bridges sit on separate channels so Dart can tell shared-adapter calls
        // from default-adapter calls.
        usdkIplockVendorAdapterBridgeReverse = new UsdkVendorAdapterBridgeReverse(
            new UsdkBridge(binaryMessenger, "commonVendorAdapterIplock")
        );
        usdkUnknownVendorAdapterBridgeReverse = new UsdkVendorAdapterBridgeReverse(
            new UsdkBridge(binaryMessenger, "commonVendorAdapterUnknown")
        );

        UsdkVendorAdapterSwitch uvas = new UsdkVendorAdapterSwitch();
        // This adapter is the only one given the dedicated thread's looper; it also gets the main
        // looper and a local service built from the application context.
        uvas.setVendorAdapter(UsdkKey.Vendor.danalock, new DanalockStateMachineUsdkVendorAdapter(
            looperDanalock, ble, new DmiServiceLocal(getApplicationContext()), uiLooper
        ));
        // This adapter and the next take the Application as well; the three after them take only
        // the main looper and the shared multiplexer.
        uvas.setVendorAdapter(UsdkKey.Vendor.salto_xs, new SaltoXsStateMachineUsdkVendorAdapter(
            uiLooper, ble, this.getApplication()
        ));
        uvas.setVendorAdapter(UsdkKey.Vendor.evvelix, new EvvelixStateMachineUsdkVendorAdapter(
            uiLooper, ble, this.getApplication()
        ));
        uvas.setVendorAdapter(UsdkKey.Vendor.postlogi, new PostlogiStateMachineUsdkVendorAdapter(
            uiLooper, ble
        ));
        uvas.setVendorAdapter(UsdkKey.Vendor.fridayhome, new FridayhomeStateMachineUsdkVendorAdapter(
            uiLooper, ble
        ));
        uvas.setVendorAdapter(UsdkKey.Vendor.easyaccess, new EasyAccessStateMachineUsdkVendorAdapter(
            uiLooper, ble
        ));
        uvas.setVendorAdapter(UsdkKey.Vendor.dormakaba_dkey, new DormakabaDKeyStateMachineUsdkVendorAdapter(
            uiLooper, ble
        ));
        // These three adapters need neither BLE nor a looper and are built with no arguments.
        uvas.setVendorAdapter(UsdkKey.Vendor.codelock, new CodelockUsdkVendorAdapter());
        uvas.setVendorAdapter(UsdkKey.Vendor.virtual, new VirtualUsdkVendorAdapter());
        uvas.setVendorAdapter(UsdkKey.Vendor.unknown, new UnknownUsdkVendorAdapter());
        // These eleven keys all point at the same reverse-bridge instance, so calls for any of
        // them reach Dart over the one shared channel.
        uvas.setVendorAdapter(UsdkKey.Vendor.virtual_web_demo, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.futurehome, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.futurehome_x, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.rco, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.dormakaba_exivo, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.homecontrol, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.integra, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.parqio, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.arx, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.avior, usdkIplockVendorAdapterBridgeReverse);
        uvas.setVendorAdapter(UsdkKey.Vendor.milesight, usdkIplockVendorAdapterBridgeReverse);
        uvas.setDefaultVendorAdapter(usdkUnknownVendorAdapterBridgeReverse);
        // The switch is fully populated before Usdk is built from it, and the main bridge exposes
        // that Usdk to Dart.
        usdk = new Usdk(uvas);
        usdkMainBridge = new UsdkMainBridge(new UsdkBridge(binaryMessenger, "mainUsdk"), usdk);

        blePermissionsFlutterBridge = new BlePermissionsFlutterBridge(
            binaryMessenger, this, ble
        );
        widgetFlutterBridge = new WidgetFlutterBridge(binaryMessenger, this);
        nfcBridge = new NfcBridge(binaryMessenger, this.getApplication());
        // Handles the intent that launched the activity; a tag URL found here is held by the
        // bridge until Dart signals it is ready.
        nfcBridge.onIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the static bridge, so configureFlutterEngine must have run before a new intent
        // arrives.
        nfcBridge.onIntent(intent);
    }
}
