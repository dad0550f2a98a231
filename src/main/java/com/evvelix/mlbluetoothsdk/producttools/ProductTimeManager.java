/*
 * Reads and corrects the lock's clock by queueing ReadTime, NudgeTime and WriteTime commands on
 * the owning ProductManager and chaining their callbacks. performTimeManagement reads the lock
 * time and writes the phone's time only when the two differ by a minute or more, then reads it
 * back. fixLockTime tries a nudge first and falls back to a write. In bootloader mode no command
 * is queued, and each step receives MLCommandNotAvailableError at once.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.NudgeTime;
import com.evvelix.mlbluetoothsdk.commands.ReadTime;
import com.evvelix.mlbluetoothsdk.commands.WriteTime;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAvailableError;

import java.util.Date;

public class ProductTimeManager {
    String logTag = "ProductTimeManager";
    ProductManager productManager;
    /**
     * Allowed difference between the lock and phone clocks before performTimeManagement writes the
     * time.
     */
    Long timeToleranceMs = 60000L;

    ProductTimeManager(ProductManager productManager) {
        this.productManager = productManager;
    }

    /**
     * The callback fires when the queued ReadTime completes; in bootloader mode it runs at once
     * with an error.
     */
    final void readTime(MLCommandCallback<Date> callback) {
        if (productManager.product.inBootLoaderMode) {
            callback.result(null, new MLCommandNotAvailableError());
        } else {
            productManager.queueCommand(new ReadTime(callback));
        }
    }

    /**
     * Tries NudgeTime; if that fails, writes the phone's current time and then reads back whatever
     * the lock holds. The read-back runs whether or not the write succeeded, so the caller always
     * receives the read result or its error.
     */
    public void fixLockTime(final MLCommandCallback<Date> callback) {
        final MLCommandCallback<Date> commandCallback = new MLCommandCallback<Date>() {
            @Override
            public void result(Date date, Exception error) {
                if (error != null) {
                    final MLCommandCallback<Date> writeCallback = new MLCommandCallback<Date>() {
                        @Override
                        public void result(Date date, Exception error) {
                            readTime(new MLCommandCallback<Date>() {
                                @Override
                                public void result(Date date, Exception error) {
                                    if (error != null) {
                                        // Exceptions thrown by the caller's callback on this error
                                        // path are swallowed.
                                        try {
                                            callback.result(null, error);
                                        } catch (Exception ignored) {
                                        }
                                    } else {
                                        callback.result(date, null);
                                    }
                                }
                            });
                        }
                    };
                    if (productManager.product.inBootLoaderMode) {
                        writeCallback.result(null, new MLCommandNotAvailableError());
                    } else {
                        productManager.queueCommand(new WriteTime(new Date(), writeCallback));
                    }
                } else {
                    readTime(new MLCommandCallback<Date>() {
                        @Override
                        public void result(Date date, Exception error) {
                            if (error != null) {
                                try {
                                    callback.result(null, error);
                                } catch (Exception ignored) {
                                }
                            } else {
                                callback.result(date, null);
                            }
                        }
                    });
                }
            }
        };
        if (productManager.product.inBootLoaderMode) {
            commandCallback.result(null, new MLCommandNotAvailableError());
        } else {
            productManager.queueCommand(new NudgeTime(commandCallback));
        }
    }

    /**
     * Compares the lock time with a phone time taken before ReadTime is queued, so time spent
     * waiting in the queue counts toward the difference. Example: phone 12:00:00 with lock
     * 12:00:45 differs by 45 s and is accepted, while lock 12:01:30 differs by 90 s and triggers a
     * write. A difference of exactly 60 s also triggers a write, because both comparisons are
     * strict.
     */
    public void performTimeManagement(final MLCommandCallback<Date> callback) {
        final Date startTime = new Date();
        readTime(new MLCommandCallback<Date>() {
            @Override
            public void result(Date date, Exception error) {
                if (error != null) {
                    try {
                        callback.result(null, error);
                    } catch (Exception ignored) {
                    }
                } else {
                    if (startTime.getTime() + timeToleranceMs > date.getTime()
                            && startTime.getTime() - timeToleranceMs < date.getTime()) {
                        // time is within accpetable threshoold, all done
                        callback.result(date, null);

                    } else {
                        // time needs correction
                        final MLCommandCallback<Date> writeCallback = new MLCommandCallback<Date>() {
                            @Override
                            public void result(Date writtenDate, Exception error) {
                                // A failed write reports the lock time read earlier to the caller,
                                // without an error.
                                if (writtenDate == null) {
                                    callback.result(date, null);
                                    // carry on either way
                                    error.printStackTrace();
                                } else {
                                    // now read back to get accurate time
                                    readTime(new MLCommandCallback<Date>() {
                                        @Override
                                        public void result(Date date, Exception error) {
                                            // The read-back result, date or error, goes to the
                                            // caller unchanged.
                                            if (date != null) {
                                                callback.result(date, null);
                                            } else {
                                                callback.result(null, error);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        if (productManager.product.inBootLoaderMode) {
                            writeCallback.result(null, new MLCommandNotAvailableError());
                        } else {
                            // Writes the phone time as of queueing, not startTime.
                            productManager.queueCommand(new WriteTime(new Date(), writeCallback));
                        }
                    }
                }
            }
        });
    }
}
