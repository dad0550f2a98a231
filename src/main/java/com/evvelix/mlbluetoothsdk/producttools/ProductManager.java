/*
 * Holds one product's connection state and a queue of lock commands, and decides what is sent
 * next. nextCommand validates the head of the queue and rejects failures through each command's
 * own callback. When the queue is empty it chooses between a keep-alive and a disconnect, based on
 * pending time sync, a firmware update and the keep-alive window that addStateChecks opens.
 * addStateChecks runs time management through ProductTimeManager and then audit upload and
 * encounter logging, while counted keep-alives periodically start the telemetry chain in
 * requestLockCounter. startMonitoringState runs a one-second timer on a shared looper thread that
 * reports the product awake and later asleep.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.os.CountDownTimer;
import android.os.Handler;

import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.commands.Disconnect;
import com.evvelix.mlbluetoothsdk.commands.KeepAlive;
import com.evvelix.mlbluetoothsdk.commands.StartSession;
import com.evvelix.mlbluetoothsdk.commands.memory.FirmwareUpdateCommand;
import com.evvelix.mlbluetoothsdk.database.LockCounterData;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAllowedError;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAvailableError;
import com.evvelix.mlbluetoothsdk.errors.MLHardwareDoesNotSupport;
import com.evvelix.mlbluetoothsdk.errors.MLInputIncorrectException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.lockstate.LockStateManager;
import com.evvelix.mlbluetoothsdk.lockstate.ProductReadStates;
import com.evvelix.mlbluetoothsdk.lockstate.Visibility;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexResponse;
import com.evvelix.mlbluetoothsdk.security.AuditTrailUploader;
import com.evvelix.mlbluetoothsdk.utility.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ProductManager {
    /**
     * Number of one-second state-timer ticks counted down after startMonitoringState; the timer
     * reports asleep once stateCounter reaches zero.
     */
    public static final int ASLEEP_INTERVAL = 7;
    public int firmwareCounter;
    public Date lockTime;
    /**
     * Set by doFirmwareUpdate; while true, nextCommand keeps sending keep-alives instead of
     * disconnecting and stops counting them, and ackFWUpdates skips validation.
     */
    public boolean inFirmwareUpdate;
    /**
     * FIFO of pending commands; the head stays queued while it is being sent and leaves only
     * through popCurrentCommand, or through nextCommand when it fails validation.
     */
    final LinkedBlockingQueue<BaseCommand> commandQueue;
    LockCounter lockCounter;
    MLProduct product;
    /**
     * Guards requestLockCounter so only one telemetry chain runs at a time; cleared on each
     * failure path and when no limit arrives.
     */
    boolean telemetryPending = false;
    public List<MLCommandCallback<Integer>> rssiPendingCallbackList = new ArrayList<>();
    /**
     * Audit counter resolved once by resolveAuditCounter; once set, requestLockCounter skips the
     * web lookup.
     */
    Integer cachedAuditCounter;

    private final ProductTimeManager timeManager;
    private final ProductAuditTrailManager auditTrailManager;
    private final ProductEncounterManager encounterManager;
    private final FirmwareManager firmwareManager;
    /**
     * Counts down once per keep-alive sent outside bootloader mode and firmware update; each value
     * divisible by three triggers telemetry and a state read.
     */
    private final AtomicInteger keepAliveCounter;
    private final AtomicInteger stateCounter;
    /**
     * Start of the keep-alive window used by nextCommand; addStateChecks must set it before
     * nextCommand runs.
     */
    private Date connectTime;
    /**
     * True while time management is in flight, so nextCommand keeps the link alive instead of
     * disconnecting.
     */
    private boolean timeSyncPending;

    /**
     * volatile because the timer looper thread writes it and startMonitoringState reads it under
     * the lock.
     */
    private volatile boolean monitoringActive = false;

    public ProductManager(MLProduct product) {
        this.product = product;
        commandQueue = new LinkedBlockingQueue<>();
        timeManager = new ProductTimeManager(this);
        auditTrailManager = new ProductAuditTrailManager(this);
        encounterManager = new ProductEncounterManager(this);
        firmwareManager = new FirmwareManager(this.product);
        keepAliveCounter = new AtomicInteger(product.getKeepAliveIntervalSeconds() + 1);
        stateCounter = new AtomicInteger(ASLEEP_INTERVAL);
    }

    /**
     * Any exception while checking, such as a missing SDK context, counts as no network.
     */
    private static boolean hasNetwork() {
        try {
            return MLBluetoothSDK.getMLContext() != null
                    && MLBluetoothSDK.haveNetworkConnection();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Keep-alive results in auto-disconnect mode are discarded here.
     */
    private static void onKeepAliveResult(String address, Exception error) {
    }

    private static void onAuditResult(String address, Exception error) {
    }

    private static void onDisconnectError(String address, Exception error) {
    }

    /**
     * Third step of the telemetry chain: reads the lock's firmware counter and hands it, together
     * with the resolved audit counter as limit, to applyFirmwareCounter; the error from the audit
     * step is not inspected.
     */
    private void handleFirmwareCounter(final MLProduct product,
                                       final Integer limit,
                                       Exception unusedError) {
        product.readFirmwareCounter((counter, error) -> applyFirmwareCounter(
                limit,
                product,
                counter,
                error));
    }

    /**
     * Picks the highest known audit index: the server value when a response came back, otherwise
     * the stored lockCounter value, raised to the product's own index if that is larger. Example:
     * stored 40, server 55 and product 60 give 60; a failed server call with a null product index
     * gives 40. The error argument is not checked, so a null response alone selects the stored
     * value, and lockCounter must already be set, which requestLockCounter does first.
     */
    private void resolveAuditCounter(MLProduct product,
                                     MLCommandCallback callback,
                                     AuditEventIndexResponse response,
                                     Exception error) {
        int counterValue = lockCounter.auditTrailCounter;
        if (response != null) {
            counterValue = response.auditEventIndex;
        }

        Number productIndex = product.auditTrailIndex;
        if (productIndex != null && productIndex.intValue() > counterValue) {
            counterValue = product.auditTrailIndex.intValue();
        }

        // Caching here lets later telemetry rounds use this value without calling the server.
        this.cachedAuditCounter = counterValue;

        callback.result(counterValue, null);
    }

    /**
     * Final step: on success it stores the firmware counter and, when a limit is present, passes
     * both counters to readAndSendTrail and saves the index that comes back; on an error or with
     * no limit, the chain ends and telemetryPending is released.
     */
    private void applyFirmwareCounter(final Integer limit,
                                      final MLProduct product,
                                      Integer updatedCounter,
                                      Exception error) {
        if (error == null) {
            firmwareCounter = updatedCounter;
            if (limit == null) {
                telemetryPending = false;
            } else {
                auditTrailManager.readAndSendTrail(firmwareCounter, limit,
                        (audit, auditError) ->
                                updateAuditIndex(product, audit, auditError)
                );
            }
        } else {
            telemetryPending = false;
        }
    }

    /**
     * Persists the audit index reported by readAndSendTrail; on failure the stored index stays
     * unchanged.
     */
    private static void updateAuditIndex(MLProduct product, Integer audit, Exception nextError) {
        if (nextError == null) {
            LockCounterData.updateLockCounterAuditTrailIndex(
                    product.deviceId,
                    audit);
        }
    }

    /**
     * Starts firmware validation once per lock. locks serves as the set of device ids already
     * handled, and the id is added before the server check starts, so a repeated call during
     * verification does nothing. Nothing happens during an update or if the manager cannot be
     * read, and the same list is passed on to VerifyUpdateCallback.
     */
    public void ackFWUpdates(List<String> locks) {
        FirmwareManager manager = firmwareManager;
        boolean updating;
        try {
            updating = manager.product.getManager().inFirmwareUpdate;
        } catch (Exception e) {
            return;
        }
        // Validate the installed firmware once for each lock not yet in the list
        if (!updating && !locks.contains(manager.product.deviceId)) {
            locks.add(manager.product.deviceId);
            MLFirmwareUpdateStatus status = manager.updateStatus;
            // The delegate sees the Validating state before the server verification is requested.
            status.state = MLFirmwareUpdateState.Validating;
            manager.product.delegate.firmwareUpdateStatusUpdate(manager.product, status);
            VESdkWebClient.getClient().verifyFirmwareUpdate(manager.product.deviceId,
                    manager.product.firmwareVersion.intValue(),
                    new FirmwareManager.VerifyUpdateCallback(manager, locks));
        }
    }

    /**
     * Runs at connect: it restarts the keep-alive window and counter, then, outside bootloader
     * mode, reads and corrects the lock time and, once a date is known, uploads audit trails and
     * logs an encounter. In bootloader mode time sync is skipped and timeSyncPending keeps its
     * earlier value.
     */
    public void addStateChecks() {
        connectTime = new Date();

        keepAliveCounter.set(product.getKeepAliveIntervalSeconds() + 1);

        if (product.inBootLoaderMode) {
            return;
        }

        // Set before the time commands are queued, so nextCommand sends keep-alives rather than
        // disconnecting while they complete.
        timeSyncPending = true;

        // Cleared so that lockTime stays null until this connection's time management reports, and
        // remains null if it fails.
        product.manager.lockTime = null;

        ProductManager owner = this;

        timeManager.performTimeManagement(new MLCommandCallback<Date>() {
            @Override
            public void result(Date date, Exception error) {
                if (error != null) {
                    error.printStackTrace();
                }

                owner.product.manager.lockTime = date;

                // With no date, as when the read failed, both upload and encounter logging are
                // skipped.
                if (date != null) {
                    if (hasNetwork()
                            && LicenseManager.isCommandAllowed(
                            CommandType.EnableTelemetry)) {

                        // The scanner delegate receives uploaded audit events only when
                        // ReceiveAuditEvents is licensed; otherwise the upload still runs without
                        // a delegate.
                        if (LicenseManager.isCommandAllowed(
                                CommandType.ReceiveAuditEvents)) {

                            AuditTrailUploader.uploadAll(
                                    MLBluetoothSDK.getScannerDelegate(),
                                    ProductManager::onAuditResult);
                        } else {
                            AuditTrailUploader.uploadAll(
                                    null, ProductManager::onAuditResult);
                        }
                    }

                    // Encounter logging needs only the telemetry license, not a network
                    // connection.
                    if (LicenseManager.isCommandAllowed(CommandType.EnableTelemetry)) {
                        if (owner.product.manager.lockTime != null) {
                            encounterManager.logEncounter(
                                    owner.product.manager.lockTime,
                                    new MLCommandCallback() {
                                        @Override
                                        public void result(Object value,
                                                           Exception error) {
                                            if (error != null) {
                                                error.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }

                // Reached on every result, error included, so the keep-alive hold from
                // timeSyncPending always ends.
                timeSyncPending = false;
            }
        });
    }

    public void clearCommandList() {
        commandQueue.clear();
    }

    /**
     * Removes every queued FirmwareUpdateCommand and keeps the remaining commands in order;
     * matches are collected first and then removed in one call, and exceptions are logged rather
     * than thrown.
     */
    public void clearFirmwareUpdateCommands() {
        List<BaseCommand> commands2AvoidConcurrentMods =
                new ArrayList<>();
        try {
            for (BaseCommand command : this.commandQueue) {
                if (command instanceof FirmwareUpdateCommand) {
                    commands2AvoidConcurrentMods.add(command);
                }
            }
            this.commandQueue.removeAll(commands2AvoidConcurrentMods);
        } catch (Exception ignore) {
            Logger.debugException(ignore);
        }
    }

    /**
     * The flag is set before the update starts, so the first nextCommand call during the update
     * already keeps the link alive.
     */
    public void doFirmwareUpdate(int version) {
        inFirmwareUpdate = true;
        firmwareManager.doFirmwareUpdate(product, version);
    }

    /**
     * Telemetry chain: load the stored lock counter, resolve the audit counter from cache or
     * server, read the firmware counter, then send the audit trail. Returns at once if a chain is
     * already running or telemetry is not licensed.
     */
    final void requestLockCounter(final MLProduct product) {
        if (this.telemetryPending) {
            return;
        }
        if (LicenseManager.isCommandAllowed(CommandType.EnableTelemetry)) {
            this.telemetryPending = true;
            ProductManager owner = this;
            LockCounterData.getLockCounter(
                    this.product.deviceId,
                    new MLCommandCallback<LockCounter>() {
                        @Override
                        public void result(LockCounter lc, Exception error) {
                            if (error != null) {
                                owner.telemetryPending = false;
                            } else {
                                owner.lockCounter = lc;

                                // The value this callback receives is the resolved audit counter,
                                // which handleFirmwareCounter uses as the limit.
                                final MLCommandCallback<Integer> callback =
                                        (limit, error1) ->
                                                handleFirmwareCounter(
                                                        product,
                                                        limit,
                                                        error1);
                                if (owner.cachedAuditCounter != null) {
                                    callback.result(
                                            owner.cachedAuditCounter,
                                            null);
                                } else {
                                    VESdkWebClient.getClient().getWebsAuditCounter(
                                            product.deviceId,
                                            (response, error1) ->
                                                    resolveAuditCounter(
                                                            product,
                                                            callback,
                                                            response,
                                                            error1));
                                }
                            }
                        }
                    });
        }
    }

    public boolean hasCommands() {
        return this.commandQueue != null && !this.commandQueue.isEmpty();
    }

    /**
     * Returns the head of the queue once it passes validation and leaves it queued for the caller
     * to pop after sending. Each rejected command receives its error through its own callback and
     * is dropped. connectTime must already be set by addStateChecks.
     */
    public BaseCommand nextCommand() {
        BaseCommand command;
        boolean commandIsGood = false;

        // End of the keep-alive window: with a 30-second interval and a connect at time T,
        // keep-alives continue until T+30s when autoDisconnect is off.
        Date sleepTime = new Date(
                connectTime.getTime() + product.getKeepAliveIntervalSeconds() * 1000L);

        // Loops until a valid command is at the head of the queue; an empty queue
        // gets a keep-alive or a disconnect queued instead.
        do {
            if (commandQueue.size() > 0) {
                command = commandQueue.peek();

                commandIsGood = false;
                if (command != null) {
                    // In bootloader mode only firmware update, session start, disconnect and
                    // keep-alive commands may run; any other command fails with
                    // MLCommandNotAvailableError and is not validated.
                    if (this.product.inBootLoaderMode
                            && !(command instanceof FirmwareUpdateCommand ||
                            command instanceof StartSession ||
                            command instanceof Disconnect || command instanceof KeepAlive)) {
                        command.callback.result(null, new MLCommandNotAvailableError());
                    } else {

                        ValidationState validationState = command.isValid(this.product);
                        if (validationState == ValidationState.Valid) {
                            commandIsGood = true;
                        } else {
                            if (validationState == ValidationState.InputNotValid) {
                                command.callback.result(null, new MLInputIncorrectException("Input failed validation"));
                            } else if (validationState == ValidationState.CommandNotAllowed) {
                                command.callback.result(null, new MLCommandNotAllowedError());
                            } else if (validationState == ValidationState.HardwareDoesNotSupport) {
                                command.callback.result(null, new MLHardwareDoesNotSupport());
                            } else {
                                command.callback.result(null, new Exception("Unexpected validation error"));
                            }
                        }
                    }
                }

                if (!commandIsGood) {
                    popCurrentCommand();
                } else {
                    // A command about to be sent resets the product's visibility state.
                    Visibility.resetVisibility(this.product);
                }
            } else {
                // Keep the connection alive while waiting for the time management results,
                // during a firmware update, or while the app keeps the connection open
                // within the keep-alive interval.
                boolean sendKeepAlive = (timeSyncPending || inFirmwareUpdate) || (!this.product.autoDisconnect && new Date().before(sleepTime));

                if (sendKeepAlive) {
                    // With autoDisconnect off, the app's keepAliveCallback receives the result;
                    // otherwise the result is discarded.
                    this.product.keepAlive(!this.product.autoDisconnect
                            ? this.product.keepAliveCallback
                            : (address, error) ->
                            onKeepAliveResult(address, error));

                    if (!this.product.inBootLoaderMode && !this.inFirmwareUpdate) {
                        keepAliveCounter.decrementAndGet();

                        // Example: with a 10-second interval the counter starts at 11, so
                        // keep-alives leave 10, then 9 (telemetry and state read), 8, 7, then 6
                        // (again), so every third keep-alive after the first triggers them.
                        if (keepAliveCounter.get() % 3 == 0) {
                            requestLockCounter(this.product);
                            ProductReadStates.read(this.product);
                        }
                    }

                } else {
                    // Set to 6 rather than ASLEEP_INTERVAL, so the state timer skips the awake
                    // announcement, which fires only at 7, and reports asleep after its remaining
                    // ticks.
                    stateCounter.set(6);
                    this.product.disconnect(
                            this.product.getSessionEndDisconnectType(),
                            (address, error) -> onDisconnectError(address, error));
                }
            }
        } while (!commandIsGood);

        return commandQueue.peek();
    }

    /**
     * Called once the head command has finished; nextCommand also uses it to drop rejected
     * commands.
     */
    public void popCurrentCommand() {
        commandQueue.poll();
    }

    public void queueCommand(BaseCommand command) {
        commandQueue.add(command);
    }

    /**
     * Each call resets the countdown and so extends the awake period; the lock lets only one timer
     * start while monitoringActive is true.
     */
    public void startMonitoringState() {
        stateCounter.set(ASLEEP_INTERVAL);

        synchronized (this) {
            if (!monitoringActive) {
                monitoringActive = true;
                ProductManager owner = this;
                // The timer is built on the LockStateManager looper thread because CountDownTimer
                // delivers its ticks through a Handler on the Looper of the thread that creates
                // it.
                new Handler(LockStateManager.timerThreads().getLooper())
                        .post(() -> owner.startStateTimer());
            }
        }
    }

    /**
     * Notifies the delegate only on an actual change, before the new state is stored.
     */
    public void updateBroadcastState(MLBroadcastState state) {
        if (product.reachability != state) {
            product.delegate.didChangeState(product, state);
            product.reachability = state;
        }
    }

    private void startStateTimer() {

        // Runs for 30000 ms with a tick each second and is restarted from onFinish until the
        // counter runs out. Trace: from 7, the first tick reports awake when autoDisconnect is off
        // and drops the counter to 6; ticks at 6 down to 1 only count; the tick that sees 0
        // reports asleep and cancels, about seven seconds after the last reset.
        CountDownTimer t = new CountDownTimer(30 * 2 * 500, 1000) {
            ProductManager owner;

            CountDownTimer init(ProductManager owner) {
                this.owner = owner;
                return this;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Rewritten on every tick, so a tick after a reset marks monitoring active again.
                owner.monitoringActive = true;
                if (owner.stateCounter.get() <= 0) {
                    owner.updateBroadcastState(MLBroadcastState.asleep);
                    owner.monitoringActive = false;
                    cancel();
                } else {
                    if (owner.stateCounter.get() == ASLEEP_INTERVAL
                            && !owner.product.autoDisconnect) {
                        owner.product.delegate.didChangeState(
                                owner.product,
                                MLBroadcastState.awake);
                        owner.product.reachability = MLBroadcastState.awake;
                    }
                }
                // Runs even after cancel, so the counter rests at -1 until startMonitoringState
                // resets it.
                owner.stateCounter.decrementAndGet();
            }

            @Override
            public void onFinish() {
                // Restarts the same timer so that monitoring continues past one 30-second run.
                start();
            }
        }.init(this);

        t.start();
    }
}
