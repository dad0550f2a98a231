/*
 * Decides, on each entry, whether to jump back to the connected retry state or to give up. onStart
 * counts the entry and checks an optional time limit measured from the first entry. It gives up
 * through failAgain if the machine's error says the target is already in the requested state, if
 * the time limit has passed, or if the count has reached maxRetries. Otherwise doRetry changes to
 * the retry state, either at once or after delayMs on the main thread. The counter and first
 * timestamp belong to this instance, so they build up across entries, and a cancel pushes the
 * counter high so that later entries give up.
 */
package ai.unloc.unloc.statemachine.common;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.threading.Threading;
import ai.unloc.unloc.usdk.NamedRunnable;
import ai.unloc.unloc.usdk.UsdkErrorType;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("SpellCheckingInspection")
public class StateMachineRetryState extends StateMachineState {

    private static final String TAG = "RetryState";

    /**
     * Counts entries, including the first, so maxRetries 3 gives two retries: entries 1 and 2
     * retry, and entry 3 gives up.
     */
    private final int maxRetries;
    private final int delayMs;
    /**
     * Null turns off the overall time limit.
     */
    private Integer retriesTimeoutMs;

    private int retryCounter = 0;
    private Date firstRetryTimestamp;

    private StateMachineState retryState;

    public StateMachineRetryState(String uniqueId, int maxRetries, int delayMs, Integer retriesTimeoutMs) {
        super(TAG, uniqueId);

        this.maxRetries = maxRetries;
        this.delayMs = delayMs;
        this.retriesTimeoutMs = retriesTimeoutMs;
    }

    /**
     * On the next entry the counter becomes 1000, so retryCounter < maxRetries is false for any
     * maxRetries up to 1000, and the state gives up.
     */
    private void cancelRetries() {
        // force the retry counter to max so no further retry is started
        retryCounter = 999;
    }

    final public void connectRetryState(StateMachineState retryState) {
        this.retryState = retryState;
    }

    @Override
    public Map<String, StateMachineState> getNamedStates() {
        Map<String, StateMachineState> namedStates = super.getNamedStates();

        if (retryState != null) {
            namedStates.put("retryState", retryState);
        }
        return namedStates;
    }

    final protected boolean hasRetryState() {
        return (retryState != null);
    }

    /**
     * Clears active before the transition so this state is marked done. With a delay, the change
     * happens later on the main thread while active is already false.
     */
    final protected void doRetry() {
        logDebug("doRetry");

        requireCondition(active, "doRetry when not active");
        active = false;

        requireCondition(retryState != null, "no retryState");

        if (delayMs <= 0) {
            getStateMachine().changeToState(retryState);
        } else {
            Threading.main().runDelayed(delayMs, new NamedRunnable("delayed retry", () -> {
                getStateMachine().changeToState(retryState);
            }));
        }
    }

    // StateMachineState

    @Override
    public void onStart() {
        // A succeed state is not allowed because the only exits are a retry or a failure.
        requireCondition(!hasSucceedState(), "Retry state can NOT have a succeed state");
        requireCondition(hasRetryState(), "Retry state without a connected retry?");

        // count the retry
        retryCounter++;

        boolean shouldGiveUp = false;
        if (retriesTimeoutMs != null) {

            // The limit is measured from the first entry, so the first entry never gives up on
            // time. For example, with 5000 ms, an entry 6 s after the first gives up.
            if (firstRetryTimestamp == null) {
                // track the first the retry happened to know when to stop
                firstRetryTimestamp = new Date();
            } else {
                // eval after first retry to see if we should give up now since there is a timeout
                Date now = new Date();
                Duration timeoutDuration = Duration.ofMillis(retriesTimeoutMs);
                Duration timeSpentTrying = Duration.ofMillis(now.getTime() - firstRetryTimestamp.getTime());
                if (timeSpentTrying.compareTo(timeoutDuration) > 0) {
                    // we have exceeded the max duration spent trying
                    shouldGiveUp = true;
                }
            }
        }

        // Checked first, so this error stops retrying even when retries remain.
        if (getStateMachine().errorType == UsdkErrorType.operationAlreadyInThatState) {
            logDebug("RETRY SKIP: ALREADY IN THAT STATE");
            // Give up if we are told we are already in the state we want to go to
            failAgain();
        } else if (shouldGiveUp) {
            logDebug("RETRIES TIMEOUT " + retriesTimeoutMs);
            failAgain();
        } else if (retryCounter < maxRetries) {
            logDebug("RETRY " + retryCounter);
            doRetry();
        } else {
            logDebug("RETRY GIVE UP");
            failAgain();
        }

        // The timeout is scheduled after every branch, including after failAgain.
        int defaultRetryTimeoutMs = 20 * 1000;
        scheduleTimeout(defaultRetryTimeoutMs);
    }

    @Override
    public void onCancel() {
        // stop retrying
        cancelRetries();

        cancel();
    }

    /**
     * A cancel in another state also stops retrying, so the next entry here gives up.
     */
    @Override
    public void onCancelInOtherState() {
        // stop retrying
        cancelRetries();
    }

    @Override
    public void onEvent(StateMachineEvent event) {
        String logLine = "onEvent:" + event.toString();
    }
}
