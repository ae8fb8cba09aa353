/*
 * Decides a failed guard's final result by optionally running its recovery branch. When recovery
 * is allowed and a branch exists, the failure details are published as __error_* variables, the
 * branch runs as nested operations, and the caller's Revalidator re-evaluates the guard. The
 * outcome is then either a pass marked by recovery variables or a merged failure. A denial
 * detected through GuardProbeRunner between any two steps replaces the outcome with a failed
 * result carrying that denial.
 */
package soltenix.core.guard;

import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.OperationGuards;
import soltenix.interfaces.model.StepResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GuardRecoveryRunner {

    /**
     * Without recovery permission or a branch, the original failure is returned unchanged.
     */
    GuardEvaluationResult recover(ExecutionContext executionContext, OperationGuards guards,
                                  StepResult failure, GuardPhase phase, boolean allowRecovery,
                                  Revalidator revalidator) {
        GuardEvaluationResult denial = deniedRecovery(executionContext);
        if (denial != null) {
            return denial;
        }
        if (allowRecovery && guards.hasRecoveryBranch()) {
            setErrorVariables(executionContext, failure);
            denial = deniedRecovery(executionContext);
            if (denial != null) {
                return denial;
            }
            List<Operation> recoveryBranch = guards.getRecoveryBranch();
            denial = deniedRecovery(executionContext);
            if (denial != null) {
                return denial;
            }
            StepResult recoveryResult = executionContext.executeNestedOperations(
                    "guards.recoveryBranch", recoveryBranch);
            denial = deniedRecovery(executionContext);
            if (denial != null) {
                return denial;
            }
            // A missing branch result is treated as a plain failure, so the merge below always has
            // a result to read.
            if (recoveryResult == null) {
                recoveryResult = StepResult.failure("Guard recovery returned no result");
            }
            if (!recoveryResult.isSuccess()) {
                // A failing branch is merged with recoveryExecuted false. A branch that succeeds
                // but fails revalidation passes true below.
                return mergeUnlessDenied(executionContext, failure, recoveryResult, false);
            }
            denial = deniedRecovery(executionContext);
            if (denial != null) {
                return denial;
            }
            GuardEvaluationResult revalidated = revalidator.revalidate();
            denial = deniedRecovery(executionContext);
            if (denial != null) {
                return denial;
            }
            // Only a passing revalidation sets the recovery markers, recording the phase by its
            // value().
            if (revalidated.isPassed()) {
                Map<String, Object> variables = executionContext.getVariablesForModification();
                denial = deniedRecovery(executionContext);
                if (denial != null) {
                    return denial;
                }
                variables.put("__guard_recovered", true);
                denial = deniedRecovery(executionContext);
                if (denial != null) {
                    return denial;
                }
                variables.put("__guard_recovery_phase", phase.value());
                denial = deniedRecovery(executionContext);
                return denial != null ? denial : GuardEvaluationResult.passed();
            }
            // The revalidation failure, not the original one, becomes the base of the merged
            // result.
            return mergeUnlessDenied(executionContext, revalidated.getFailure(), recoveryResult, true);
        }
        return GuardEvaluationResult.failed(failure);
    }

    /**
     * Supplied by the caller to evaluate the guard again after the recovery branch has succeeded.
     */
    @FunctionalInterface
    interface Revalidator {
        GuardEvaluationResult revalidate();
    }

    private static GuardEvaluationResult deniedRecovery(ExecutionContext executionContext) {
        StepResult denial = GuardProbeRunner.denialResult(executionContext);
        return denial != null ? GuardEvaluationResult.failed(denial) : null;
    }

    private GuardEvaluationResult mergeUnlessDenied(ExecutionContext executionContext,
                                                    StepResult failure, StepResult recoveryResult,
                                                    boolean recoveryExecuted) {
        GuardEvaluationResult denial = deniedRecovery(executionContext);
        if (denial != null) {
            return denial;
        }
        StepResult merged = mergeFailure(failure, recoveryResult, recoveryExecuted);
        denial = deniedRecovery(executionContext);
        return denial != null ? denial : GuardEvaluationResult.failed(merged);
    }

    /**
     * Each write is checked for denial on its own, so a denial part-way leaves only the earlier
     * variables set. __error_context receives the whole failure data map.
     */
    private void setErrorVariables(ExecutionContext executionContext, StepResult failure) {
        Map<String, Object> data = failure.getData();
        writeErrorVariable(executionContext, "__error_occurred", true);
        writeErrorVariable(executionContext, "__error_code", data.get("__error_code"));
        writeErrorVariable(executionContext, "__error_message", failure.getMessage());
        writeErrorVariable(executionContext, "__error_operation_type",
                data.get("__error_operation_type"));
        writeErrorVariable(executionContext, "__error_operation_index",
                data.get("__error_operation_index"));
        writeErrorVariable(executionContext, "__error_step_index", data.get("__error_step_index"));
        writeErrorVariable(executionContext, "__error_context", data);
    }

    private void writeErrorVariable(ExecutionContext executionContext, String name, Object value) {
        if (GuardProbeRunner.denialResult(executionContext) == null) {
            executionContext.setVariable(name, value);
        }
    }

    /**
     * Starts from a copy of the failure data and adds the recovery markers, message and data. When
     * the recovery result has a blocking cause, that result is returned with the merged data, and
     * its error-code keys override the failure's own. Otherwise a new failure keeps the original
     * message.
     */
    private StepResult mergeFailure(StepResult failure, StepResult recoveryResult,
                                    boolean recoveryExecuted) {
        Map<String, Object> data = new HashMap<String, Object>();
        if (failure.getData() != null) {
            data.putAll(failure.getData());
        }
        data.put("__guard_recovery_attempted", true);
        data.put("__guard_recovery_executed", recoveryExecuted);
        data.put("__guard_recovery_message", recoveryResult.getMessage());
        data.put("__guard_recovery_result", recoveryResult.getData());
        if (recoveryResult.blockingCause() != null) {
            for (String key : List.of("__error_code", "errorCode", "extensionErrorCode")) {
                if (recoveryResult.getData().containsKey(key)) {
                    data.put(key, recoveryResult.getData().get(key));
                }
            }
            return recoveryResult.withData(data);
        }
        return StepResult.failure(failure.getMessage(), data);
    }
}
