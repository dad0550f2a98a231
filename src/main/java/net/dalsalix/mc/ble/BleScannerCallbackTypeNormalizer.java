/*
 * Adapts a BleScanner that may report devices as first/last match events into a stream of repeated
 * AllMatches callbacks. AllMatches results pass straight through to the caller. Each
 * FirstAndLastMatch result starts a loop that resends that result every callbackIntervalMs until
 * it is cancelled. One cancellation source per device address is kept in a map, so a newer result
 * for the same address replaces the older loop. onDeviceLost and closing the returned registration
 * cancel loops, and lost-device events are not forwarded.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.HashMap;
import java.util.Map;

public class BleScannerCallbackTypeNormalizer implements BleScanner {
    /**
     * Delay between repeated callbacks; at 1000 ms a device is reported about once per second
     * while its loop runs.
     */
    private final int callbackIntervalMs = 1000;
    private final BleScanner inner;

    public BleScannerCallbackTypeNormalizer(BleScanner inner)
    {
        this.inner = inner;
    }

    @Override
    public ObserverRegistration scan(ScanResultCallback callback) {
        // Created per scan call and shared by the inner callback and the returned registration;
        // keys are device addresses.
        Map<String, CancellationTokenSource> sourcesByAddress = new HashMap<>();

        ObserverRegistration innerScanRegistration = this.inner.scan(new ScanResultCallback() {

            // Each pass checks the token, sends the stored result as AllMatches, then waits. A
            // completed delay continues the loop, and any failure of the delay ends it. The same
            // scanResult object is resent each time, so repeats carry the data from when the loop
            // started.
            private CancellationTokenSource observeDevice(GenericScanResult scanResult) {
                CancellationTokenSource scanLoopCts = new CancellationTokenSource();
                CancellationToken scanLoopToken = scanLoopCts.getToken();

                Async.loopAsync(() -> Async.firstAsync(() -> {
                    if (scanLoopToken.isCancellationRequested()) {
                        return Async.PromiseFromResult(LoopResult.Break);
                    }

                    callback.onScanResult(scanResult, CallbackType.AllMatches);

                    return Async.delayAsync(callbackIntervalMs, scanLoopToken)
                            .asConst(LoopResult.Continue)
                            .catchOnUi(ex -> LoopResult.Break);
                }))
                .conclude();

                // The caller keeps this source and requests cancellation on it to stop the loop.
                return scanLoopCts;
            }

            @Override
            public void onScanResult(GenericScanResult scanResult, CallbackType callbackType) {
                switch (callbackType) {
                    case AllMatches:
                        // Forward scan results directly.
                        callback.onScanResult(scanResult, callbackType);
                        break;

                    // Removing and cancelling the old source first keeps at most one loop per
                    // address. For example, a second FirstAndLastMatch for the same device stops
                    // the first loop before a new loop starts with the newer result.
                    case FirstAndLastMatch:
                        // Cancel the previous re-trigger loop for this device, if any.
                        CancellationTokenSource existingCts = sourcesByAddress.remove(scanResult.getAddress());

                        if (existingCts != null) {
                            existingCts.requestCancellation();
                        }

                        // Start re-triggering scan result events.
                        CancellationTokenSource scanLoopCts = observeDevice(scanResult);

                        if (scanLoopCts != null) {
                            sourcesByAddress.put(scanResult.getAddress(), scanLoopCts);
                        }

                        // Intentionally ignore, since we re-trigger them.
                        break;

                    // Any other callback type is dropped.
                    default:
                        break;
                }
            }

            @Override
            public void onDeviceLost(String address) {
                // No need to forward, since we don't inform about lost devices.

                // Cancel device scan tasks.
                CancellationTokenSource cts = sourcesByAddress.remove(address);

                // An address with no running loop gives null from remove, so nothing is cancelled.
                if (cts != null) {
                    cts.requestCancellation();
                }
            }
        });

        // The inner scan is closed first, then every remaining loop is cancelled and the map is
        // emptied.
        return () -> {
            innerScanRegistration.close();

            for (CancellationTokenSource cts : sourcesByAddress.values()) {
                cts.requestCancellation();
            }

            sourcesByAddress.clear();
        };
    }
}
