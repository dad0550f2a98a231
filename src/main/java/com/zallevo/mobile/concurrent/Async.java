/*
 * Static helpers that create, schedule, chain and combine Promise objects. Factory methods wrap a
 * value or an exception into an already-completed AsyncResult or Promise. The execute and switch
 * methods post work to an AsyncScheduler and turn a refused post into a failed promise instead of
 * throwing. forAsync, foreachAsync and foreachResAsync are all built on loopAsync, which runs one
 * iteration at a time and re-posts itself after each promise completes. Task state (the current
 * AsyncTaskSettings plus an optional async stack trace) is captured by captureTaskState and
 * re-applied around each iteration by enterTaskState and exitTaskState, which must always be
 * called as a pair.
 */
package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.KeyValuePair;
import com.zallevo.mobile.utils.Tuple;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import net.dalsalix.mc.concurrent.AbstractPromise;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;
import net.dalsalix.mc.concurrent.AsyncTaskSettings;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class Async {

  /**
   * Pool behind executeAsync: 4 core threads, up to 100 in total, and extra threads retire after
   * 1000 ms idle. The SynchronousQueue holds no tasks, so every submission needs a free or new
   * thread, and once 100 threads are busy the AbortPolicy rejects the submission with
   * RejectedExecutionException.
   */
  private static final AsyncScheduler defaultWorkerScheduler;
  static {
      ExecutorService executor = new ThreadPoolExecutor(4/*corePoolSize*/,
              100/*maximumPoolSize*/,
              1000/*keepAliveTime*/,
              TimeUnit.MILLISECONDS/*unit*/,
              new SynchronousQueue<Runnable>(),
              new ThreadPoolExecutor.AbortPolicy()/*handler*/);
      defaultWorkerScheduler = AsyncSchedulers.fromExecutor(executor);
  }

  private Async() {
  }

  public static <T> AsyncResult<T> AsyncResultFromException(final Exception exception) {
      // The argument 1 makes captureTaskState skip this method's frame as well as its own:
      // captureTaskState passes 1 + 1 = 2 frames to skip.
      AsyncTaskState taskStateOfCaller = captureTaskState(1); // Our StackTrace plus one extra frame.
      return new AsyncResult<T>() {
          @Override
          @SneakyThrows
          public T get() {
              throw new AsyncException(exception,
                  taskStateOfCaller != null ? taskStateOfCaller.getAsyncStackTrace() : null);
          }
      };
  }

  public static <T> AsyncResult<T> AsyncResultFromResult(final T result) {
      return new AsyncResult<T>() {
          @Override
          public T get() {
              return result;
          }
      };
  }

  /**
   * The returned promise is already complete. register calls the continuation synchronously on the
   * registering thread, once per registration, and getResult returns the same wrapped result every
   * time.
   */
  public static <T> Promise<T> PromiseFromAsyncResult(final AsyncResult<? extends T> result) {
      if (result == null)
          throw new IllegalArgumentException();
      return new AbstractPromise<T>() {
          @Override
          public AsyncResult<? extends T> getResult() {
              return result;
          }

          @Override
          public void register(final AsyncCallback<? super T> continuation) {
              continuation.onResult(result);
          }
      };
  }

  /**
   * A null exception is rejected up front with IllegalArgumentException instead of producing a
   * result whose get() would wrap null.
   */
  public static <T> Promise<T> PromiseFromException(Exception exception) {
      if (exception == null)
          throw new IllegalArgumentException();
      return PromiseFromAsyncResult(
              AsyncResultFromException(exception));
  }

  public static <T> Promise<T> PromiseFromResult(T result)
  {
      return PromiseFromAsyncResult(
              AsyncResultFromResult(result));
  }

  /**
   * Only Boolean.TRUE enables stack capture, so a null setting counts as disabled and the state
   * then carries a null trace. The extra +1 frame hides captureTaskState itself; for example,
   * loopAsync passes 0 and the trace starts at loopAsync's caller.
   */
  static AsyncTaskState captureTaskState(int stackTraceFrameCount) {
      final AsyncTaskSettings taskSettingsOfCaller = AsyncTaskSettings.getCurrent();
      // Check whether to capture the StackTrace of the caller.
      AsyncStackTrace asyncStackTrace;
      if (Boolean.TRUE.equals(taskSettingsOfCaller.getAsyncStackTraceEnabled()))
          asyncStackTrace = AsyncStackTrace.capture(stackTraceFrameCount + 1 /*skipFrames*/);
      else
          asyncStackTrace = null;
      return new AsyncTaskState(
              asyncStackTrace,
              taskSettingsOfCaller);
  }

  public static Promise<Void> delayAsync(long millis) {
      return delayAsync(millis, null);
  }

  /**
   * The completion is posted to the scheduler current at call time. If the post is refused, the
   * promise fails with RejectedExecutionException and is returned without the cancellation
   * wrapper. Otherwise it is wrapped with cancelable(cancellationToken, true), where a null token
   * comes from the one-argument overload.
   */
  public static Promise<Void> delayAsync(long millis, final CancellationToken cancellationToken) {
      final PromiseSource<Void> promiseSource = new PromiseSource<Void>();

      boolean scheduled = AsyncSchedulers.current().postDelayed(
          new Runnable() {
              @Override
              public void run() {
                  // trySetResult rather than setResult, so a source that is already complete when
                  // the delay elapses does not cause an error here.
                  promiseSource.trySetResult(null);
              }
          },
          millis
      );

      if (!scheduled) {
          promiseSource.trySetException(
              new RejectedExecutionException());
          return promiseSource.getPromise();
      }

      return promiseSource.getPromise().cancelable(
          cancellationToken, true);
  }

  public static <T> Promise<T> executeAsync(Func<T, ? extends Exception> workFunc) {
      // Execute this work item on a pooled thread.
      return executeOnScheduler(defaultWorkerScheduler, workFunc);
  }

  /**
   * workFunc runs on the scheduler's thread; a normal return completes the promise with its value
   * and any thrown Exception fails it instead. A refused post is logged together with the source's
   * caller stack trace, and the promise fails with RejectedExecutionException. Nothing is thrown
   * to the caller in either case.
   */
  public static <T> Promise<T> executeOnScheduler(
      final AsyncScheduler scheduler,
      final Func<T, ? extends Exception> workFunc) {

      final PromiseSource<T> promiseSource = new PromiseSource<T>();

      boolean enqueued = scheduler.post(new Runnable() {
          @Override
          public void run() {
              T result;
              try {
                  result = workFunc.invoke();
              } catch (Exception error) {
                  promiseSource.setException(error);
                  // Returning here keeps setResult from also being called on a source that has
                  // already failed.
                  return;
              }
              promiseSource.setResult(result);
          }
      });

      if (!enqueued) {
          Log.e("Async", "Couldn't enqueue async task. " +
            "Failed task: " + promiseSource.getCallerStackTrace());
          promiseSource.setException(
              new RejectedExecutionException());
      }

      return promiseSource.getPromise();
  }

  /**
   * An already-completed Void promise, used as a neutral start for a continuation chain.
   */
  public static Promise<Void> first() {
      return PromiseFromResult(null);
  }

  /**
   * The action runs synchronously on the calling thread before this method returns. A null action
   * throws at once rather than failing the promise, while an exception from the action becomes a
   * failed promise. On success the promise completes with null.
   */
  public static <T> Promise<T> first(Action<? extends Exception> firstAction) {
      if (firstAction == null)
          throw new NullPointerException();
      try {
          firstAction.invoke();
      } catch (Exception ex) {
          return PromiseFromException(ex);
      }
      return PromiseFromResult(null);
  }

  /**
   * Same as the Action overload, but the promise completes with firstFunc's return value.
   */
  public static <T> Promise<T> first(Func<T, ? extends Exception> firstFunc) {
      if (firstFunc == null)
          throw new NullPointerException();
      T result;
      try {
          result = firstFunc.invoke();
      } catch (Exception ex) {
          return PromiseFromException(ex);
      }
      return PromiseFromResult(result);
  }

  /**
   * Calls the function synchronously and returns its promise as is, so a RuntimeException it
   * throws reaches the caller directly instead of landing in a promise.
   */
  public static <T> Promise<T> firstAsync(Func<Promise<T>, RuntimeException> firstAsyncFunc) {
      return firstAsyncFunc.invoke();
  }

  /**
   * Wraps first() so that continuations registered on it are registered while the current settings
   * carry the given async-stack-trace flag.
   */
  public static Promise<Void> firstWithAsyncStackTraceEnabled(boolean asyncStackTraceEnabled) {
      return withSettings(
          first(),
          new AsyncTaskSettings.Builder()
              .setAsyncStackTraceEnabled(asyncStackTraceEnabled)
              .build());
  }

  /**
   * Executes the given function <code>iterationFunc</code> a specified number of times.
   * @param iterationCount Number of loop iterations.
   * @param iterationFunc Function to call for each iteration. It receives the zero based
   *                      iteration number. Returning <code>LoopResult.Break</code> ends the
   *                      loop before all iterations are done.
   * @return A promise for determining when the loop is done.
   */
  public static Promise<Void> forAsync(
        final int iterationCount,
        final Func1<Integer, Promise<LoopResult>, ? extends RuntimeException> iterationFunc)
  {
      // A mutable counter shared by every iteration; only the continuation of an iteration's
      // promise advances it.
      final Holder<Integer> iterationIndex = new Holder<>(0);

      // A count of 0 completes at once. A negative count is not caught here, so one iteration
      // (index 0) still runs before the check 1 >= count ends the loop.
      if (iterationCount == 0)
          return Async.first();

      return loopAsync(new Func<Promise<LoopResult>, RuntimeException>() {
          @Override
          public Promise<LoopResult> invoke() {
              // The index is advanced only after the iteration's promise completes. Example: with
              // count 3 the function sees 0, 1 and 2, and after the third call the index becomes 3
              // >= 3, which forces Break. Before that point the function's own result passes
              // through, so Break ends the loop early, while Continue or null go on.
              return iterationFunc.invoke(iterationIndex.value)
                  .continueOnUi(new Func1<LoopResult, LoopResult, Exception>() {
                  @Override
                  public LoopResult invoke(LoopResult iterationResult) {
                      // Count up.
                      iterationIndex.value++;

                      // Check if we've arrived at the last iteration.
                      if (iterationIndex.value >= iterationCount)
                          return LoopResult.Break;

                      // No, then continue with the next iteration.
                      return iterationResult;
                  }
              });
          }
      });
  }

  public static <T> Promise<Void> foreachAsync(
          Iterable<? extends T> items,
          final Func1<T, Promise<LoopResult>, ? extends RuntimeException> foreachFunc)
  {
      // The iterator is created once and advanced once per loop iteration. A null items argument
      // throws here, and an empty iterable produces Break on the first call, so foreachFunc is
      // never invoked.
      final Iterator<? extends T> iterator = items.iterator();
      return loopAsync(new Func<Promise<LoopResult>, RuntimeException>() {
          @Override
          public Promise<LoopResult> invoke() {
              if (!iterator.hasNext())
                  return Async.PromiseFromResult(LoopResult.Break);
              return foreachFunc.invoke(iterator.next());
          }
      });
  }

  public static <TIn, TOut> Promise<List<TOut>> foreachResAsync(
          Iterable<? extends TIn> items,
          final Func1<TIn, Promise<TOut>, ? extends RuntimeException> foreachResAsyncFunc)
  {
      // When the item count is known it is used as the initial capacity, which avoids resizing as
      // results come in.
      final List<TOut> resultList;
      if (items instanceof Collection<?>)
          resultList = new ArrayList<>(((Collection<? extends TIn>)items).size());
      else
          resultList = new ArrayList<>();

      // foreachAsync handles one item at a time, so results are appended in iteration order
      // without locking. Once the loop finishes, asConst makes the returned promise yield
      // resultList.
      return foreachAsync(
              items,
              new Func1<TIn, Promise<LoopResult>, RuntimeException>() {
                  @Override
                  public Promise<LoopResult> invoke(TIn item) {
                      return foreachResAsyncFunc.invoke(item).continueOnUi(new Func1<TOut, LoopResult, Exception>() {
                          @Override
                          public LoopResult invoke(TOut o) {
                              resultList.add(o);
                              return LoopResult.Continue;
                          }
                      });
                  }
              }).asConst(resultList);
  }

  /**
   * Renders each non-null element as an indented "  at ..." line. Null entries are skipped, and an
   * empty array gives an empty string.
   */
  private static String formatStackTrace(StackTraceElement[] stackTrace) {
      final StringWriter stringWriter = new StringWriter();
      final PrintWriter printWriter = new PrintWriter(stringWriter);
      for (StackTraceElement stackTraceElement : stackTrace)
      {
          if (stackTraceElement == null)
              continue;
          printWriter.println("  at " + stackTraceElement.toString());
      }
      printWriter.flush();
      return stringWriter.toString();
  }

  /**
   * Forwards the eventual AsyncResult, whether a value or a failure, unchanged into promiseSource
   * once the source promise completes.
   */
  private static <T> void forwardPromise(
      Promise<T> promise,
      final PromiseSource<T> promiseSource) {
      promise.register(new AsyncCallback<T>() {
          @Override
          public void onResult(AsyncResult<? extends T> asyncResult) {
              promiseSource.setAsyncResult(asyncResult);
          }
      });
  }

  /**
   * Installs the captured task's settings and, if those settings enable it, the captured async
   * stack. It returns what was there before, so exitTaskState can restore it. The previous
   * settings are read before anything is overwritten, which is what makes that restore possible.
   */
  static AsyncTaskStateBackup enterTaskState(AsyncTaskState asyncTaskState) {
      final AsyncTaskSettings previousAsyncTaskSettings = AsyncTaskSettings.getCurrent();

      final AsyncTaskSettings newAsyncTaskSettings = asyncTaskState.getAsyncTaskSettings();

      // Check whether to append an AsyncStackTrace to our thread locals.
      AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrameBackup;
      if (Boolean.TRUE.equals(newAsyncTaskSettings.getAsyncStackTraceEnabled()))
          asyncStackTraceFrameBackup =
                  AsyncStackTrace.overrideAsyncStack(asyncTaskState.getAsyncStackTrace());
      else
          asyncStackTraceFrameBackup = null;

      // Now actually apply the AsyncTaskSettings of the scheduled task.
      AsyncTaskSettings.setCurrent(asyncTaskState.getAsyncTaskSettings());

      return new AsyncTaskStateBackup(
              asyncStackTraceFrameBackup, previousAsyncTaskSettings);
  }

  /**
   * Executes the function <code>workFunc</code> repeatedly on the current scheduler as long as it
   * doesn't throw an exception (which is then passed to the returned promise), doesn't return
   * <code>null</code> and its promise doesn't yield a result other than
   * <code>LoopResult.Continue</code> or <code>null</code>.
   * @param workFunc Function to execute.
   * @return A promise for determining when the loop is done.
   */
  public static Promise<Void> loopAsync(
          final Func<Promise<LoopResult>, RuntimeException> workFunc) {
      // Capture the AsyncScheduler we're running on.
      final AsyncScheduler scheduler = AsyncSchedulers.current();

      // Completed exactly once: with null when the loop ends normally, or with the exception that
      // stopped it.
      final PromiseSource<Void> loopSource = new PromiseSource<Void>();

      // Grab the state of the current task to allow it to be restored
      // on continuations.
      final AsyncTaskState taskState = captureTaskState(0 /*skipFrames*/);

      // The first run happens synchronously inside loopAsync. Every later run is posted to the
      // scheduler that was current when loopAsync was called, only after the previous iteration's
      // promise completes. Because each iteration is a fresh post, a long loop does not keep
      // adding nested calls to the stack.
      final Runnable loopIteration = new Runnable() {
          @Override
          public void run() {
              // Inside the anonymous Runnable, this is the Runnable itself, which lets the
              // continuation below re-post the same iteration.
              final Runnable currentIteration = this;
              // Restore the task state of our caller
              AsyncTaskStateBackup taskStateBackup = enterTaskState(taskState);
              Promise<LoopResult> workItemPromise;
              try {
                  // workFunc runs under the caller's captured task state. The finally block
                  // restores the thread's own state even when workFunc throws, so later work on
                  // that thread does not inherit the loop's settings.
                  workItemPromise = workFunc.invoke();
              } catch (RuntimeException e) {
                  loopSource.setException(e);
                  return;
              } finally {
                  // Restore the previous task state
                  exitTaskState(taskStateBackup);
              }
              // A null promise from workFunc ends the loop successfully.
              if (workItemPromise == null) {
                  loopSource.setResult(null);
              } else {
                  workItemPromise.register(new AsyncCallback<LoopResult>() {
                      // Continuation to be executed when the promise returns.
                      @Override
                      public void onResult(AsyncResult<? extends LoopResult> workItemAsyncResult) {
                          LoopResult workItemResult;
                          try {
                              workItemResult = workItemAsyncResult.get();
                          } catch (Exception e) {
                              loopSource.setException(e);
                              return;
                          }

                          // Only null or Continue schedule another iteration; any other value,
                          // such as Break, completes the loop. A refused post fails the loop with
                          // RejectedExecutionException.
                          if (workItemResult == null || workItemResult == LoopResult.Continue) {
                              // Continue
                              if (!scheduler.post(currentIteration))
                                  loopSource.setException(new RejectedExecutionException());
                          } else {
                              loopSource.setResult(null);
                          }
                      }
                  });
              }
          }
      };

      // Start the first iteration
      loopIteration.run();

      // Return the result as soon as the loop is done
      return loopSource.getPromise();
  }

  /**
   * Restores the stack frame only when enterTaskState actually installed one, then puts back the
   * settings that were current before enterTaskState ran.
   */
  static void exitTaskState(AsyncTaskStateBackup asyncTaskStateBackup) {
      final AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrameBackup =
              asyncTaskStateBackup.getAsyncStackTraceFrame();
      if (asyncStackTraceFrameBackup != null)
          AsyncStackTrace.restore(asyncStackTraceFrameBackup);

      // Restore the AsyncTaskSettings we started with.
      AsyncTaskSettings.setCurrent(asyncTaskStateBackup.getAsyncTaskSettings());
  }

  /**
   * switchedFunc runs on targetScheduler, and its promise's outcome is forwarded into a source
   * created with returnToScheduler. If switchedFunc throws, the source fails instead. A refused
   * post fails the source with a plain RuntimeException, unlike the RejectedExecutionException
   * used elsewhere in this class.
   */
  public static <T> Promise<T> switchToScheduler(
          AsyncScheduler targetScheduler,
          AsyncScheduler returnToScheduler,
          final Func<Promise<T>, RuntimeException> switchedFunc) {

      final PromiseSource<T> promiseSource = new PromiseSource<T>(returnToScheduler);
      boolean success = targetScheduler.post(new Runnable() {
          @Override
          public void run() {
              Promise<T> promise;
              try {
                  promise = switchedFunc.invoke();
              } catch (Exception e) {
                  promiseSource.setException(e);
                  return;
              }

              // return the result to the other scheduler
              forwardPromise(promise, promiseSource);
          }
      });

      if (!success) {
          promiseSource.setException(
              new RuntimeException("Couldn't schedule operation."));
      }
      return promiseSource.getPromise();
  }


  /**
   * The return scheduler is whichever one is current at call time.
   */
  public static <T> Promise<T> switchToScheduler(
          AsyncScheduler scheduler,
          final Func<Promise<T>, RuntimeException> switchedFunc) {
      return switchToScheduler(
              scheduler,
              AsyncSchedulers.current(),
              switchedFunc);
  }

  /**
   * Convenience overload that packs two promises into a list for the list-based whenAll.
   */
  public static <T> Promise<List<T>> whenAll(Promise<? extends T> t1, Promise<? extends T> t2)
  {
      List<Promise<? extends T>> promises = new ArrayList<>();
      promises.add(t1);
      promises.add(t2);
      return whenAll(promises);
  }

  public static <T> Promise<List<T>> whenAll(
          Promise<? extends T> t1, Promise<? extends T> t2, Promise<? extends T> t3)
  {
      List<Promise<? extends T>> promises = new ArrayList<>();
      promises.add(t1);
      promises.add(t2);
      promises.add(t3);
      return whenAll(promises);
  }

  /**
   * Waits for every input, then unwraps the results in input order. The first failed input's get()
   * throws while the list is being built, so any single failure surfaces in the returned promise's
   * outcome.
   */
  public static <T> Promise<List<T>> whenAll(List<? extends Promise<? extends T>> promises)
  {
      return whenAllWithAsyncResults(promises).continueOnUi(new Func1<List<AsyncResult<? extends T>>, List<T>, Exception>() {
          @Override
          public List<T> invoke(List<AsyncResult<? extends T>> asyncResults) {
              List<T> result = new ArrayList<>(asyncResults.size());
              for (AsyncResult<? extends T> asyncResult : asyncResults)
                  result.add(asyncResult.get());
              return result;
          }
      });
  }

  public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(
          Promise<? extends T> t1, Promise<? extends T> t2)
  {
      List<Promise<? extends T>> promises = new ArrayList<>();
      promises.add(t1);
      promises.add(t2);
      return whenAllWithAsyncResults(promises);
  }

  public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(
          Promise<? extends T> t1, Promise<? extends T> t2, Promise<? extends T> t3)
  {
      List<Promise<? extends T>> promises = new ArrayList<>();
      promises.add(t1);
      promises.add(t2);
      promises.add(t3);
      return whenAllWithAsyncResults(promises);
  }

  /**
   * An empty list completes at once with an empty list. Results are keyed by input index in a
   * TreeMap, so values() come out in input order whatever the completion order: if inputs finish
   * as 2, 0, 1, the list is still ordered 0, 1, 2. Failed inputs are kept as AsyncResults rather
   * than failing the whole promise.
   */
  public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(
          final List<? extends Promise<? extends T>> promises)
  {
      if (promises.size() == 0)
          return PromiseFromResult(Collections.<AsyncResult<? extends T>>emptyList());

      final PromiseSource<List<AsyncResult<? extends T>>> promiseSource =
              new PromiseSource<List<AsyncResult<? extends T>>>();

      // Declare the result list here to capture the order of the promises.
      final Map<Integer, AsyncResult<? extends T>> promise_results = new TreeMap<>();

      final int count = promises.size();

      // Iterate over all promises, using the index as a key to place the received
      // AsyncResult at the appropriate position in the result set.
      for (int i = 0; i < count; ++i) {
          final int index = i;

          promises.get(i).register(new AsyncCallback<T>() {
              @Override
              public void onResult(AsyncResult<? extends T> asyncResult) {
                  // Place the result for the promise at the correct position
                  boolean receivedAllResults;
                  // The insert and the count check happen under one lock, so the callback that
                  // stores the last missing entry is the one that sees the map full and completes
                  // the source.
                  synchronized (promise_results) {
                      promise_results.put(index, asyncResult);
                      receivedAllResults = promise_results.size() >= count;
                  }

                  if (receivedAllResults) {
                      // Have received results for all promises -> Set our own.
                      ArrayList<AsyncResult<? extends T>> results =
                              new ArrayList<AsyncResult<? extends T>>(promise_results.values());
                      promiseSource.setResult(results);
                  }
              }
          });
      }

      return promiseSource.getPromise();
  }

  /**
   * An empty list completes at once with null. Otherwise the first input to finish, whether it
   * succeeded or failed, wins, and the result is paired with that input's position in the list.
   */
  public static <T> Promise<KeyValuePair<Integer, AsyncResult<? extends T>>> whenAny(
          final List<? extends Promise<? extends T>> promises)
  {
      if (promises.size() == 0)
          return PromiseFromResult(null);

      // This holder is both the lock and the "already decided" flag, so of several concurrent
      // callbacks only one gets past the check below; later results are dropped.
      final Holder<Boolean> anyPromisePending = new Holder<Boolean>();
      anyPromisePending.value = false;

      final PromiseSource<KeyValuePair<Integer, AsyncResult<? extends T>>> promiseSource =
              new PromiseSource<KeyValuePair<Integer, AsyncResult<? extends T>>>();

      // Iterate over all promises.
      int currentIndex = 0;
      for (Promise<? extends T> promise : promises)
      {
          final int index = currentIndex;

          promise.register(new AsyncCallback<T>() {
              @Override
              public void onResult(AsyncResult<? extends T> asyncResult) {
                  // Check to see if we've finished already, in which case the result
                  // of this promise is discarded.
                  synchronized (anyPromisePending) {
                      if (anyPromisePending.value)
                          return;
                      anyPromisePending.value = true;
                  }

                  // Place the result for the promise at the correct position
                  promiseSource.setResult(
                          new KeyValuePair<Integer, AsyncResult<? extends T>>(index, asyncResult));
              }
          });

          ++currentIndex;
      }

      return promiseSource.getPromise();
  }

  @SuppressWarnings("unchecked")
  public static <T> Promise<KeyValuePair<Integer, AsyncResult<? extends T>>> whenAny(
          Promise<? extends T>... promises)
  {
      return whenAny(Arrays.asList(promises));
  }

  /**
   * Both promises go through whenAll, and the two slots are then cast back to T1 and T2 by
   * position. If either promise fails, the combined promise fails as well.
   */
  public static <T1, T2> Promise<Tuple<T1, T2>> whenBoth(Promise<? extends T1> promise1, Promise<? extends T2> promise2)
  {
      List<Promise<?>> promises = new ArrayList<Promise<?>>();
      promises.add(promise1); promises.add(promise2);
      return whenAll(promises).continueOnUi(new Func1<List<? extends Object>, Tuple<T1, T2>, Exception>() {
          @Override
          public Tuple<T1, T2> invoke(List<? extends Object> arg) {
              return new Tuple<T1, T2>((T1)arg.get(0), (T2)arg.get(1));
          }
      });
  }

    /**
     * Each register call runs with the current settings overlaid with taskSettings through
     * withValues. The previous settings are restored in finally, even if register throws.
     * getResult passes straight through, so the overlay only affects whatever the wrapped promise
     * captures during registration.
     */
    public static Promise<Void> withSettings(
            final Promise<Void> promise,
            final AsyncTaskSettings taskSettings)
    {
        return new AbstractPromise<Void>() {
            @Override
            public AsyncResult<? extends Void> getResult() {
                return promise.getResult();
            }

            @Override
            public void register(AsyncCallback<? super Void> continuation) {
                AsyncTaskSettings previousTaskSettings = AsyncTaskSettings.getCurrent();
                try
                {
                    AsyncTaskSettings.setCurrent(previousTaskSettings.withValues(taskSettings));
                    promise.register(continuation);
                }
                finally
                {
                    AsyncTaskSettings.setCurrent(previousTaskSettings);
                }
            }
        };
    }

    /**
     * An immutable snapshot of a task's async stack trace (null when capture was disabled)
     * together with its settings, as taken by captureTaskState.
     */
    static class AsyncTaskState {

        private final AsyncStackTrace asyncStackTrace;
        private final AsyncTaskSettings asyncTaskSettings;

        public AsyncTaskState(
            AsyncStackTrace asyncStackTrace,
            AsyncTaskSettings asyncTaskSettings) {
            this.asyncStackTrace = asyncStackTrace;
            this.asyncTaskSettings = asyncTaskSettings;
        }

        public AsyncStackTrace getAsyncStackTrace() {
            return asyncStackTrace;
        }

        public AsyncTaskSettings getAsyncTaskSettings() {
            return asyncTaskSettings;
        }
    }

    /**
     * What enterTaskState replaced. The frame is null when no async stack was installed, which
     * tells exitTaskState to skip the stack restore.
     */
    static class AsyncTaskStateBackup {

        private final AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame;
        private final AsyncTaskSettings asyncTaskSettings;

        public AsyncTaskStateBackup(
            AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame,
            AsyncTaskSettings asyncTaskSettings) {
            this.asyncStackTraceFrame = asyncStackTraceFrame;
            this.asyncTaskSettings = asyncTaskSettings;
        }

        public AsyncStackTrace.AsyncStackTraceFrame getAsyncStackTraceFrame() {
            return asyncStackTraceFrame;
        }

        public AsyncTaskSettings getAsyncTaskSettings() {
            return asyncTaskSettings;
        }
    }
}
