/*
 * Answers Flutter method-channel calls about Bluetooth readiness. Every call first computes three
 * flags: Bluetooth permission, location permission, and whether the adapter is available and on.
 * Any exception during a check leaves that flag false. "permissions" returns the flags as a map,
 * and "requestPermissions" asks Android for the version-dependent permissions not yet granted.
 * Every other method, including "turnOnBluetooth", reports not implemented.
 */
package ai.unloc.unloc.bluetooth_permissions;

import ai.unloc.unloc.bluetooth.Ble;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlePermissionsFlutterBridge implements MethodChannel.MethodCallHandler {
  private static final String TAG = "BlePermissionsFlutterBridge";

  private final static String PERMISSIONS_METHOD_CHANNEL = "ai.unloc.bluetoothPermissions";

  private Activity activity;
  private Ble ble;

  public BlePermissionsFlutterBridge(
      BinaryMessenger messenger,
      Activity activity,
      Ble ble
  ) {
    MethodChannel permissionsChannel = new MethodChannel(messenger, PERMISSIONS_METHOD_CHANNEL);
    permissionsChannel.setMethodCallHandler(this);
    this.activity = activity;
    this.ble = ble;
  }

  @Override
  public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    // CHECK PERMISSIONS
    boolean permissionGranted = false;
    try {
      // From Android 12 (S), Bluetooth access is split into scan and connect runtime permissions,
      // and both must be granted. The codename check also covers preview builds that report "S".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || "S".equals(Build.VERSION.CODENAME)) {
        boolean scan = activity.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        boolean connect = activity.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        permissionGranted = scan && connect;
      } else {
        permissionGranted = activity.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
      }
    } catch (Exception ex) {
    }

    // CHECK LOCATION
    boolean locationGranted = false;
    try {
      // From Android 10 (Q) only fine location counts. Older versions accept either coarse or
      // fine.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        locationGranted = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      } else {
        boolean coarse = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationGranted = coarse;
        boolean fine = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationGranted = coarse || fine;
      }
    } catch (Exception ex) {
    }

    // CHECK BLE IS AVAILABLE AND ON?
    boolean bleIsOnAndAvailable = false;
    try {
      bleIsOnAndAvailable = ble.isBleAvailableAndOn();
    } catch (Exception ex) {
    }

    switch (methodCall.method) {
      case "permissions":
        Map<String, Object> permissionState = new HashMap<>();
        permissionState.put("bluetoothIsOn", bleIsOnAndAvailable);
        permissionState.put("permissionGranted", permissionGranted);
        permissionState.put("locationGranted", locationGranted);
        // The values are booleans keyed by the names the Dart side reads.
        result.success(permissionState);
        break;
      case "requestPermissions":
        String[] permissions;
        // Example: on Android 12 with only BLUETOOTH_SCAN granted, the request asks for
        // BLUETOOTH_CONNECT and ACCESS_FINE_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || "S".equals(Build.VERSION.CODENAME)) {
          permissions = new String[]{
              Manifest.permission.BLUETOOTH_SCAN,
              Manifest.permission.BLUETOOTH_CONNECT,
              Manifest.permission.ACCESS_FINE_LOCATION
          };
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            };
          } else {
            permissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION
            };
          }
        }
        List<String> requestPermissions = new ArrayList<String>();
        for (String permission : permissions) {
          // A permission whose check throws is left out of the request rather than failing the
          // call.
          try {
            boolean granted = activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
              requestPermissions.add(permission);
            }
          } catch (Exception ex) {
          }
        }
        if (!requestPermissions.isEmpty()) {
          // Request code 9999 tags the result delivered to the activity's permission callback.
          // This method does not wait for the user's answer.
          ActivityCompat.requestPermissions(
              activity,
              requestPermissions.toArray(new String[]{}),
              9999
          );
        }
        // Replies with null at once, before the user responds. The new state comes from a later
        // "permissions" call.
        result.success(null);
        break;
      case "turnOnBluetooth":
        result.notImplemented();
        break;
      default:
        result.notImplemented();
        break;
    }
  }

}
