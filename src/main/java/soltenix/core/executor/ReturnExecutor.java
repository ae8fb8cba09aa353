/*
 * Ends template execution early with a return result. It resolves the optional value parameter
 * against the context variables, and a non-null value travels to the caller in the data map under
 * "__return_value", together with a message built through diagnostics. Without a value it returns
 * a plain "Return" result with no data, and any exception becomes a failure result.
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
 * Executor for 'return' operation type.
 * Returns a value from the template execution.
 */
public class ReturnExecutor extends BaseStepExecutor {
    
    @Override
    protected String getOperationTypeIdentifier() {
        return "return";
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

            // Resolve parameters
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

            // Optional parameter: value (can be any type)
            Object returnValue = params.get("value");

            // A missing parameter and one that resolves to null are handled alike, so null can
            // never be returned as a value.
            if (returnValue != null) {
                String message = "Return: " + diagnostics.parameter(operation, "value", returnValue);
                Map<String, Object> data = new HashMap<>();
                data.put("__return_value", returnValue);
                return StepResult.returnSuccess(message, data);
            } else {
                return StepResult.returnSuccess("Return");
            }

        } catch (Exception e) {
            Log.error("ReturnExecutor", "Execution failed: " + diagnostics.failure(e));
            return StepResult.failure("Execution failed: " + diagnostics.text(e.getMessage()));
        }
    }
    
    @Override
    public String getDescription() {
        return "Return executor - terminates template execution early and returns values";
    }
}
