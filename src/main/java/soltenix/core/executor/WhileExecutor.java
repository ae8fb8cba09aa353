/*
 * Runs a step's nested operations repeatedly while a condition expression holds, in either a
 * check-first ("while") or run-first ("do"/"dowhile") form. execute validates the step's
 * parameters, enters a loop scope on the execution context, dispatches to one of the two loop
 * methods and always exits that scope. Each loop re-reads the context variables for every
 * condition check. It also honours break and continue flags on the context and stops early on a
 * failed or returned iteration result. Every failure is reported through createErrorResult, so
 * callers get a failure StepResult rather than an exception.
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.core.evaluator.ConditionEvaluator;
import soltenix.core.logging.Log;
import soltenix.core.model.ErrorCode;
import soltenix.core.model.Task;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.enums.TaskStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unified While loop executor
 * Supports both While (precondition checking) and Do-While (postcondition checking) loops.
 *
 * <p>Supported operation type identifiers: {@code "while"}</p>
 *
 * <p>Parameters: {@code condition}, {@code operations}, optional {@code loopType}
 * ({@code "while"}, {@code "do"} or {@code "dowhile"}) and optional {@code maxIterations}.</p>
 *
 * <h3>Safety Mechanisms</h3>
 * <ul>
 *   <li>Default maximum iteration count: 10000 times</li>
 *   <li>Exception catching and error handling</li>
 * </ul>
 */
public class WhileExecutor extends BaseCompoundExecutor {

    /** Default maximum iteration count */
    private static final int DEFAULT_MAX_ITERATIONS = 10000;

    @Override
    protected String getOperationTypeIdentifier() {
        return "while";
    }

    @Override
    protected String getExecutorName() {
        return "WhileExecutor";
    }

    @Override
    public StepResult execute(Step step, Object taskContext) {
        // Built from the raw argument before the type check, so messages can be formatted even
        // when the context has the wrong type.
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(taskContext);
        String condition = null;
        String loopType = "while";
        int maxIterations = DEFAULT_MAX_ITERATIONS;
        List<Operation> operations = null;
        try {
            // Any context that is not an ExecutionContext, including null, is rejected before
            // parameters are read.
            if (!(taskContext instanceof ExecutionContext)) {
                return createErrorResult(
                    ErrorCode.INVALID_CONTEXT,
                    "Invalid execution context",
                    null
                );
            }

            ExecutionContext context = (ExecutionContext) taskContext;
            Operation operation = step.getOperation();
            Map<String, ParameterValue> parameters = operation.getParameters();

            // Get condition parameter
            ParameterValue conditionParam = parameters.get("condition");
            // A missing, null or whitespace-only condition is rejected, but an accepted condition
            // is stored untrimmed.
            if (conditionParam == null || conditionParam.getValue() == null ||
                conditionParam.getValue().toString().trim().isEmpty()) {
                return createErrorResult(
                    ErrorCode.MISSING_PARAMETER,
                    "Missing condition parameter",
                    null
                );
            }
            condition = conditionParam.getValue().toString();

            // Get loop type
            ParameterValue loopTypeParam = parameters.get("loopType");
            // A present parameter whose value is null becomes the text "null", which the switch
            // below reports as an unsupported loop type.
            if (loopTypeParam != null) {
                loopType = String.valueOf(loopTypeParam.getValue());
            }

            // Get maximum iteration limit
            ParameterValue maxIterParam = parameters.get("maxIterations");
            // A non-numeric value falls back to 10000, but zero or a negative number is kept, and
            // with it the loop methods fail at the limit check before running the body even once.
            if (maxIterParam != null) {
                maxIterations = parseInteger(maxIterParam.getValue(), DEFAULT_MAX_ITERATIONS);
            }

            operations = getOperationsFromParameterValues(parameters);
            // Both a missing "operations" parameter (null) and a value that converts to an empty
            // list end the step here, before any loop scope is entered.
            if (operations == null || operations.isEmpty()) {
                return createErrorResult(
                    ErrorCode.MISSING_PARAMETER,
                    "Missing operations parameter or operation list is empty",
                    null
                );
            }

            Log.debug("WhileExecutor",
                String.format("Executing %s loop, condition: %s, max iterations: %d",
                    diagnostics.text(loopType), diagnostics.text(condition), maxIterations));

            // Enter loop context
            context.enterLoop("while_" + System.currentTimeMillis());

            // The finally block pairs exitLoop with the enterLoop call above, so the scope is left
            // on every return path, including the unsupported-type error and exceptions from the
            // loop methods.
            try {
                StepResult result;
                // Matching ignores case, so "While", "DO" and "DoWhile" are all accepted.
                switch (loopType.toLowerCase()) {
                    case "while":
                        result = executeWhileLoop(condition, operations, context, maxIterations);
                        break;
                    case "do":
                    case "dowhile":
                        result = executeDoWhileLoop(condition, operations, context, maxIterations);
                        break;
                    default:
                        result = createErrorResult(
                            ErrorCode.INVALID_PARAMETER,
                            "Unsupported loop type: " + diagnostics.text(loopType),
                            null
                        );
                        break;
                }

                return result;

            } finally {
                context.exitLoop();
            }

        } catch (Exception e) {
            // Covers failures outside the loop methods, such as reading the step's operation or
            // parameters; the loop methods catch their own exceptions.
            Log.warn("WhileExecutor", "Failure: %s", diagnostics.failure(e));
            return createErrorResult(
                ErrorCode.EXECUTION_FAILED,
                "While loop execution failed: " + diagnostics.text(e.getMessage()),
                null
            );
        }
    }

