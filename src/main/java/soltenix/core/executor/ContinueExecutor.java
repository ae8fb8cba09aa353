/*
 * Handles the "continue" step: it resolves the step's parameters, reads how many loop levels the
 * continue applies to, and records that request on the ExecutionContext through requestContinue.
 * The executor does not skip anything itself; it only sets the request and returns a success
 * message. A context that is not an ExecutionContext, use outside a loop, or any exception yields
 * a failure result instead.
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
 * Continue executor - skips the current iteration and proceeds to the next loop iteration.
 */
public class ContinueExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "continue";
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

            // Defaults to 1, so a bare continue moves on to the next iteration of the innermost
            // loop; larger values name outer loop levels.
            int levels = getOptionalIntegerParam(params, "levels", 1);

            // Ensure the continue is inside a loop
            if (!executionContext.isInLoop()) {
                return StepResult.failure("Continue can only be used inside a loop");
            }

            // Set the continue flag
            executionContext.requestContinue(levels);

            // The level count goes through diagnostics.parameter, so a sensitive binding appears
            // as the redaction mask rather than the number.
            String message = String.format("Requested continue for %s loop level(s)",
                    diagnostics.parameter(operation, "levels", levels));

            return StepResult.success(message);

        } catch (Exception e) {
            Log.warn("ContinueExecutor", "Failure: %s",
                    diagnostics.failure(e));
            return StepResult.failure("ContinueExecution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Continue executor - skips the current iteration and proceeds to the next one";
    }
}
