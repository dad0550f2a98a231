/*
 * Manages one Bluetooth lock-scanning session: getInstance(license, context) validates the
 * license, keeps a weak context reference and opens the database and online clients.
 * setLockScannerDelegate then registers a local broadcast receiver, stores the delegate and starts
 * and binds the Scanner service. When the service connects, scannerConnection checks the adapter
 * and broadcasts ML_BLUETOOTH_READY, which stateReceiver turns into the ready flag and a
 * bluetoothReady callback. startScanning works only after that handshake, and stopSDK reverses it.
 * The delegate, context and location client are static, so they are shared by every caller and
 * every instance.
 */
package com.evvelix.mlbluetoothsdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Scanner;
import com.evvelix.mlbluetoothsdk.database.DatabaseML;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidLicenseException;
import com.evvelix.mlbluetoothsdk.errors.MLLicenceExpiredException;
import com.evvelix.mlbluetoothsdk.errors.MLSDKNotInitializedException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.evvelix.mlbluetoothsdk.producttools.DataTool;
import com.evvelix.mlbluetoothsdk.producttools.MLNetworkCallback;
import com.evvelix.mlbluetoothsdk.producttools.ScanCallback;
import com.evvelix.mlbluetoothsdk.utility.FindMe;
import com.evvelix.mlbluetoothsdk.utility.Logger;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Entry point for the Master Lock SDK. In order to use the SDK, access the class through
 * {@link #getInstance(String, Context)}
 * <pre>
 *{@code
 *
 *  MLBluetoothSDK.getInstance(String, Context)
 *
 * }
 * </pre>
 * Then initialize the SDK using:
 * <pre>
 *{@code
 *
 * MLBluetoothSDK.setLockScannerDelegate(IMLLockScannerDelegate)
 *
 * }
 * </pre>
 *
 */

public class MLBluetoothSDK {

    private static final String TAG = "MLBluetoothSDK";

    /** ASYNCHRONOUS CALLBACK **/
    private static IMLLockScannerDelegate scannerDelegate;

    /**
     * Assigned only by startScanning when the license allows location, so getLocation called
     * earlier finds this field null.
     */
    private static WeakReference<FusedLocationProviderClient> lastLocationClient;

    /**
     * Set true by onServiceConnected or an ML_BLUETOOTH_READY broadcast, and false by a missing
     * adapter, a service disconnect or stopSDK; startScanning refuses to scan while it is false.
     */
    private boolean ready;

    /**
     * Keeps the receiver from being registered twice; stopSDK resets it so a later
     * setLockScannerDelegate registers again.
     */
    private boolean receiverRegistered = false;

    /** Internal reference to this class as a singleton. */
    private static MLBluetoothSDK instance;

    /** Internal reference to the bluetooth scanning service. */
    @Nullable
    public Scanner scanner;

    static String getTag(){ return TAG;}

    /**
     * Creates an SDK object and checks the given license.
     *
     * @throws MLInvalidLicenseException
     * @throws MLLicenceExpiredException
     * @deprecated Use {@link #getInstance(String, Context)}
     *
     */

    @Deprecated
    public MLBluetoothSDK(String license, Context context) throws MLInvalidLicenseException, MLLicenceExpiredException {
        // Runs the same license check but never assigns the singleton, so the no-argument
        // getInstance still returns null afterwards.
        checkLicense(license, context);
    }
    private MLBluetoothSDK(){

    }
    /**
     * A null license throws NullPointerException at length(); an empty one throws
     * MLInvalidLicenseException before the license manager is touched.
     */
    private static void checkLicense(String license, Context context) throws MLInvalidLicenseException, MLLicenceExpiredException {
        // Stored first because getMLContext, used by the database call below, reads this
        // reference; it is replaced even when the check then fails.
        MLBluetoothSDK.contextRef = new WeakReference<>(context);
        //check License key before allowing an instance to be created.
        if (license.length() <= 0) {
            throw new MLInvalidLicenseException();
        } else {
            LicenseManager.getInstance().useLicense(license);

            if (LicenseManager.isLicenseExpired()) {
                throw new MLLicenceExpiredException();
            }

            DatabaseML.getDb(MLBluetoothSDK.getMLContext());

            // The telemetry client is created only when the license carries API auth models, and
            // the web client only when its URL is non-empty.
            if(!LicenseManager.getApiAuthModels().isEmpty()) {
                VETelemetryClient.getClient();
            }


            if(!LicenseManager.getWebApiLicense().Url.isEmpty()){
                VESdkWebClient.getClient();
            }
        }
    }
    /**
     * A weak reference, so once the context is collected getMLContext returns null and calls that
     * dereference it throw.
     */
    private static WeakReference<Context> contextRef;
    /**
     * Returns the singleton instance of the SDK, or null if it has not been initialized.
     *
     * @return MLBluetoothSDK object.
     *
     */

    @Nullable
    public static MLBluetoothSDK getInstance(){
        if(instance == null){
            Logger.debug(TAG, MLSDKNotInitializedException.ERROR_MESSAGE);
            return null;
        }
        return instance;
    }

    public String version(){
        return "2.0.10";
    }

    /**
     * Reruns the license check on every call, even when an instance already exists, and replaces
     * the stored context each time.
     */
    public static MLBluetoothSDK getInstance(String license, Context context) throws MLInvalidLicenseException, MLLicenceExpiredException {
        if(instance == null){
            instance = new MLBluetoothSDK();
        }
        try {
            checkLicense(license, context);
        } catch (Exception e){
            // Any failure clears the singleton, including one that earlier calls had validated,
            // before the exception is rethrown.
            instance = null;
            throw e;
        }
        return instance;
    }

    /**
     * Before Android M no runtime permission is checked; when the license or permissions forbid
     * location, the callback gets a null location and a null error.
     */
    public static void getLocation(MLCommandCallback<Location> response){

        // a location is only requested when at least one location permission is granted
        if(LicenseManager.canRetrieveLocation()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(contextRef.get(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(contextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            try {
                // Until startScanning has created the location client this dereference throws, and
                // the callback receives a null location with a NullPointerException as its error.
                FindMe.now(response, lastLocationClient.get());
            } catch (NullPointerException e){
                response.result(null, new NullPointerException());
            }

        }else{
            response.result(null, null);
        }
    }

    @Nullable
    public static Context getMLContext(){
        Context context = null;
        try {
            // Before any license check contextRef is null; the NullPointerException is swallowed
            // and null returned.
            context = contextRef.get();
        } catch(Exception ignored){

        }
        return context;
    }

    @Nullable
    public static IMLLockScannerDelegate getScannerDelegate(){
        return scannerDelegate;
    }

    /**
     * Returns true if any network of type WIFI or MOBILE is connected; for example, a disconnected
     * WIFI entry and a connected MOBILE entry give true. Without a context the getSystemService
     * call throws.
     */
    public static boolean haveNetworkConnection() throws Exception{
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) MLBluetoothSDK.getMLContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) {
            return false;
        } else {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))

                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }
            return haveConnectedWifi || haveConnectedMobile;
        }
    }

    @Nullable
    public IMLLockScannerDelegate getLockScannerDelegate(){
        return scannerDelegate;
    }

    public void sendCachedAuditEvents(){
        DataTool dataTool = new DataTool();
        try {
            // Failures during transmission are swallowed, so the caller learns nothing about them.
            dataTool.transmitCache(scannerDelegate);
        } catch (Exception e) {
        }
    }

    /**
     * The delegate replaces the previous one for all callers. While not ready, every call starts
     * and binds the service again; once ready with a ready scanner, the new delegate is told
     * bluetoothReady at once, since the broadcast has already passed.
     */
    public  void setLockScannerDelegate(IMLLockScannerDelegate delegate) throws SecurityException, IllegalStateException {

        if(!receiverRegistered) {
            if(!receiverRegistered) {
                receiverRegistered = true;


                IntentFilter filter = new IntentFilter();
                filter.addAction("ML_BLUETOOTH_READY");
                filter.addAction("ML_NO_BLUETOOTH_ADAPTER");
                // Registered before binding so that the ML_BLUETOOTH_READY broadcast sent from
                // onServiceConnected has a receiver.
                LocalBroadcastManager.getInstance(MLBluetoothSDK.getMLContext()).registerReceiver(stateReceiver, filter);
            }

        }

        //ASYNCHRONOUS CALLBACKS
        MLBluetoothSDK.scannerDelegate = delegate;

        if(!ready) {

            Intent intent = new Intent(MLBluetoothSDK.getMLContext(), Scanner.class);

            // Starting the service as well as binding keeps it running apart from the binding;
            // stopSDK ends it with stopSelf.
            Objects.requireNonNull(MLBluetoothSDK.getMLContext()).startService(intent);
            MLBluetoothSDK.getMLContext().bindService(intent, scannerConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (scanner != null && scanner.isReady()) {
                MLBluetoothSDK.scannerDelegate.bluetoothReady();
            }
        }
    }


    /**
     * Needs ready, a ready scanner and a delegate. The ScanCallback is created once with the
     * delegate current at that moment and reused on later starts.
     */
    public  void startScanning(){

        if(ready && scanner.isReady() && scannerDelegate != null){
            if(scanner.scanCallback == null) {
                scanner.scanCallback = new ScanCallback(this, scannerDelegate);
            }

            scanner.startScan();
            if(LicenseManager.canRetrieveLocation()) {
                try {
                    // A new location client replaces the previous one on every start, and FindMe
                    // registers its callbacks on it.
                    lastLocationClient = new WeakReference<>(LocationServices.getFusedLocationProviderClient(MLBluetoothSDK.getMLContext()));
                    FindMe.registerCallbacks(lastLocationClient.get());
                } catch (NullPointerException e){
                    e.printStackTrace();
                }

            }
        } else {
            // Logs each failed precondition separately so the cause of a refused start can be read
            // from the log.
            Log.e(TAG, "Scan not Started:");
            if(!ready){
                Log.e(TAG, "!! Scanner not bound!");
            }

            if(scanner == null){
                Log.e(TAG, "!! Scanner is null!");
            } else {
                if(!scanner.isReady()){
                    Log.e(TAG, "!! Scanner is not ready!");
                }
            }

            if(scannerDelegate == null){
                Log.e(TAG, "!! LockScannerDelegate is null!");
            }

            if(contextRef == null){
                Log.e(TAG, "!! Context is null!");
            }
        }
    }

    /**
     * Scanning stops before the unbind so the scanner is still reachable; the service is then
     * stopped and the reference dropped, making later startScanning calls refuse to run.
     */
    public void stopSDK() throws IllegalStateException {
        Log.e(TAG, "Stopping MLBluetoothSDK: stopping scans, unbinding from scanner.");
        stopScanning();
        Objects.requireNonNull(MLBluetoothSDK.getMLContext()).unbindService(scannerConnection);
        ready = false;
        if(scanner != null) {
            scanner.stopSelf();
        }
        scanner = null;

        if(receiverRegistered) {

            receiverRegistered = false;
            try {
                LocalBroadcastManager.getInstance(MLBluetoothSDK.getMLContext()).unregisterReceiver(stateReceiver);

            } catch (NullPointerException e){
                //no op
            }
        }
    }

    /**
     * Does nothing when no scanner is bound; otherwise it also disconnects every connection the
     * scanner holds.
     */
    public void stopScanning(){
        if(scanner != null) {
            scanner.stopScan();
            scanner.disconnectAll();
        }
    }

    /**
     * Translates the two local broadcasts into the ready flag and calls on the current delegate.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        private String lastAction = "";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Repeated ML_NO_BLUETOOTH_ADAPTER broadcasts are ignored, so bluetoothDown fires once
            // until another action arrives in between.
            if(lastAction.equals(action) && action.equals("ML_NO_BLUETOOTH_ADAPTER")) {
                return;
            }

            lastAction = action;

            if(action != null && action.equals("ML_BLUETOOTH_READY")) {
                getTag();
                // Also set here, not only in onServiceConnected, so any ML_BLUETOOTH_READY
                // broadcast marks the SDK ready.
                ready = true;
                if(MLBluetoothSDK.scannerDelegate != null) {
                    MLBluetoothSDK.scannerDelegate.bluetoothReady();
                } else {
                    Log.e(getTag(), "LockScannerDelegate is null - set this to get the SDK to work");
                }
            }

            if(action != null && action.equals("ML_NO_BLUETOOTH_ADAPTER")) {
                getTag();

                // Clearing ready makes startScanning refuse until a new ready broadcast arrives.
                ready = false;
                stopScanning(); //no state - don't keep trying.



                if(MLBluetoothSDK.scannerDelegate != null) {
                    MLBluetoothSDK.scannerDelegate.bluetoothDown();
                }
            }

        }
    };



    /**
     * Receives the Scanner instance through its local binder after bindService.
     */
    private final ServiceConnection scannerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Scanner.LocalBinder binder = (Scanner.LocalBinder) service;
            scanner = binder.getService();
            //make sure the bluetooth adapter is available before reporting ready
            if(scanner.setBluetoothAdapter()) {
                ready = true;
                LocalBroadcastManager.getInstance(MLBluetoothSDK.getMLContext()).sendBroadcast(new Intent("ML_BLUETOOTH_READY"));
            } else {
                if(MLBluetoothSDK.scannerDelegate != null){
                    MLBluetoothSDK.scannerDelegate.bluetoothDown();
                }
            }
            // The network callback is attached only if a delegate exists when the connection is
            // made.
            if(MLBluetoothSDK.scannerDelegate != null) {
                scanner.setNetworkCallback(new MLNetworkCallback(scannerDelegate));
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the scanner reference stays, but startScanning still
            // refuses because ready is false.
            ready = false;
        }
    };

}