    @Override
    public String getDescription() {
        return "While-loop executor supporting precondition and postcondition loops";
    }

    /**
     * Execute operation list
     * Uses TaskEngine exposed interface to execute nested operations
     *
     * @param operations Operation list to execute
     * @param context Execution context
     * @return Execution result
     */
    @Override
    protected StepResult executeOperations(List<Operation> operations, ExecutionContext context) {
        // Nested operations run through TaskEngine under the name "operations", sharing this
        // step's context so that their variable changes are visible to the next condition check.
        return TaskEngine.executeNestedOperations("operations", operations, context);
    }

    /**
     * Convert operations data to operation list
     * Uses utility class to handle operations parameters of various data types
     *
     * @param operationsData Operations data object
     * @return Operation list
     */
    @Override
    protected List<Operation> convertToOperations(Object operationsData) {
        // Called by getOperationsFromParameterValues; OperationConverter decides which input
        // shapes become a list.
        return OperationConverter.toOperationList(operationsData);
    }

    /**
     * Execute While loop (Precondition checking)
     * Evaluates condition, then executes operations if true
     * Condition is evaluated against the current context variables on every iteration
     *
     * @param condition Loop condition
     * @param operations Operations to execute
     * @param context Execution context
     * @param maxIterations Maximum iteration count
     * @return Execution result
     */
    private StepResult executeWhileLoop(String condition, List<Operation> operations,
                                       ExecutionContext context, int maxIterations) {
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        try {
            // Counts completed iterations; it is also the index passed to setCurrentLoopIteration,
            // so the first iteration is 0.
            int iterations = 0;

            // Evaluate condition against current context variables
            while (evaluateConditionWithDynamicVariables(condition, context)) {

                // Check iteration limit
                if (iterations >= maxIterations) {
                    // The limit is checked only after the condition is true again. With
                    // maxIterations 3, a condition that turns false after three runs succeeds, but
                    // a fourth true evaluation fails here with actualIterations 3.
                    Map<String, Object> errorContext = new HashMap<>();
                    errorContext.put("maxIterations", maxIterations);
                    errorContext.put("actualIterations", iterations);
                    return createErrorResult(
                        ErrorCode.MAX_ITERATIONS_EXCEEDED,
                        "Loop exceeded maximum iteration limit: " + maxIterations,
                        errorContext
                    );
                }

                // Check task status (cancel exits, pause waits until resumed)
                if (context.getTask() instanceof Task) {
                    // Status is polled only when the context's task is a Task; any other task
                    // object skips both the cancel and the pause handling.
                    Task task = (Task) context.getTask();
                    TaskStatus taskStatus = task.getStatus();

                    if (taskStatus == TaskStatus.CANCELLED) {
                        Log.info("WhileExecutor", "Task cancelled, exiting loop");
                        // Cancellation ends the loop with a success result, not a failure, and the
                        // message says the task was cancelled.
                        return StepResult.success("Task has been cancelled");
                    }

                    if (taskStatus == TaskStatus.PAUSED) {
                        Log.info("WhileExecutor", "Task paused, waiting to resume...");
                        // Blocks this thread, polling every 100 ms, until the status leaves
                        // PAUSED; a pause that turns into a cancel ends the loop like a cancel.
                        while (task.getStatus() == TaskStatus.PAUSED) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                                // Restores the interrupt flag that sleep cleared, then ends the
                                // loop with a success result.
                                Thread.currentThread().interrupt();
                                return StepResult.success("Task was interrupted");
                            }
                        }
                        if (task.getStatus() == TaskStatus.CANCELLED) {
                            return StepResult.success("Task has been cancelled");
                        }
                        Log.info("WhileExecutor", "Task resumed, continuing execution");
                    }
                }

                // Check if already breaking
                if (context.shouldBreak()) {
                    // The flag is read before the reset below, so a break raised by the previous
                    // iteration ends the loop here and still yields the completion message.
                    break;
                }

                // Reset current loop state, preparing for new iteration
                context.resetCurrentLoopState();

                // Set loop iteration info
                context.setCurrentLoopIteration("while", iterations, "", null);

                // Execute operations within loop
                StepResult iterationResult = executeOperations(operations, context);

                // Check for failure, errors, or return value
                if (!iterationResult.isSuccess() || iterationResult.isReturned()) {
                    // A failed iteration, or one carrying a return, ends the loop and is handed
                    // back unchanged so callers see the original error or return value.
                    return iterationResult;
                }

                // Check for continue flag
                if (context.shouldContinue()) {
                    // Continue to next iteration
                    iterations++;
                    // Both this branch and the fall-through below add one, so a continue only
                    // skips the rest of this check, not the count.
                    continue;
                }

                iterations++;
            }

