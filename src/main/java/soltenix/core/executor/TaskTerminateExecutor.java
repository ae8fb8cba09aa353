/*
 * Ends the current task successfully through StepResult.terminateSuccess. It resolves the optional
 * message (default "Task terminated"), passes it through diagnostics, and places the
 * __task_terminated flag and the same message in the result data. Any exception becomes a failure
 * result.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Terminates the current task as a successful result and skips any remaining operations.
 */
public class TaskTerminateExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "task.terminate";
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

            String message = getOptionalStringParam(params, "message", "Task terminated");
            // The processed message replaces the raw one, so both the result message and
            // __termination_message carry the diagnostics form.
            message = String.valueOf(diagnostics.parameter(operation, "message", message));
            Map<String, Object> data = new HashMap<>();
            data.put("__task_terminated", true);
            data.put("__termination_message", message);
            return StepResult.terminateSuccess(message, data);
        } catch (Exception e) {
            Log.warn("TaskTerminateExecutor", "Failure: %s", diagnostics.failure(e));
            return StepResult.failure("Task termination failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Terminates the current task successfully and skips all remaining workflow operations.";
    }
}
