/*
 * Wraps the lock SDK so the app can sign users in and out, scan for nearby Bluetooth locks and
 * trigger one, reporting back through plain callbacks and string codes. The constructor builds
 * every SDK manager from one factory and registers the instance as the token refresh handler, so
 * the SDK later calls refreshAuthenticationAsync with the tokens that loginTapkeyUsers stored in
 * userIdAccessTokens. Login and logout run their async calls on the UI thread, count the pending
 * ones and refresh local keys once the last one finishes. startScan and stopScan share two
 * observer registrations, and operate only finds locks the scanner has already seen, so a scan
 * must be running or have run first.
 */
package ai.unloc.unloc._old_tapkeyLegacy;

import android.app.Application;
import android.util.Log;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The type Tapkey service.
 */
public class TapkeyService implements TokenRefreshHandler {
    /**
     * Log tag shared by every message in this class; all of them are written at error level.
     */
    private static final String TAG = "TapkeyService";

    /**
     * The six manager fields below are set once in the constructor from the same factory and are
     * not reassigned.
     */
    private UserManager userManager;
    private NotificationManager notificationManager;
    private KeyManager keyManager;
    private BleLockScanner bleLockScanner;
    private BleLockCommunicator bleLockCommunicator;
    private CommandExecutionFacade commandExecutionFacade;
    /**
     * Latest access token per user id, written by loginTapkeyUsers and read by
     * refreshAuthenticationAsync when the SDK asks for a new token.
     */
    private Map<String, String> userIdAccessTokens = new HashMap<>();
    /**
     * Held while startScan is active; stopScan closes it and sets it back to null.
     */
    private ObserverRegistration foregroundScanRegistration;
    /**
     * Observer on lock changes added by startScan; stopScan closes it and clears it to null.
     */
    private ObserverRegistration locksObserverRegistration;

    /**
     * The interface Operate callbacks.
     */
    public interface OperateCallbacks {
        /**
         * Status.
         *
         * @param status the status
         */
        void status(String status);

        /**
         * Callback.
         *
         * @param succeeded    the succeeded
         * @param errorMessage the error message
         */
        void callback(Boolean succeeded, String errorMessage);
    }

    /**
     * The interface Start scan callbacks.
     */
    public interface StartScanCallbacks {
        /**
         * Callback.
         *
         * @param lockData the lock data
         */
        void callback(Map<String, Object> lockData);
    }

    /**
     * Instantiates a new Tapkey service.
     *
     * @param application the application
     */
    public TapkeyService(Application application) {
        // Passing this as the token refresh handler is what makes the SDK call
        // refreshAuthenticationAsync and onRefreshFailed on this instance.
        TapkeyServiceFactory factory = new TapkeyServiceFactoryBuilder(application)
                .setTokenRefreshHandler(this)
                .build();

        userManager = factory.getUserManager();
        notificationManager = factory.getNotificationManager();
        keyManager = factory.getKeyManager();
        bleLockScanner = factory.getBleLockScanner();
        bleLockCommunicator = factory.getBleLockCommunicator();
        commandExecutionFacade = factory.getCommandExecutionFacade();

        // Logs the keys of any users who are already signed in when the service is created.
        printLocalKeys();

        // Debugging:

        bleLockScanner.getLocksChangedObservable().addObserver(locks -> {
            // Reads the scanner's current lock map again rather than using the observer argument,
            // then logs each lock's address and id.
            Log.e(TAG, "bleLockScanner.observe: x" + bleLockScanner.getLocks().size());
            for (BleLock lock : bleLockScanner.getLocks().values()) {
                Log.e(TAG, "bleLockScanner.observe: '" + lock.getBluetoothAddress() + "' '" + lock.getIncompleteLockId() + "'");
            }
        });
    }

