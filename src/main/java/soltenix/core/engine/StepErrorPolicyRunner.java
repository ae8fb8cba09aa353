/*
 * Runs one step's attempts under its error-handling policy, optionally runs a single recovery, and
 * then stamps the final failure policy onto whatever failed. The caller's AttemptExecutor performs
 * each attempt, and each attempt's dispatch status ("dispatched", "none" or "unknown") is recorded
 * in order. The trigger method reads that record to decide whether the RecoveryInvoker may run. A
 * healed result that still fails is checked by unknownHealingOutcome before the final policy
 * applies. The current RuntimeDenialState is checked between nearly every step, so a denial at any
 * point returns its terminal result in place of the step's own.
 */
package soltenix.core.engine;

import soltenix.interfaces.config.OperationPlatforms;
import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.OperationErrorHandling;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.operation.OperationTypeSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Applies retry, recovery, and final error handling for one step. */
final class StepErrorPolicyRunner {

    /**
     * Error codes that mean the guard declaration itself is invalid rather than
     * a lookup miss. Such a failure is never treated as {@code none} and never
     * triggers recovery.
     */
    static final Set<String> GUARD_CONFIGURATION_CODES = Set.of(
            "GUARD_INVALID_CONDITION",
            "GUARD_INVALID_EXISTS",
            "GUARD_INVALID_EXPECTED",
            "GUARD_INVALID_LOCATOR",
            "GUARD_PROBE_FAILED",
            "GUARD_UNSUPPORTED_ACTION",
            "GUARD_UNSUPPORTED_CONDITION_TYPE",
            "GUARD_UNSUPPORTED_PLATFORM");

    /** Operation types that never change the UI. */
    static final Set<String> NO_EFFECT_OPERATIONS = Set.of(
            "win.element.getDetails",
            "win.element.get",
            "win.element.getAll",
            "win.element.wait");

    /** True when the operation never changes the UI. */
    private static boolean hasNoEffect(String type) {
        // A type in the fixed set is effect-free on any platform, without consulting the type
        // registry.
        if (NO_EFFECT_OPERATIONS.contains(type)) {
            return true;
        }
        // A browser operation is effect-free only when its schema routes it to
        // the read-only details executor.
        if (!OperationPlatforms.isBrowser(type)) {
            return false;
        }
        // An unregistered browser type has no schema, so it is treated as able to change the UI.
        OperationTypeSchema schema = OperationTypeRegistry.getInstance().getOperationTypeSchema(type);
        return schema != null
                && "soltenix.browser.executor.WebElementGetDetailsExecutor".equals(schema.getExecutorClass());
    }

    /**
     * Without a recovery invoker no trigger is computed, so failures go straight from the last
     * attempt to the final policy.
     */
    StepResult execute(Operation operation, AttemptExecutor attemptExecutor) {
        return execute(operation, attemptExecutor, null);
    }

    /** Execute with an optional recovery branch and a target that is always retryable. */
    StepResult execute(Operation operation, AttemptExecutor attemptExecutor, RecoveryInvoker recovery) {
        // The supplier is constant false, so only the policy limits attempts and recovery is never
        // suppressed by it.
        return execute(operation, attemptExecutor, recovery, () -> false);
    }

