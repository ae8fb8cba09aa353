/*
 * Writes a user message for the "console.write" step: the message parameter is resolved, its
 * ${...} expressions are evaluated against the live variables, and the text is then sent to the
 * shared log at a chosen level and stored in the execution context's console log. Two redacted
 * forms are made through ExecutorDiagnostics: one for the log line and one for the stored output
 * and the result message. An IllegalArgumentException becomes a validation error; any other
 * exception becomes a generic failure.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.ExpressionEvaluator;

import java.util.Map;

/**
 * Cross-platform console output executor with unified logging, expressions, and property access.
 *
 * Type: console.write
 */
public class ConsoleExecutor extends BaseStepExecutor {

    public ConsoleExecutor() {
    }

    @Override
    protected String getOperationTypeIdentifier() {
        return "console.write";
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
                // Get the message parameter
                String message = getParam(params, "message", String.class);

                // Resolve expressions in the message
                message = ExpressionEvaluator.resolveExpressions(
                        message, executionContext.getVariablesForModification()
                );

                // Log form of the message: the whole text becomes the mask if the message binding
                // is sensitive; otherwise it goes through the variable projection and known-value
                // redaction.
                String logMessage = String.valueOf(
                        diagnostics.parameter(operation, "message", diagnostics.text(message)));
                // From here on message holds the redacted text that is stored and returned, not
                // the raw resolved text.
                message = diagnostics.consoleOutput(operation, message);

                // Get optional parameters
                Boolean newline = getOptionalBooleanParam(params, "newline", true);
                String level = getOptionalStringParam(params, "level", "INFO");

                // Validate log level
                if (!level.equals("DEBUG") && !level.equals("INFO") && !level.equals("WARN") && !level.equals("ERROR")) {
                    level = "INFO";
                }

                // Output to the unified log infrastructure
                switch (level) {
                    case "DEBUG":
                        Log.debug("ConsoleExecutor", logMessage);
                        break;
                    case "INFO":
                        Log.userInfo(logMessage);
                        break;
                    case "WARN":
                        Log.userWarn(logMessage);
                        break;
                    case "ERROR":
                        Log.userError(logMessage);
                        break;
                    default:
                        Log.userInfo(logMessage);
                }

                // Also store the output in the execution context
                executionContext.addConsoleLog(level, message);

                String resultMessage = String.format("[%s] %s%s",
                        level, message, newline ? "" : " (no newline)");

                return StepResult.success(resultMessage);

            } catch (IllegalArgumentException e) {
                Log.warn("ConsoleExecutor", "Failure: %s",
                        diagnostics.failure(e));
                return validationError(diagnostics.text(e.getMessage()));
            }

        } catch (Exception e) {
            Log.warn("ConsoleExecutor", "Failure: %s",
                    diagnostics.failure(e));
            return StepResult.failure("Console output execution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Cross-platform console output executor with unified logging, expressions, and property access";
    }
}
