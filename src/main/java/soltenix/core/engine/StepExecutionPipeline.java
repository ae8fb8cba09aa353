/*
 * Runs one step through a guarded attempt sequence. execute derives a runtime denial state from
 * the context and opens its scope, then executeScoped checks reserved operations, starts the step
 * and hands attempts to the error-policy runner along with an optional recovery invoker. Each
 * attempt checks the denial state again, reports its number to the failure recorder, evaluates
 * preconditions, authorizes the operation and runs the executor inside an official-effects scope,
 * then evaluates postconditions. A DispatchRecord shared by the attempts of one execution makes
 * later attempts re-verify postconditions instead of dispatching again after an executor success.
 * The denial state is read after nearly every outside call, and once it reports denied, its
 * terminal result replaces whatever else was computed.
 */
package soltenix.core.engine;

import soltenix.core.guard.GuardEvaluationResult;
import soltenix.core.guard.GuardEvaluator;
import soltenix.core.guard.GuardPhase;
import soltenix.core.model.Task;
import soltenix.interfaces.config.GuardConditionSchemaRegistry;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.OfficialEffects;
import soltenix.interfaces.engine.OfficialStepIdentity;
import soltenix.interfaces.engine.OperationAuthorization;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.engine.StepRecoveryHook;
import soltenix.interfaces.exception.StepFailedException;
import soltenix.interfaces.executor.StepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs one active step through the trusted guard and attempt sequence. */
public final class StepExecutionPipeline {
    private static final Logger LOGGER = Logger.getLogger(StepExecutionPipeline.class.getName());
    /** Pipeline-owned fact: a postcondition re-check succeeded. */
    static final String REVERIFIED_DATA_KEY = "__attempt_reverified";
    /**
     * Evaluates PRECONDITION guards before the executor runs and POSTCONDITION guards after a
     * successful result or during re-verification.
     */
    private final GuardEvaluator guardEvaluator;
    private final StepErrorPolicyRunner errorPolicyRunner;
    /**
     * Read once before the step begins and once after its result is settled; the two readings are
     * passed to beginExecution and finishExecution.
     */
    private final LongSupplier clock;

    /**
     * Wires the guard evaluator to the schema lookup of the registry singleton and uses the wall
     * clock in milliseconds.
     */
    public static StepExecutionPipeline createDefault() {
        return new StepExecutionPipeline(
                new GuardEvaluator(GuardConditionSchemaRegistry.getInstance()::getSchema),
                System::currentTimeMillis);
    }

    /**
     * Both arguments are required; the error-policy runner is always created here rather than
     * injected.
     */
    StepExecutionPipeline(GuardEvaluator guardEvaluator, LongSupplier clock) {
        if (guardEvaluator == null) {
            throw new IllegalArgumentException("Guard evaluator is required");
        }
        if (clock == null) {
            throw new IllegalArgumentException("Clock is required");
        }
        this.guardEvaluator = guardEvaluator;
        this.errorPolicyRunner = new StepErrorPolicyRunner();
        this.clock = clock;
    }

    /**
     * Sink for healing trace events raised through the recovery hook context; whatever map it
     * returns is handed back to the hook.
     */
    @FunctionalInterface
    public interface HealingEvents {
        /**
         * Default sink that records nothing; it is also used when null is passed to execute.
         */
        HealingEvents NONE = (step, type, details) -> Collections.emptyMap();
        Map<String, Object> emit(Step step, String type, Map<String, Object> details);
    }

    public StepResult execute(Step step, StepExecutor executor, Object context) {
        // Delegates with the no-op healing sink.
        return execute(step, executor, context, HealingEvents.NONE);
    }