    /**
     * Executes an operation honoring its declarative error-handling policy.
     *
     * <p>{@code recovery}, when non-null, runs once after the attempts fail if a
     * trigger admits it. {@code nonRetryable}, when true after an attempt, ends
     * the retry budget at that attempt <em>and</em> suppresses recovery.
     */
    StepResult execute(Operation operation, AttemptExecutor attemptExecutor, RecoveryInvoker recovery,
            BooleanSupplier nonRetryable) {
        // The state is read once and re-checked after each attempt, sleep, recording step and
        // recovery call, so a denial raised mid-step wins over any result.
        RuntimeDenialState state = RuntimeDenialState.current();
        if (isDenied(state)) {
            return state.toFailedTerminalResult();
        }

        // A null operation or a missing policy falls back to a default OperationErrorHandling
        // instance.
        OperationErrorHandling policy = operation != null ? operation.getErrorHandling() : null;
        if (policy == null) {
            policy = new OperationErrorHandling();
        }

        // With retry enabled and a retry count of 2 this gives 3 attempts; with retry disabled it
        // is 1 whatever the count.
        int maxAttempts = policy.shouldRetry() ? policy.getRetryCount() + 1 : 1;
        StepResult lastResult = null;
        // Holds one entry per recorded attempt in attempt order; trigger and the recovery invoker
        // both read it.
        List<String> dispatchPerAttempt = new ArrayList<>();

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            if (isDenied(state)) {
                return state.toFailedTerminalResult();
            }
            lastResult = attemptExecutor.executeAttempt(attempt);
            if (isDenied(state)) {
                return state.toFailedTerminalResult();
            }
            // A non-retryable step stops after this attempt.
            if (nonRetryable.getAsBoolean()) {
                // Shrinking the budget here makes retryData treat this attempt as the last and
                // lets the loop end after it.
                maxAttempts = attempt;
            }
            // Read the blocking cause before the retry metadata rewrites the result.
            boolean blocked = lastResult != null && lastResult.blockingCause() != null;
            // Record this attempt's commitment before the loop can exit, so the
            // recovery trigger below sees every attempt, including the last.
            String dispatch = dispatchOf(lastResult, operation);
            if (isDenied(state)) {
                return state.toFailedTerminalResult();
            }
            dispatchPerAttempt.add(dispatch);
            // A null attempt result is replaced by a failure, so later checks see a result that
            // carries the retry keys.
            lastResult = ensureRetryMetadata(lastResult, attempt, maxAttempts, policy);
            if (isDenied(state)) {
                return state.toFailedTerminalResult();
            }

            // Success, return and termination leave at once, so those results never receive the
            // final-policy keys.
            if (lastResult == null || lastResult.isSuccess() || lastResult.isReturned() || lastResult.isTerminated()) {
                return lastResult;
            }
            // A blocked result is not retried.
            if (blocked) {
                break;
            }
            // A pending lookup miss goes straight to recovery without further retries.
            if (recovery != null && Boolean.TRUE.equals(lastResult.getData("__wait_lookup_pending"))) {
                // Without a recovery invoker a pending lookup miss is retried like any other
                // failure.
                break;
            }
            if (attempt < maxAttempts) {
                // No wait follows the last attempt, so the interval is only spent between
                // attempts.
                sleep(policy.getRetryIntervalMs(), state);
            }
        }

        if (isDenied(state)) {
            return state.toFailedTerminalResult();
        }

        // Recovery runs at most once per step, only when a trigger admits it and
        // the step is not non-retryable.
        String trigger = recovery != null && !nonRetryable.getAsBoolean()
                ? trigger(lastResult, dispatchPerAttempt, operation) : null;
        if (trigger != null) {
            if (isDenied(state)) {
                return state.toFailedTerminalResult();
            }
            // The dispatch record is handed over as a read-only view, so recovery cannot change
            // it.
            StepResult healed = recovery.recover(
                    lastResult, Collections.unmodifiableList(dispatchPerAttempt), trigger);
            if (isDenied(state)) {
                return state.toFailedTerminalResult();
            }
            // This may turn a failed healed result into a terminated one, which the next check
            // then returns as final.
            healed = unknownHealingOutcome(healed, operation);
            if (isDenied(state)) {
                return state.toFailedTerminalResult();
            }
            if (healed != null) {
                if (healed.isSuccess() || healed.isReturned() || healed.isTerminated()) {
                    return healed;
                }
                // A null healed result leaves the last attempt's failure in place for the final
                // policy.
                lastResult = healed;
            }
        }