            // Reports the number of completed iterations, e.g. "While loop completed - 3
            // iterations, condition: ...".
            String message = String.format(
                "While loop completed - %d iterations, condition: %s",
                iterations, diagnostics.text(condition)
            );

            return StepResult.success(message);

        } catch (Exception e) {
            Log.warn("WhileExecutor", "Failure: %s", diagnostics.failure(e));
            return createErrorResult(
                ErrorCode.EXECUTION_FAILED,
                "While loop execution failed: " + diagnostics.text(e.getMessage()),
                null
            );
        }
    }

    /**
     * Execute Do-While loop (Postcondition checking)
     * Executes operations first, then evaluates condition
     * Ensures operations execute at least once
     * Condition is evaluated against the current context variables after every iteration
     *
     * @param condition Loop condition
     * @param operations Operations to execute
     * @param context Execution context
     * @param maxIterations Maximum iteration count
     * @return Execution result
     */
    private StepResult executeDoWhileLoop(String condition, List<Operation> operations,
                                         ExecutionContext context, int maxIterations) {
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        try {
            // Same counting as the while form, but the body runs before the first condition check.
            int iterations = 0;

            do {
                // Check iteration limit
                if (iterations >= maxIterations) {
                    // On the first pass iterations is 0, so a maxIterations of 0 or less fails
                    // here without running the body. With maxIterations 3, a condition still true
                    // after three runs fails here on the fourth pass.
                    Map<String, Object> errorContext = new HashMap<>();
                    errorContext.put("maxIterations", maxIterations);
                    errorContext.put("actualIterations", iterations);
                    return createErrorResult(
                        ErrorCode.MAX_ITERATIONS_EXCEEDED,
                        "Loop exceeded maximum iteration limit: " + maxIterations,
                        errorContext
                    );
                }

                // Check task status (cancel exits, pause waits until resumed), as the while form does
                if (context.getTask() instanceof Task) {
                    Task task = (Task) context.getTask();
                    while (task.getStatus() == TaskStatus.PAUSED) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return StepResult.success("Task was interrupted");
                        }
                    }
                    if (task.getStatus() == TaskStatus.CANCELLED) {
                        Log.info("WhileExecutor", "Task cancelled, exiting loop");
                        return StepResult.success("Task has been cancelled");
                    }
                }

                // Check if already breaking
                if (context.shouldBreak()) {
                    // Breaking leaves the do-while directly, so the condition is not evaluated
                    // again.
                    break;
                }

                // Reset current loop state, preparing for new iteration
                context.resetCurrentLoopState();

                // Set loop iteration info
                context.setCurrentLoopIteration("do-while", iterations, "", null);

                // Execute operations within loop
                StepResult iterationResult = executeOperations(operations, context);

                // Check for failure, errors, or return value
                if (!iterationResult.isSuccess() || iterationResult.isReturned()) {
                    return iterationResult;
                }

                // Check for continue flag
                if (context.shouldContinue()) {
                    // Continue to next iteration
                    iterations++;
                    // In a do-while, continue jumps to the condition check below, so the condition
                    // still decides whether another iteration runs.
                    continue;
                }

                iterations++;

            } while (evaluateConditionWithDynamicVariables(condition, context));  // Check condition after each iteration

            // Reports iterations completed, at least one when the loop reaches this point.
            String message = String.format(
                "Do-While loop completed - %d iterations, condition: %s",
                iterations, diagnostics.text(condition)
            );

            return StepResult.success(message);

        } catch (Exception e) {
            Log.warn("WhileExecutor", "Failure: %s", diagnostics.failure(e));
            return createErrorResult(
                ErrorCode.EXECUTION_FAILED,
                "Do-While loop execution failed: " + diagnostics.text(e.getMessage()),
                null
            );
        }
    }

    /**
     * Evaluate condition with dynamic variable lookup
     * Gets current variable values from context
     *
     * @param condition Condition expression
     * @param context Execution context
     * @return Evaluation result
     */
    private boolean evaluateConditionWithDynamicVariables(String condition, ExecutionContext context) {
        // Read anew on each call, so assignments made by the operations in the previous iteration
        // take part in the next evaluation.
        Map<String, Object> currentVariables = context.getVariablesForModification();
        return ConditionEvaluator.evaluateCondition(condition, currentVariables);
    }

    /**
     * Extract operation list from parameters
     * Automatically extract operations field as operation list
     *
     * @param parameters parameter mapping
     * @return operation list
     */
    private List<Operation> getOperationsFromParameterValues(Map<String, ParameterValue> parameters) {
        // Get operations field directly
        ParameterValue operationsParam = parameters.get("operations");
        // Null here, like an empty converted list, makes execute report a missing operations
        // parameter.
        if (operationsParam == null) {
            return null;
        }

        Object operationsValue = operationsParam.getValue();
        // Goes through the overridable convertToOperations, which this class routes to
        // OperationConverter.
        return convertToOperations(operationsValue);
    }

    /**
     * Create error result
     *
     * @param errorCode error code
     * @param errorMessage error message
     * @param additionalData additional error data
     * @return error result
     */
    private StepResult createErrorResult(ErrorCode errorCode, String errorMessage,
                                       Map<String, Object> additionalData) {
        // Extra data is copied into a new map first, so the two reserved keys added next override
        // any same-named entries from the caller.
        Map<String, Object> data = new HashMap<>();
        if (additionalData != null) {
            data.putAll(additionalData);
        }
        data.put("__error_code", errorCode.getCode());
        data.put("__error_operation_type", "while");
        // Every error from this executor carries operation type "while", whichever loop form ran.
        return StepResult.failure(errorMessage, data);
    }

    /**
     * Parse integer value safely
     * Handles Number and String inputs from ParameterValue
     *
     * @param value Raw value to parse
     * @param defaultValue Default value if parsing fails
     * @return Parsed integer or default
     */
    private int parseInteger(Object value, int defaultValue) {
        // A Number is truncated by intValue, so 12.7 gives 12.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Only plain integer text parses; "12.5" or " 12" with spaces falls back to the
                // default.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        // Null and any other type, such as Boolean, fall back to the default.
        return defaultValue;
    }
}