    /**
     * Maps an SDK result code to the lower camel case string handed to OperateCallbacks.callback;
     * for example LockDateTimeInvalid becomes lockDateTimeInvalid, and any code not listed here
     * falls through to unknownError.
     */
    private String errorMessageFromCode(CommandResult.CommandResultCode resultCode) {
        switch (resultCode) {
            case Ok:
                return "ok";
            case WrongLockMode:
                return "wrongLockMode";
            case LockVersionTooOld:
                return "lockVersionTooOld";
            case LockVersionTooYoung:
                return "lockVersionTooYoung";
            case LockNotFullyAssembled:
                return "lockNotFullyAssembled";
            case ServerCommunicationError:
                return "serverCommunicationError";
            case LockDateTimeInvalid:
                return "lockDateTimeInvalid";
            case TemporarilyUnauthorized:
                return "temporarilyUnauthorized";
            case Unauthorized_NotYetValid:
                return "unauthorized_notYetValid";
            case Unauthorized:
                return "unauthorized";
            case LockCommunicationError:
                return "lockCommunicationError";
            case UnknownTagType:
                return "unknownTagType";
            case UserSpecificError:
                return "userSpecificError";
            case TechnicalError:
                return "technicalError";
        }
        return "unknownError";
    }

    /**
     * The result is the fixed string unknownException for every exception, and operate passes it
     * straight to its caller.
     */
    private String errorMessageFromException(Exception e) {
        if (e instanceof AsyncException) {
            AsyncException asyncException = (AsyncException) e;
            // Unwraps the synchronous exception that the async wrapper carries, so the SDK's own
            // exception type can be checked.
            Exception syncException = asyncException.getSyncSrcException();
            if (syncException != null && syncException instanceof TkException) {
                TkException tkException = (TkException) syncException;
                tkException.getErrorCode();
            }
        }

        return "unknownException";
    }

    /**
     * Starts one async local key query per signed-in user, with its result handled on the UI
     * thread; the method returns before any of them finish.
     */
    private void printLocalKeys() {
        List<String> userIds = userManager.getUsers();

        for (String userId : userIds) {
            keyManager.queryLocalKeysAsync(userId, CancellationTokens.None)
                    .continueOnUi(keys -> {
                        // A null or empty key list is logged the same way, as NO_ARRAY.
                        if (keys == null || keys.size() == 0) {
                            Log.e(TAG, "printLocalKeys: -NO_ARRAY -SUCCESS");
                        } else {
                            Log.e(TAG, "printLocalKeys: " + keys.size() + " -SUCCESS");
                            for (KeyDetails key : keys) {
                                Log.e(TAG, " - grantId: " + key.getGrantId());
                            }
                        }

                        // The continuations return null because only their logging matters;
                        // conclude ends each chain.
                        return null;
                    }).catchOnUi((Exception e) -> {
                        Log.e(TAG, "printLocalKeys: -FAILURE", e);
                        return null;
                    }).conclude();
        }
    }

    /**
     * Sends one lock to the scan callback as a map with incompleteLockId (Base64 of the raw
     * bytes), bluetoothAddress and rssi, then logs the same lock in detail.
     */
    private void pushScanResult(final BleLock lock, final StartScanCallbacks callbacks) {
        // The callback we provide to push back data
        Map<String, Object> lockData = new HashMap<>();
        lockData.put("incompleteLockId", Base64.getEncoder().encodeToString(lock.getIncompleteLockId()));
        lockData.put("bluetoothAddress", lock.getBluetoothAddress());
        lockData.put("rssi", lock.getRssi());
        callbacks.callback(lockData);

        // Log the lock details
        StringBuilder sbIncompleteLockId = new StringBuilder();
        for (byte b : lock.getIncompleteLockId()) {
            // Each byte becomes two lowercase hex digits with a leading zero, so a byte of 10 is
            // written as 0a; this hex form only goes to the log.
            sbIncompleteLockId.append(String.format("%02x", b));
        }
        String incompleteLockIdHex = sbIncompleteLockId.toString();
        String incompleteLockId64 = Base64.getEncoder().encodeToString(lock.getIncompleteLockId());

        Log.e(TAG, "scan: bluetoothAddress: " + lock.getBluetoothAddress());
        Log.e(TAG, "scan: incompleteLockIdHex: " + incompleteLockIdHex);
        Log.e(TAG, "scan: incompleteLockId64: " + incompleteLockId64);
        Log.e(TAG, "scan: isLockIdComplete: " + lock.isLockIdComplete());
        Log.e(TAG, "scan: rssi: " + lock.getRssi());
        Log.e(TAG, "scan: lastSeen: " + lock.getLastSeen());
    }

