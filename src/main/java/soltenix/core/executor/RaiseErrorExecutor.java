/*
 * Ends the step with a deliberate failure result. It resolves parameters against the context
 * variables, builds an error context from any caller-supplied map plus reserved __error_* keys,
 * logs at error level, and returns StepResult.failure carrying that map. An
 * IllegalArgumentException from the parameter helpers becomes a validation error, and any other
 * exception becomes a generic failure.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.core.model.ErrorCode;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Raise-error executor for deliberate workflow failures.
 * <p>
 * Parameters:
 * - message (STRING, required): error message
 * - errorCode (STRING, optional): semantic error category, default 6002
 * - context (OBJECT, optional): additional error metadata attached to the result
 * - propagate (BOOLEAN, optional): whether error should propagate to caller, default true
 * </p>
 */
public class RaiseErrorExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        // No dot in this identifier, unlike dotted types such as log.write; operations must use
        // this exact string.
        return "raiseerror";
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

            try {
                // Get required parameter: message
                String message = getRequiredStringParam(params, "message");

                // Get optional parameter: errorCode
                String errorCode = getOptionalStringParam(params, "errorCode", ErrorCode.USER_RAISED_ERROR.getCode());
                // The text returned by diagnostics.parameter replaces the message, and that
                // processed text is what the log and the failure result carry.
                message = String.valueOf(diagnostics.parameter(operation, "message", diagnostics.text(message)));

                // Get optional parameter: propagate
                Boolean propagate = getOptionalBooleanParam(params, "propagate", true);

                // Build error context
                Map<String, Object> errorContext = new HashMap<>();

                // Add custom context if provided
                Object contextObj = params.get("context");
                // Only a Map is copied; any other context value is silently ignored. The cast is
                // unchecked, so the keys are assumed to be Strings.
                if (contextObj instanceof Map) {
                    Map<String, Object> contextMap = (Map<String, Object>) contextObj;
                    errorContext.putAll(contextMap);
                }

                // Store error code
                errorContext.put("__error_code", errorCode);
                errorContext.put("__error_operation_type", operation.getOperationType());
                errorContext.put("__error_raised", true);

                // Mark for propagation if needed
                if (propagate) {
                    // When propagate is false the key is left out rather than set to false, so
                    // readers should test for presence.
                    errorContext.put("__error_propagated", true);
                }

                // Log the error
                Log.error("RaiseErrorExecutor",
                         "Raised error intentionally: [%s] %s",
                         diagnostics.parameter(operation, "errorCode", errorCode),
                         message);

                // Return failure with error context
                return StepResult.failure(message, errorContext);

            } catch (IllegalArgumentException e) {
                Log.warn("RaiseErrorExecutor", "Failure: %s", diagnostics.failure(e));
                return validationError(diagnostics.text(e.getMessage()));
            }

        } catch (Exception e) {
            Log.error("RaiseErrorExecutor", "Execution failed: " + diagnostics.failure(e));
            return StepResult.failure("Execution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Raise-error executor for custom failure conditions and messages";
    }
}
