/*
 * Handles a jump step by checking three parameter forms in a fixed order: targetIndex, then
 * targetLabel, then condition. The first key present decides the outcome, and the later ones are
 * ignored. Only targetIndex moves the context, through jumpToOperation, before reporting a jump.
 * targetLabel is always reported as unsupported, and a true condition reports a jump without
 * moving anything. If none of the three keys is present, the step fails.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.operation.OperationParameterSupport;

import java.util.Map;

/**
 * Jumps to a specified operation position using cross-platform flow control.
 */
public class JumpExecutor extends BaseCompoundExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "jump";
    }

    @Override
    protected String getExecutorName() {
        return "JumpExecutor";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        ExecutorDiagnostics diag = new ExecutorDiagnostics(context);
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext ctx = (ExecutionContext) context;
            Operation operation = step.getOperation();
            // Resolve jump parameters with current variable values.
            Map<String, Object> parameters = operation.resolveParameters(ctx.getVariables());

            // Jump by operation index.
            if (parameters.containsKey("targetIndex")) {
                Object indexObj = parameters.get("targetIndex");
                // The value must be an Integer instance exactly, so a Long 3 or the string "3" is
                // rejected.
                if (indexObj instanceof Integer) {
                    int targetIndex = (Integer) indexObj;
                    ctx.jumpToOperation(targetIndex);
                    return StepResult.jumpSuccess("Jumped to operation " + diag.parameter(operation, "targetIndex", targetIndex));
                } else {
                    return StepResult.failure("targetIndex must be an integer");
                }
            }

            // Jumping by label is reported as unsupported.
            if (parameters.containsKey("targetLabel")) {
                Object labelObj = parameters.get("targetLabel");
                if (labelObj instanceof String) {
                    // Any string label reaches this point, so label jumps always fail with the
                    // message built by OperationParameterSupport.
                    return StepResult.failure(OperationParameterSupport.unsupportedValue(
                            "jump", "targetLabel", labelObj, null));
                } else {
                    return StepResult.failure("targetLabel must be a string");
                }
            }

            // Jump when a boolean condition is true.
            if (parameters.containsKey("condition")) {
                Object conditionObj = parameters.get("condition");
                // Only a Boolean true counts. The string "true" or a missing value gives the
                // not-met success, and no target position is set on this path.
                if (conditionObj instanceof Boolean && (Boolean) conditionObj) {
                    return StepResult.jumpSuccess("Conditional jump succeeded");
                } else {
                    return StepResult.success("Conditional jump condition not met");
                }
            }

            return StepResult.failure("Invalid jump parameters, targetIndex, targetLabel, or condition is required");

        } catch (Exception e) {
            Log.warn("JumpExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure("Jump execution failed: " + diag.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Jumps to a specified operation position using cross-platform flow control";
    }
}