    /**
     * Refreshes key state by polling for notifications, and prints the local keys afterwards
     * whether the poll succeeds or fails.
     */
    private void refreshLocalKeys() {
        Log.e(TAG, "refreshLocalKeys:");

        // Poll for notifications, then print the local keys either way.
        notificationManager.pollForNotificationsAsync(CancellationTokens.None).continueOnUi(x -> {
            Log.e(TAG, "refreshLocalKeys: pollForNotificationsAsync -SUCCESS");
            printLocalKeys();
            return null;
        }).catchOnUi(e -> {
            Log.e(TAG, "refreshLocalKeys: pollForNotificationsAsync -FAILURE", e);
            printLocalKeys();
            return null;
        }).conclude();
    }

    /**
     * Login Tapkey users.
     *
     * @param operatedUsers map of user data maps, each with "tapkeyUserId" and "accessToken" entries
     */
    public void loginTapkeyUsers(Map operatedUsers) {
        // An empty map returns at once, so no tokens are updated and no key refresh runs.
        if (operatedUsers.size() == 0) {
            Log.e(TAG, "loginTapkeyUsers: NO USERS, SKIP!");
            return;
        }

        // Validate incoming access tokens data
        for (Object userData : operatedUsers.values()) {
            if (userData == null || !(userData instanceof Map)) {
                Log.e(TAG, "loginTapkeyUsers: ERROR: NO USER DATA!");
                return;
            }

            Map userDataMap = (Map) userData;

            Object tapkeyUserId = userDataMap.get("tapkeyUserId");

            if (tapkeyUserId == null || !(tapkeyUserId instanceof String)) {
                Log.e(TAG, "loginTapkeyUsers: ERROR: NO TAPKEY USER ID!");
                return;
            }

            Object accessToken = userDataMap.get("accessToken");

            if (accessToken == null || !(accessToken instanceof String)) {
                Log.e(TAG, "loginTapkeyUsers: ERROR: NO ACCESS TOKEN");
                return;
            }
        }

        // Get already logged in users
        List<String> loggedInUserIds = userManager.getUsers();

        Log.e(TAG, "loginTapkeyUsers: LOGGED IN USERS: x" + loggedInUserIds.size());

        // Update the access tokens of already logged in users
        for (String loggedInUserId : loggedInUserIds) {
            Log.e(TAG, "loginTapkeyUsers: LOGGED IN USER: " + loggedInUserId);

            for (Object userData : operatedUsers.values()) {
                Map userDataMap = (Map) userData;

                String operatedUserId = (String) userDataMap.get("tapkeyUserId");
                String accessToken = (String) userDataMap.get("accessToken");

                if (loggedInUserId.equals(operatedUserId)) {
                    userManager.updateAccessToken(loggedInUserId, accessToken);
                }
            }
        }

        // Counts logins still in flight; the callback that brings it back to zero starts the
        // single key refresh.
        AtomicInteger pendingLogins = new AtomicInteger(0);

        // Login users
        for (Object userData : operatedUsers.values()) {
            Map userDataMap = (Map) userData;

            final String userId = (String) userDataMap.get("tapkeyUserId");
            String accessToken = (String) userDataMap.get("accessToken");

            // Save the latest access tokens for use from refreshAuthenticationAsync
            userIdAccessTokens.put(userId, accessToken);

            // Skip logging in an user that is already logged-in
            if (loggedInUserIds.contains(userId)) {
                continue;
            }

            Log.e(TAG, "loginTapkeyUsers: TRY TO LOG IN " + userId);

            // Incremented before the login starts, so a callback that ends quickly can't bring the
            // count to zero while other logins in this loop are still to be started.
            pendingLogins.incrementAndGet();

            // Recording the id here makes a second entry with the same tapkeyUserId skip the login
            // instead of starting it twice.
            loggedInUserIds.add(userId);

            // Log the user in
            userManager.logInAsync(accessToken, CancellationTokens.None).continueOnUi(x -> {
                Log.e(TAG, "loginTapkeyUsers: TRY TO LOG IN " + userId + " -SUCCESS");
                // Success and failure both decrement, so the refresh runs once after the last
                // login whatever its outcome; for example, two new users give a count of 2, and
                // the refresh fires when the second one finishes.
                if (pendingLogins.decrementAndGet() == 0) {
                    refreshLocalKeys();
                }
                return null;
            }).catchOnUi(e -> {
                Log.e(TAG, "loginTapkeyUsers: TRY TO LOG IN " + userId + " -FAILURE");
                Log.e(TAG, "Exception during login ", e);
                if (pendingLogins.decrementAndGet() == 0) {
                    refreshLocalKeys();
                }
                return null;
            }).conclude();
        }

        // Reached with zero when every input user was already signed in, for example a single user
        // A who is already logged in; no async call would fire the refresh, so it is started here.
        if (pendingLogins.get() == 0) {
            refreshLocalKeys();
        }
    }