    public StepResult execute(Step step, StepExecutor executor, Object context,
            HealingEvents healingEvents) {
        if (step == null) {
            throw new IllegalArgumentException("Step is required");
        }
        // Any context that is not an ExecutionContext becomes null here, and the denial state is
        // still reconciled for it.
        ExecutionContext executionContext = context instanceof ExecutionContext
                ? (ExecutionContext) context : null;
        final RuntimeDenialState state;
        try {
            // A conflict surfaces as StepFailedException; its result becomes the step's rejection,
            // and no scope is opened.
            state = TaskEngine.reconcileExecutionContextDenialState(executionContext);
        } catch (StepFailedException conflict) {
            LOGGER.log(Level.WARNING,
                    "Step rejected because the runtime denial state conflicts: {0}",
                    FailureDiagnostics.describe(conflict));
            return reject(step, conflict.getStepResult());
        }
        // The scope is closed by try-with-resources on every exit from executeScoped, including
        // exceptions.
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            return executeScoped(step, executor, context, healingEvents, state);
        }
    }

    private StepResult executeScoped(Step step, StepExecutor executor, Object context,
            HealingEvents healingEvents, RuntimeDenialState state) {
        // Rejects before the step starts if the state is already denied or the original
        // operation's type is reserved; callers that ignore the return of denyReservedOperation
        // read the outcome back through isDenied.
        if (state.isDenied() || state.denyReservedOperation(operationType(step.getOriginalOperation()))) {
            return reject(step, state.toFailedTerminalResult());
        }
        // Without an executor the step is rejected, but the check below may deny the effective
        // operation first, in which case the terminal denial result is returned instead of
        // "Executor not found".
        if (executor == null) {
            // The effective operation is still checked against reserved denials before rejecting.
            checkedOperation(step, state);
            return reject(step, state.isDenied() ? state.toFailedTerminalResult()
                    : StepResult.failure("Executor not found"));
        }

        long startedAt = clock.getAsLong();
        // Checked again after reading the clock; beginExecution only runs once this passes.
        if (state.isDenied()) {
            return reject(step, state.toFailedTerminalResult());
        }
        // From here on the step counts as started, so each normal path below reaches
        // finishExecution.
        step.beginExecution(startedAt);
        RuntimeExecutionControl runtimeControl = context instanceof ExecutionContext
                ? ((ExecutionContext) context).getRuntimeExecutionControl() : null;
        if (runtimeControl != null) {
            // Opens the failure recorder's bracket for this step; completeStep below closes it.
            runtimeControl.getFailureRecorder().beginStep(step);
        }
        // Shared by every attempt in this policy run; recovery attempts use fresh records, so they
        // never re-verify.
        DispatchRecord dispatched = new DispatchRecord();
        StepResult result;
        try {
            Operation operation = checkedOperation(step, state);
            // The runner receives the checked operation, the attempt function, a recovery invoker
            // that may be null, and a check that reports true for HTTP plugin actions or for steps
            // the failure recorder marks non-retryable.
            result = state.isDenied() ? state.toFailedTerminalResult()
                    : errorPolicyRunner.execute(operation,
                    attempt -> executeAttempt(step, executor, context, attempt, false, dispatched, state),
                    recoveryInvoker(step, executor, context, healingEvents != null
                            ? healingEvents : HealingEvents.NONE, state),
                    () -> isHttpAction(step)
                            || context instanceof ExecutionContext
                            && ((ExecutionContext) context).getRuntimeExecutionControl() != null
                            && ((ExecutionContext) context).getRuntimeExecutionControl()
                                    .getFailureRecorder().isNonRetryable(step));
        } catch (Exception e) {
            // The warning is skipped once denied, because denialAfterFailure logs the exception
            // itself.
            if (!state.isDenied()) {
                LOGGER.log(Level.WARNING, "Step execution failed for {0}: {1}",
                        new Object[]{step.getOperationPath(), FailureDiagnostics.describe(e)});
            }
            // The message is taken from the exception, so a null message yields "Execution
            // exception: null".
            result = state.isDenied() ? denialAfterFailure(state, e)
                    : StepResult.failure("Execution exception: " + e.getMessage());
        }
        long finishedAt = clock.getAsLong();
        // A denial raised anywhere during the run overrides the result before it is recorded on
        // the step.
        if (state.isDenied()) {
            result = state.toFailedTerminalResult();
        }
        step.finishExecution(result, finishedAt);
        if (runtimeControl != null) {
            // The flag is true only for a non-null failure that is neither returned nor terminated
            // and whose "__error_propagated" value is not explicitly false; a missing key counts
            // as propagated. For example, a plain failure gives true, while one carrying
            // __error_propagated=false gives false.
            runtimeControl.getFailureRecorder().completeStep(step, result != null && !result.isSuccess()
                    && !result.isReturned() && !result.isTerminated()
                    && !Boolean.FALSE.equals(result.getData().get("__error_propagated")));
        }
        return result;
    }

    private static StepResult reject(Step step, StepResult failure) {
        // Records the failure on the step without starting it, then returns that same result.
        step.reject(failure);
        return failure;
    }

    private static String operationType(Operation operation) {
        // Null-safe, so a missing operation yields a null type, which no string comparison here
        // matches.
        return operation != null ? operation.getOperationType() : null;
    }

    private static boolean isHttpAction(Step step) {
        // An HTTP action is a plugin.invoke original operation whose original or effective
        // parameters contain connectionSlot; the type check fails first when the original
        // operation is null.
        return "plugin.invoke".equals(operationType(step.getOriginalOperation()))
                && (step.getOriginalOperation().getParameterValues().containsKey("connectionSlot")
                || step.getOperation().getParameterValues().containsKey("connectionSlot"));
    }

    /**
     * Checks the original and, when it differs, the effective operation against reserved
     * denials. Returns the effective operation, or null once the state is denied.
     */
    private static Operation checkedOperation(Step step, RuntimeDenialState state) {
        if (state.isDenied()) {
            return null;
        }
        Operation original = step.getOriginalOperation();
        if (state.denyReservedOperation(operationType(original))) {
            return null;
        }
        Operation effective = step.getOperation();
        // The comparison is by reference, so the effective operation is only checked separately
        // when it is a distinct object.
        if (effective != original) {
            // The return is ignored; a denial shows up through isDenied, which each caller checks
            // after this call.
            state.denyReservedOperation(operationType(effective));
        }
        // The effective operation is returned even if the check just above denied it, so callers
        // must still check isDenied.
        return effective;
    }

    private StepErrorPolicyRunner.RecoveryInvoker recoveryInvoker(Step step,
            StepExecutor executor, Object context, HealingEvents healingEvents,
            RuntimeDenialState state) {
        // Returning null gives the runner no recovery path for a step that is denied, has no hook,
        // or is not a healing candidate.
        if (state.isDenied()) {
            return null;
        }
        RuntimeExecutionControl control = context instanceof ExecutionContext
                ? ((ExecutionContext) context).getRuntimeExecutionControl() : null;
        StepRecoveryHook hook = control != null ? control.getStepRecoveryHook() : null;
        if (hook == null || !isHealingCandidate(step)) {
            return null;
        }
        // The runner supplies the failure, the dispatch label of each attempt and a trigger naming
        // why recovery was called.
        return (failure, dispatchPerAttempt, trigger) -> {
            StepResult result = recover(hook, control, step, executor, context, failure,
                    dispatchPerAttempt, trigger, healingEvents, state);
            // A pending wait lookup without a recovery result gets one more plain attempt.
            if (result == null && Boolean.TRUE.equals(failure.getData("__wait_lookup_pending"))) {
                // Attempt 0 runs as a normal attempt with a fresh record, so an earlier executor
                // success is dispatched again rather than re-verified.
                return executeAttempt(step, executor, context, 0, false, new DispatchRecord(), state);
            }
            return result;
        };
    }

    /**
     * Only template steps whose guards define no recovery branch of their own are candidates
     * for built-in healing.
     */
    static boolean isHealingCandidate(Step step) {
        if (!"template".equals(step.getMetadata().get("executionOrigin"))) {
            return false;
        }
        Operation operation = step.getOperation();
        // A missing operation or missing guards also make the step a candidate.
        return operation == null || operation.getGuards() == null
                || !operation.getGuards().hasRecoveryBranch();
    }

    private StepResult recover(StepRecoveryHook hook, RuntimeExecutionControl control,
            Step step, StepExecutor executor, Object context, StepResult failure,
            List<String> dispatchPerAttempt, String trigger, HealingEvents healingEvents,
            RuntimeDenialState state) {
        if (state.isDenied()) {
            return state.toFailedTerminalResult();
        }
        // Only these two triggers allow a healing attempt; any other trigger runs diagnose, which
        // can never call attempt.
        boolean recoverable = "not_dispatched".equals(trigger)
                || "no_effect_failed".equals(trigger);
        // Enforces a single healing attempt per hook context, even if the hook calls attempt
        // repeatedly.
        AtomicBoolean attempted = new AtomicBoolean();
        StepRecoveryHook.Context hookContext = new StepRecoveryHook.Context() {
            @Override public Step getStep() { return step; }
            @Override public StepResult getFailure() { return failure; }
            @Override public List<String> getDispatchPerAttempt() { return dispatchPerAttempt; }
            @Override public String getTrigger() { return trigger; }
            @Override public ExecutionContext getExecutionContext() {
                return context instanceof ExecutionContext ? (ExecutionContext) context : null;
            }

            @Override public StepResult attempt(Map<String, Object> parameterOverrides,
                    Map<String, Object> controlOverrides) {
                // Re-checks reserved operations, since the effective operation may have changed
                // since the failure.
                checkedOperation(step, state);
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                if (!recoverable) {
                    throw new IllegalStateException("A diagnosis cannot run a healing attempt");
                }
                if (!attempted.compareAndSet(false, true)) {
                    throw new IllegalStateException("A step has at most one healing attempt");
                }
                // Parameter overrides go onto the step, and control overrides are copied into a
                // new map under "__healing"; null control overrides give an empty map.
                step.putHealingOverrides(parameterOverrides);
                step.putMetadata("__healing", controlOverrides != null
                        ? new HashMap<String, Object>(controlOverrides) : new HashMap<String, Object>());
                step.putMetadata("__healing_attempt", true);
                // Runs as a healing attempt, which skips the retry-attempt metadata and
                // re-verification and numbers itself after the recorder's current attempt.
                return executeAttempt(step, executor, context, 0, true, new DispatchRecord(), state);
            }

            @Override public Map<String, Object> event(String type,
                    Map<String, Object> details) {
                if (state.isDenied()) {
                    return Collections.emptyMap();
                }
                try {
                    Map<String, Object> result = healingEvents.emit(step, type, details);
                    // A denial raised during emit, or a null map, both yield an empty map.
                    return state.isDenied() || result == null ? Collections.emptyMap() : result;
                } catch (RuntimeException traceFailure) {
                    // Trace observers must never turn healing into an execution decision.
                    LOGGER.log(Level.WARNING,
                            "Healing trace event failed for " + step.getOperationPath(),
                            traceFailure);
                    return Collections.<String, Object>emptyMap();
                }
            }
        };
        try {
            checkedOperation(step, state);
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            // The control is non-null here because the hook came from it; a control exception
            // thrown here is caught below and becomes a terminated result.
            control.checkActive();
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            if (!recoverable) {
                // A diagnosis returns null, which the invoker passes on unless a wait lookup is
                // pending.
                hook.diagnose(hookContext);
                return state.isDenied() ? state.toFailedTerminalResult() : null;
            }
            StepRecoveryHook.Outcome outcome = hook.recover(hookContext);
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            // Only an outcome marked as attempted supplies a result; otherwise null is returned.
            return outcome != null && outcome.isAttempted()
                    ? outcome.getAttemptResult() : null;
        } catch (RuntimeExecutionControl.ControlException denied) {
            LOGGER.log(Level.FINE, "Step recovery hook stopped by runtime control: {0}",
                    FailureDiagnostics.describe(denied));
            // Without a denial, a runtime-control stop becomes a terminated result rather than an
            // ordinary failure.
            return state.isDenied() ? denialAfterFailure(state, denied) : terminated(denied);
        } catch (RuntimeException hookFailure) {
            if (state.isDenied()) {
                return denialAfterFailure(state, hookFailure);
            }
            // A hook failure leaves the original failure in place rather than inventing a
            // second outcome.
            LOGGER.log(Level.WARNING,
                    "Step recovery hook failed for " + step.getOperationPath(), hookFailure);
            return null;
        }
    }

    /** Remembers a successful executor result within one pipeline execution. */
    private static final class DispatchRecord { private StepResult executorSuccess; }

    /**
     * Runs one attempt; the attempt number comes from the runner, or is 0 for recovery attempts,
     * and each denial check returns the terminal result before anything further runs.
     */
    private StepResult executeAttempt(Step step, StepExecutor executor, Object context,
            int attempt, boolean healingAttempt, DispatchRecord dispatched,
            RuntimeDenialState state) {
        // Read in the exception handler, so a failure thrown during re-verification keeps the
        // reverified marker.
        boolean reverifying = false;
        try {
            checkedOperation(step, state);
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            if (!healingAttempt) {
                // Exposes the current attempt number during attempt execution.
                step.putMetadata("__retry_attempt", attempt);
            }
            RuntimeExecutionControl control = context instanceof ExecutionContext
                    ? ((ExecutionContext) context).getRuntimeExecutionControl() : null;
            if (control != null) {
                control.checkActive();
                // Healing attempts number themselves after the recorder's current attempt; for
                // example, current attempt 2 gives 3. Other attempts use the runner's number.
                control.getFailureRecorder().beginAttempt(step, healingAttempt
                        ? control.getFailureRecorder().currentAttempt(step) + 1 : attempt);
            }
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }

            // The executor already reported success; re-verify the postcondition instead of
            // dispatching the deliverable a second time.
            if (!healingAttempt && dispatched.executorSuccess != null) {
                // Set before reverify runs, so an exception thrown inside it is still tagged.
                reverifying = true;
                StepResult reverified = reverify(step, context, dispatched.executorSuccess, state);
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                // The re-verified outcome is recorded as this attempt's result without calling the
                // executor.
                step.recordAttemptResult(reverified);
                return reverified;
            }

            if (context instanceof ExecutionContext) {
                // Guards are only evaluated when the context is an ExecutionContext; a failed
                // precondition is recorded and returned without calling the executor.
                GuardEvaluationResult preconditions = guardEvaluator.evaluate(step,
                        (ExecutionContext) context, GuardPhase.PRECONDITION);
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                if (!preconditions.isPassed()) {
                    step.recordAttemptResult(preconditions.getFailure());
                    return preconditions.getFailure();
                }
            }
            // The effective operation is read again here and checked against reserved denials just
            // before dispatch.
            Operation effectiveOperation = step.getOperation();
            String effectiveType = operationType(effectiveOperation);
            if (state.isDenied() || state.denyReservedOperation(effectiveType)) {
                return state.toFailedTerminalResult();
            }
            OperationAuthorization.Permit permit = null;
            OfficialStepIdentity identity = null;
            if (control != null) {
                ExecutionContext execution = (ExecutionContext) context;
                // Parameters are resolved against the current variables once and used for both the
                // step identity and authorization.
                Map<String, Object> parameters =
                        effectiveOperation.resolveParameters(execution.getVariables());
                Object task = execution.getTask();
                if (task instanceof Task) {
                    // The identity is resolved only for a Task, from its template and the step's
                    // operation path, then bound to the dispatch type and parameters.
                    identity = control.getOfficialStepIdentities()
                            .resolve(((Task) task).getTemplate(), step.getOperationPath());
                    if (identity != null) {
                        identity = identity.atDispatch(effectiveType, parameters);
                    }
                }
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                // The permit is held across the executor call and closed in the finally block
                // below.
                permit = control.authorize(effectiveType, step.getOperationPath(), parameters);
            }
            StepResult attemptResult;
            try {
                if (state.isDenied()) {
                    // Nothing may cross the executor boundary after a denial.
                    return state.toFailedTerminalResult();
                }
                // The identity may be null when the task is not a Task or no identity was
                // resolved.
                try (OfficialEffects.Scope writePath = OfficialEffects.enter(
                        step, context instanceof ExecutionContext ? (ExecutionContext) context : null,
                        identity)) {
                    attemptResult = executor.execute(step, context);
                }
            } finally {
                // Closed whether the executor returns or throws.
                if (permit != null) {
                    permit.close();
                }
            }
            if (state.isDenied()) {
                // A denial raised during execution replaces the executor result.
                return state.toFailedTerminalResult();
            }
            if (attemptResult != null && attemptResult.isSuccess()) {
                // Remember the dispatch before any further step of this attempt runs.
                dispatched.executorSuccess = attemptResult;
            }
            if (control != null) {
                // A pause/stop requested while the executor was running must not let a successful
                // result commit.
                control.checkActive();
            }
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            // A null or failed executor result skips postconditions and is recorded as it stands.
            if (attemptResult != null && attemptResult.isSuccess()
                    && context instanceof ExecutionContext) {
                GuardEvaluationResult postconditions = guardEvaluator.evaluate(step,
                        (ExecutionContext) context, GuardPhase.POSTCONDITION);
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                if (!postconditions.isPassed()) {
                    // The postcondition failed after a successful executor result: the deliverable
                    // already happened, so the failure is marked as dispatched.
                    attemptResult = dispatchedFailure(postconditions.getFailure(), false);
                }
            }
            step.recordAttemptResult(attemptResult);
            return attemptResult;
        } catch (RuntimeExecutionControl.ControlException denied) {
            LOGGER.log(Level.FINE, "Step stopped by runtime control: {0}",
                    FailureDiagnostics.describe(denied));
            // A denied attempt reports a terminal result, distinguishable from an ordinary failure.
            return state.isDenied() ? denialAfterFailure(state, denied) : terminated(denied);
        } catch (Exception e) {
            if (state.isDenied()) {
                return denialAfterFailure(state, e);
            }
            LOGGER.log(Level.WARNING, "Step execution failed for {0}: {1}",
                    new Object[]{step.getOperationPath(), FailureDiagnostics.describe(e)});
            // The exception becomes a structured failure rather than only a plain message, so
            // catch policies and failure diagnostics can match on fields. The dispatch fact still
            // holds when the exception came from re-verification: the executor had already completed.
            Map<String, Object> data = new HashMap<String, Object>();
            // These fields assume the step's operation is non-null when the exception is caught.
            data.put("__error_code", "STEP_EXECUTION_EXCEPTION");
            data.put("__error_operation_type", step.getOperation().getOperationType());
            data.put("__error_operation_index", step.getOperationIndex());
            data.put("__error_step_index", step.getGlobalSequence());
            data.put("__error_raised", true);
            if (dispatched.executorSuccess != null) {
                // Marks the failure as dispatched when an executor success was recorded before the
                // exception.
                data.put("dispatch", "dispatched");
            }
            if (reverifying) {
                data.put(REVERIFIED_DATA_KEY, true);
            }
            return StepResult.failure("Execution exception: " + e.getMessage(), data);
        }
    }

    /** Re-checks a postcondition after a dispatch that the executor already reported as successful. */
    private StepResult reverify(Step step, Object context, StepResult executorSuccess,
            RuntimeDenialState state) {
        // Re-verification short-circuits on denial like every other step of an attempt.
        if (state.isDenied()) {
            return state.toFailedTerminalResult();
        }
        if (context instanceof ExecutionContext) {
            GuardEvaluationResult postconditions = guardEvaluator.evaluate(step,
                    (ExecutionContext) context, GuardPhase.POSTCONDITION);
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            // Without an ExecutionContext no postcondition runs and the stored success is rebuilt
            // directly.
            if (!postconditions.isPassed()) {
                return dispatchedFailure(postconditions.getFailure(), true);
            }
        }
        // Rebuild the success result carrying the reverified marker.
        Map<String, Object> data = executorSuccess.getData();
        // The marker is written into the map returned by the stored success before the result is
        // rebuilt.
        data.put(REVERIFIED_DATA_KEY, true);
        // Every field except the data is taken from the stored success, so jumped, returned and
        // terminated flags carry over.
        return new StepResult(true, executorSuccess.getMessage(), data,
                executorSuccess.getExecutionTime(), executorSuccess.isJumped(),
                executorSuccess.isReturned(), executorSuccess.isTerminated(),
                executorSuccess.getMessageKey(), executorSuccess.getMessageArguments());
    }

    /** Marks a failed re-verification as a post-dispatch fact in the failure and its guard map. */
    @SuppressWarnings("unchecked")
    private static StepResult dispatchedFailure(StepResult failure, boolean reverified) {
        // For example, data holding a __guard_failure map ends up with "dispatch" set to
        // "dispatched" both at the top level and inside a copy of that guard map.
        Map<String, Object> data = failure.getData();
        data.put("dispatch", "dispatched");
        if (data.get("__guard_failure") instanceof Map) {
            // The guard map is copied before it is changed, so the original nested map is left as
            // it was.
            Map<Object, Object> guard = new HashMap<Object, Object>(
                    (Map<Object, Object>) data.get("__guard_failure"));
            guard.put("dispatch", "dispatched");
            data.put("__guard_failure", guard);
        }
        if (reverified) {
            data.put(REVERIFIED_DATA_KEY, true);
        }
        return failure.withData(data);
    }

    private static StepResult terminated(RuntimeExecutionControl.ControlException denied) {
        // The seventh argument marks the result as terminated, and the immutable data flags it as
        // a runtime-control denial; the execution time is 0.
        return new StepResult(false, denied.getMessage(),
                Map.of("__runtime_control_denied", true), 0L, false, false, true);
    }

    /** Preserve exactly one terminal runtime-control failure as the returned outcome. */
    private static StepResult denialAfterFailure(RuntimeDenialState state, Exception failure) {
        // The underlying exception is only logged; the returned outcome is always the state's
        // terminal result.
        LOGGER.log(Level.WARNING,
                "Step processing failed after a reserved operation was denied", failure);
        return state.toFailedTerminalResult();
    }
}
