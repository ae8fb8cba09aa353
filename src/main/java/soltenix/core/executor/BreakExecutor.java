/*
 * Handles the "break" step: it resolves the step's parameters against the current variables, reads
 * how many loop levels to leave, and records that request on the ExecutionContext through
 * requestBreak. No loop is exited inside this executor; it only sets the request and returns a
 * success message. A context that is not an ExecutionContext, use outside a loop, or any exception
 * yields a failure result instead.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Map;

/**
 * Break executor - exits the current loop or the specified number of loop levels.
 */
public class BreakExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "break";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

            // Defaults to 1, so a bare break leaves only the innermost loop; with levels 2 the
            // request covers that loop and the one around it.
            int levels = getOptionalIntegerParam(params, "levels", 1);

            // Ensure the break is inside a loop
            if (!executionContext.isInLoop()) {
                return StepResult.failure("Break can only be used inside a loop");
            }

            // Set the break flag
            executionContext.requestBreak(levels);

            // The level count passes through diagnostics.parameter, so a sensitive binding shows
            // the redaction mask in the message instead of the number.
            String message = String.format("Requested break from %s loop level(s)",
                    diagnostics.parameter(operation, "levels", levels));

            return StepResult.success(message);

        } catch (Exception e) {
            Log.warn("BreakExecutor", "Failure: %s",
                    diagnostics.failure(e));
            return StepResult.failure("BreakExecution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Break executor - exits the current loop or the specified number of loop levels";
    }
}