    /**
     * Logout tapkey users.
     *
     * @param formerTapkeyUsers the former tapkey users
     */
    public void logoutTapkeyUsers(List formerTapkeyUsers) {
        // An empty list returns at once and does not refresh the keys.
        if (formerTapkeyUsers.size() == 0) {
            Log.e(TAG, "logoutTapkeyUsers: NO USERS, SKIP!");
            return;
        }

        // Starts at the list size; each logout callback decrements it, and the one that reaches
        // zero triggers the only refresh, whether the logouts succeeded or failed.
        AtomicInteger pendingLogouts = new AtomicInteger(formerTapkeyUsers.size());

        for (Object userData : formerTapkeyUsers) {
            Log.e(TAG, "logoutTapkeyUsers: TRY TO LOG OUT " + userData);

            // Each entry must be a user id String, because it is cast directly for the SDK call.
            userManager.logOutAsync((String) userData, CancellationTokens.None).continueOnUi(x -> {
                Log.e(TAG, "loginTapkeyUsers: TRY TO LOG OUT " + userData + " -SUCCESS");

                if (pendingLogouts.decrementAndGet() == 0) {
                    refreshLocalKeys();
                }

                return null;
            }).catchOnUi(e -> {
                Log.e(TAG, "loginTapkeyUsers: TRY TO LOG OUT " + userData + " -FAILURE");
                Log.e(TAG, "Exception during logout ", e);

                if (pendingLogouts.decrementAndGet() == 0) {
                    refreshLocalKeys();
                }

                return null;
            }).conclude();
        }
    }

    // Called by Tapkey library
    @Override
    public void onRefreshFailed(String userId) {
        Log.e(TAG, "onRefreshFailed: " + userId);
    }