        // With retry enabled the exhausted-retry mode decides the outcome; otherwise the plain
        // mode does, even when recovery ran and failed.
        String finalMode = policy.shouldRetry() ? policy.getOnRetryExhausted() : policy.getMode();
        if (isDenied(state)) {
            return state.toFailedTerminalResult();
        }
        StepResult result = applyFinalFailurePolicy(lastResult, finalMode, policy);
        return isDenied(state) ? state.toFailedTerminalResult() : result;
    }

    /**
     * With no current state the step is never treated as denied.
     */
    private static boolean isDenied(RuntimeDenialState state) {
        return state != null && state.isDenied();
    }

    /**
     * Reports an unconfirmed healed outcome as {@code OUTCOME_UNKNOWN}.
     *
     * <p>A failed, unblocked healed result of an operation that may change the UI
     * and whose dispatch is not {@code none} is terminated; a postcondition
     * failure after dispatch keeps its message. Other results pass through
     * unchanged.
     */
    static StepResult unknownHealingOutcome(StepResult healed, Operation operation) {
        // Only a failed, unblocked, non-final healed result is examined; every other result,
        // including null, is returned as given.
        if (healed == null || healed.isSuccess()
                || healed.isReturned() || healed.isTerminated() || healed.blockingCause() != null) {
            return healed;
        }
        // A missing type becomes an empty string, so the set lookups below run safely.
        String type = operation != null && operation.getOperationType() != null
                ? operation.getOperationType() : "";
        // Effect-free operations keep their failure as it is.
        if (hasNoEffect(type)) {
            return healed;
        }
        String dispatch = dispatchOf(healed, operation);
        if ("none".equals(dispatch)) {
            return healed;
        }
        // The healed result's data is copied before any key is added.
        Map<String, Object> data = new HashMap<>(healed.getData());
        if ("dispatched".equals(dispatch)
                && "postconditions".equals(data.get("__guard_phase"))) {
            // A postcondition failure after dispatch keeps its own message, key and arguments and
            // is only marked terminated.
            return new StepResult(false, healed.getMessage(), data,
                    healed.getExecutionTime(), false, false, true,
                    healed.getMessageKey(), healed.getMessageArguments());
        }
        // The attempt's own message is kept under a separate key, stored as an empty string when
        // it is null.
        data.put("__error_code", "OUTCOME_UNKNOWN");
        data.put("__healing_outcome", "unknown");
        data.put("__healing_outcome_reason", "attempt_outcome_unknown");
        data.put("__healing_attempt_message", healed.getMessage() == null ? "" : healed.getMessage());
        // The dispatch is "dispatched" or "unknown" here, because "none" has already returned
        // above.
        String message = "dispatched".equals(dispatch)
                ? "A recovery action was sent but its result could not be confirmed. Check the screen."
                : "Couldn't confirm whether the recovery action was sent. Check the screen.";
        return new StepResult(false, message, data,
                healed.getExecutionTime(), false, false, true);
    }

    /** Whether an attempt reached the action, without operation context. */
    static String dispatchOf(StepResult result) {
        // With no operation, a failed precondition guard counts as "none" whenever the other guard
        // checks pass.
        return dispatchOf(result, null);
    }

    /**
     * Whether an attempt reached the action: {@code dispatched}, {@code none} or
     * {@code unknown}. Without an explicit {@code dispatch} value, a failed
     * precondition guard counts as {@code none}.
     */
    static String dispatchOf(StepResult result, Operation operation) {
        // An explicit dispatch value wins; a null result has none and is not a precondition
        // failure, so it yields "unknown".
        Object value = result != null ? result.getData().get("dispatch") : null;
        if ("dispatched".equals(value)) {
            return "dispatched";
        }
        if ("none".equals(value) || preconditionFailedBeforeAnyEffect(result, operation)) {
            return "none";
        }
        return "unknown";
    }

    /**
     * True when a precondition guard failed, no guard recovery ran, the failure
     * is not a guard configuration error and the operation declares no recovery
     * branch.
     */
    private static boolean preconditionFailedBeforeAnyEffect(StepResult result, Operation operation) {
        // A successful result never counts as a precondition failure.
        if (result == null || result.isSuccess()) {
            return false;
        }
        Map<String, Object> data = result.getData();
        if (!Boolean.TRUE.equals(data.get("__guard_failed"))
                || !"preconditions".equals(data.get("__guard_phase"))) {
            return false;
        }
        // Guard recovery may have acted on the screen.
        if (Boolean.TRUE.equals(data.get("__guard_recovery_executed"))
                || Boolean.TRUE.equals(data.get("__guard_recovery_attempted"))) {
            return false;
        }
        // A setup failure, not a lookup miss: the guard declaration is invalid.
        if (GUARD_CONFIGURATION_CODES.contains(String.valueOf(data.get("__error_code")))) {
            return false;
        }
        // When the operation declares a recovery branch, that branch might have acted, so the
        // failure does not count as "none".
        return operation == null || operation.getGuards() == null
                || !operation.getGuards().hasRecoveryBranch();
    }

    /**
     * Names the recovery trigger for a failed, unblocked result.
     *
     * @return the trigger name, or null when recovery must not run
     */
    static String trigger(StepResult result, List<String> dispatchPerAttempt, Operation operation) {
        // Checks run in order, so an assert operation gets "assertion_failed" even when an attempt
        // was dispatched.
        if (result == null || result.isSuccess()
                || result.isTerminated() || result.isReturned() || result.blockingCause() != null) {
            return null;
        }
        // An invalid guard declaration never triggers recovery.
        if (GUARD_CONFIGURATION_CODES.contains(String.valueOf(result.getData().get("__error_code")))) {
            return null;
        }
        String type = operation != null && operation.getOperationType() != null
                ? operation.getOperationType() : "";
        if (type.startsWith("assert.")) {
            return "assertion_failed";
        }
        // No attempt reached the action.
        if (allNone(dispatchPerAttempt)) {
            return "not_dispatched";
        }
        // Any dispatched attempt leaves the outcome unknown.
        if (dispatchPerAttempt.contains("dispatched")) {
            return "effect_unknown";
        }
        // Only an effect-free operation fails without an effect; anything else
        // is unknown.
        if (hasNoEffect(type)) {
            return "no_effect_failed";
        }
        return "effect_unknown";
    }

    private static boolean allNone(List<String> dispatchPerAttempt) {
        // An empty record never counts as all "none", so trigger falls through to its later
        // checks.
        if (dispatchPerAttempt.isEmpty()) {
            return false;
        }
        for (String dispatch : dispatchPerAttempt) {
            if (!"none".equals(dispatch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recovery, invoked once with the last failed result, the per-attempt
     * dispatch record and the admitted trigger. May return null, which keeps
     * the last failed result.
     */
    @FunctionalInterface
    interface RecoveryInvoker {
        /**
         * The list it receives is read-only, and a null return keeps the last failed result.
         */
        StepResult recover(StepResult lastResult, List<String> dispatchPerAttempt, String trigger);
    }

    /**
     * Every attempt result carries its attempt number, budget and log flag; a null result becomes
     * a failure that carries them too.
     */
    private StepResult ensureRetryMetadata(StepResult result, int attempt, int maxAttempts,
            OperationErrorHandling policy) {
        if (result == null) {
            return StepResult.failure("Operation execution returned no result",
                    retryData(null, attempt, maxAttempts, policy));
        }
        return result.withData(retryData(result.getData(), attempt, maxAttempts, policy));
    }

    private Map<String, Object> retryData(Map<String, Object> source, int attempt,
            int maxAttempts, OperationErrorHandling policy) {
        // A fresh map is built so the source map is never written to.
        Map<String, Object> data = new HashMap<>();
        if (source != null) {
            data.putAll(source);
        }
        data.put("__retry_attempt", attempt);
        data.put("__retry_max_attempts", maxAttempts);
        // With a budget of 3 the third attempt is marked exhausted; a budget of 1, including one
        // cut short by nonRetryable, is never marked.
        if (attempt >= maxAttempts && maxAttempts > 1) {
            data.put("__retry_exhausted", true);
        }
        data.put("__error_log_requested", policy.isLogError());
        return data;
    }

    private StepResult applyFinalFailurePolicy(StepResult result, String finalMode,
            OperationErrorHandling policy) {
        // A null result is replaced by a generic failure, so the policy keys always have a result
        // to attach to.
        StepResult resolved = result != null ? result : StepResult.failure("Operation execution returned no result");
        Map<String, Object> data = new HashMap<>(resolved.getData());
        data.put("__error_policy", finalMode);
        data.put("__error_log_requested", policy.isLogError());

        // Only "ignore" marks the error handled; any other mode, including null, marks it
        // propagated.
        if ("ignore".equals(finalMode)) {
            data.put("__error_handled", true);
            data.put("__error_propagated", false);
        } else {
            data.put("__error_handled", false);
            data.put("__error_propagated", true);
        }
        // A result with a failure cause keeps its own state and only gains the keys; any other
        // result is rebuilt as a plain failure that is neither returned nor terminated.
        return resolved.failureCause() != null
                ? resolved.withData(data)
                : new StepResult(false, resolved.getMessage(), data, resolved.getExecutionTime(),
                false, false, false, resolved.getMessageKey(), resolved.getMessageArguments());
    }

    private void sleep(long intervalMs, RuntimeDenialState state) {
        if (intervalMs <= 0 || isDenied(state)) {
            return;
        }
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers see the interruption, and the loop moves
            // on to the next attempt without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    @FunctionalInterface
    interface AttemptExecutor {
        /**
         * Receives the 1-based attempt number and may return null, which is turned into a failure.
         */
        StepResult executeAttempt(int attempt);
    }
}
