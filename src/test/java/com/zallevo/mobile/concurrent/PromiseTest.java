package com.zallevo.mobile.concurrent;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.utils.Holder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {

    /** Runs the main looper until the promise completes and returns its value or failure's source. */
    public static Object await(Promise<?> promise) {
        assertTrue("promise never completed", runUntil(() -> promise.getResult() != null, 5000));
        try {
            return promise.getResult().get();
        } catch (AsyncException e) {
            return e.getSyncSrcException();
        }
    }

    @Test
    public void continuationsChainAcrossTheWorkerAndTheMainLooper() {
        PromiseSource<Integer> source = new PromiseSource<>();
        Promise<String> chained = source.getPromise()
                .continueOnUi(x -> x + 1)
                .continueAsyncOnUi(x -> Async.executeAsync(() -> "v" + x * 10));
        source.setResult(1);
        assertEquals("v20", await(chained));
        assertEquals(Arrays.asList(1, 2), await(Async.whenAll(Async.PromiseFromResult(1), Async.delayAsync(10).asConst(2))));
    }

    /** A failure skips continuations, runs finally and reaches catch with its source exception, also when rethrown. */
    @Test
    public void failureSkipsToCatchAndKeepsItsSource() {
        IOException boom = new IOException("boom");
        List<String> steps = new ArrayList<>();
        Promise<String> p = Async.executeAsync(() -> { throw boom; })
                .continueOnUi(x -> { steps.add("continue"); return "no"; })
                .finallyOnUi(() -> steps.add("finally"))
                .catchOnUi(e -> { steps.add("catch1"); throw e; })
                .catchOnUi(e -> e.getSyncSrcException() == boom ? "caught" : "wrapped");
        assertEquals("caught", await(p));
        assertEquals(Arrays.asList("finally", "catch1"), steps);
        assertEquals(boom, await(Async.PromiseFromResult(1).finallyAsyncOnUi(() -> Async.PromiseFromException(boom))));
    }

    @Test
    public void cancellationFailsPendingWork() {
        CancellationTokenSource cts = new CancellationTokenSource();
        Promise<Void> delay = Async.delayAsync(60000, cts.getToken());
        AsyncQueue<String> queue = new AsyncQueue<>();
        Promise<Holder<String>> dequeue = queue.dequeueAsync(null, cts.getToken());
        cts.requestCancellation();
        assertTrue(await(delay) instanceof CancellationException);
        assertTrue(await(dequeue) instanceof CancellationException);
        assertTrue(CancellationTokens.any(CancellationTokens.None, cts.getToken()).isCancellationRequested());
        try {
            CancellationTokens.withTimeout(CancellationTokens.None, 0).throwIfCancellationRequested();
            fail();
        } catch (CancellationException expected) {
        }
    }

    @Test
    public void queueTimesOutAndHandsItemsInOrder() {
        AsyncQueue<String> queue = new AsyncQueue<>();
        assertNull(await(queue.dequeueAsync(0L, null)));
        assertNull(await(queue.dequeueAsync(100L, null)));
        Promise<Holder<String>> waiting = queue.dequeueAsync(null, null);
        queue.enqueue("a");
        queue.enqueue("b");
        assertEquals("a", ((Holder<?>) await(waiting)).value);
        assertEquals("b", ((Holder<?>) await(queue.dequeueAsync(0L, null))).value);
    }

    @Test
    public void loopsRunInOrderAndMutexSerializes() {
        List<Integer> seen = new ArrayList<>();
        await(Async.forAsync(3, i -> { seen.add(i); return Async.PromiseFromResult(LoopResult.Continue); }));
        await(Async.foreachAsync(Arrays.asList(7, 8, 9), i -> {
            seen.add(i);
            return Async.PromiseFromResult(i == 8 ? LoopResult.Break : LoopResult.Continue);
        }));
        assertEquals(Arrays.asList(0, 1, 2, 7, 8), seen);

        AsyncMutex mutex = new AsyncMutex();
        AsyncMutex.Handle first = (AsyncMutex.Handle) await(mutex.enterAsync(null));
        Promise<AsyncMutex.Handle> second = mutex.enterAsync(null);
        runUntil(() -> false, 100);
        assertNull(second.getResult());
        first.release();
        await(second);
    }
}