    /**
     * Operate.
     *
     * @param incompleteLockId the incomplete lock id
     * @param callbacks        the callbacks
     */
    public void operate(String incompleteLockId, OperateCallbacks callbacks) {
        // Succeeds only for a lock that the scanner already knows; it reports lockNotNearby
        // otherwise, so a scan has to have seen the lock first.
        Log.e(TAG, "operate:");

        for (BleLock lock : bleLockScanner.getLocks().values()) {
            Log.e(TAG, "operate: locks: '" + lock.getBluetoothAddress() + "' '" + lock.getIncompleteLockId() + "'");
        }

        // incompleteLockId is the same Base64 string that pushScanResult sends to the scan
        // callback.
        BleLock lock = bleLockScanner.getLock(incompleteLockId);

        if (lock == null) {
            // Lock could not be found!
            callbacks.callback(false, "lockNotNearby");
            return;
        }

        String bluetoothAddress = lock.getBluetoothAddress();

        Log.e(TAG, "operate: execute command: '" + incompleteLockId + "' '" + bluetoothAddress + "'");

        // Progress runs in order: connecting now, then triggering once the SDK hands over a
        // connection, then exactly one final callback.
        callbacks.status("connecting");

        // The lambda runs inside the connection that the communicator opens to this address and
        // returns the trigger promise, which the SDK completes with the command result.
        bleLockCommunicator.executeCommandAsync(bluetoothAddress, null, tlcpConnection -> {
            callbacks.status("triggering");
            return commandExecutionFacade.triggerLockAsync(tlcpConnection, CancellationTokens.None);
        }, CancellationTokens.None).continueOnUi(commandResult -> {
            CommandResult.CommandResultCode resultCode = commandResult.getCommandResultCode();

            // A missing code is treated as TechnicalError so that the switch below never sees
            // null, which would throw.
            if (resultCode == null) {
                resultCode = CommandResult.CommandResultCode.TechnicalError;
            }

            switch (resultCode) {
                case Ok:
                    // Success is reported with an empty message; every other code is reported as
                    // failed, with its string from errorMessageFromCode.
                    callbacks.callback(true, "");
                    return true;
                default:
                    String errorMessage = errorMessageFromCode(resultCode);
                    callbacks.callback(false, errorMessage);
                    return false;
            }
        }).catchOnUi((Exception e) -> {
            // Failures thrown by the connection or trigger land here and are reported as a failed
            // call, so the caller still gets one final callback.
            Log.e(TAG, "Trigger lock failed:", e);
            String errorMessage = errorMessageFromException(e);
            callbacks.callback(false, errorMessage);
            return false;
        }).conclude();
    }

    // Called by Tapkey library
    @Override
    public Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken) {
        Log.e(TAG, "refreshAuthenticationAsync: " + userId);

        // Returns the token stored by the most recent loginTapkeyUsers call for this user, as an
        // already completed promise; an id that was never stored gives null from the map.
        String freshAccessToken = userIdAccessTokens.get(userId);

        PromiseSource<String> promiseSource = new PromiseSource<>();
        promiseSource.setResult(freshAccessToken);
        return promiseSource.getPromise();
    }

    /**
     * Start scan.
     *
     * @param callbacks the callbacks
     */
    public void startScan(StartScanCallbacks callbacks) {
        Log.e(TAG, "startScan!");

        // The observer runs on every change to the lock set and pushes every lock it receives, not
        // only the changed ones, so the same lock can reach the callback many times.
        locksObserverRegistration = bleLockScanner.getLocksChangedObservable().addObserver(locks -> {
            for (BleLock lock : locks.values()) {
                pushScanResult(lock, callbacks);
            }
        });

        // Push the locks that are already known

        for (BleLock lock : bleLockScanner.getLocks().values()) {
            pushScanResult(lock, callbacks);
        }

        // The foreground scan is started last, after the observer is in place to receive what it
        // finds.
        foregroundScanRegistration = bleLockScanner.startForegroundScan();
    }

    /**
     * Stop scan.
     */
    public void stopScan() {
        Log.e(TAG, "stopScan!");

        // Both registrations are closed and cleared, so calling stopScan again, or before any
        // startScan, does nothing.
        if (foregroundScanRegistration != null) {
            foregroundScanRegistration.close();
            foregroundScanRegistration = null;
        }

        if (locksObserverRegistration != null) {
            locksObserverRegistration.close();
            locksObserverRegistration = null;
        }
    }
}
