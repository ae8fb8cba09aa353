/*
 * Runs a loop step in one of three modes: a numeric range, the elements of an array-like value, or
 * the characters of a string. The mode comes from the "type" parameter and defaults to range, and
 * the loop variable defaults to "i". Parameters are resolved once against the context's variables,
 * and a loop scope is opened on the context for the whole run. Each pass stores the loop variable,
 * resets the context's current loop state, records the iteration and runs the nested "operations"
 * list through TaskEngine. A failed or returned child result ends the loop and is passed up
 * unchanged, a break flag ends it with success, and reaching maxIterations (default 10000) ends it
 * with failure. Exceptions are logged through the diagnostics helper and turned into failure
 * results.
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * For-loop executor supporting numeric ranges, arrays, and strings.
 */
public class ForExecutor extends BaseCompoundExecutor {

    /**
     * Limit used when maxIterations is absent or not parseable. Reaching it is a failure, not a
     * quiet stop.
     */
    private static final int DEFAULT_MAX_ITERATIONS = 10000;

    @Override
    protected String getOperationTypeIdentifier() {
        return "for";
    }

    @Override
    protected String getExecutorName() {
        return "ForExecutor";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // Created before the context type check so that the catch block below can use it on every
        // path.
        ExecutorDiagnostics diag = new ExecutorDiagnostics(context);
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext ctx = (ExecutionContext) context;
            Operation operation = step.getOperation();
            // Bounds, array and text are all read from this one resolved map, so they are fixed
            // before the first pass even if the loop body later changes the variables they came
            // from.
            Map<String, Object> parameters = operation.resolveParameters(ctx.getVariables());

            // A non-String "type" or "variable" value throws ClassCastException here, and the
            // outer catch turns it into a failure result.
            String type = (String) parameters.get("type");
            if (type == null) type = "range";
            String variable = (String) parameters.get("variable");
            if (variable == null || variable.trim().isEmpty()) variable = "i";

            // 进入循环作用域
            String loopId = "for_" + System.currentTimeMillis();
            // The scope entered here is always left by the finally below, whether the chosen mode
            // returns normally, returns a failure or throws.
            ctx.enterLoop(loopId);

            try {
                // Lower-casing the type lets "Range" or "ARRAY" match. Any other value, including
                // an empty string, reaches the default failure.
                return switch (type.toLowerCase()) {
                    case "range" -> executeRangeLoop(operation, parameters, variable, ctx, diag);
                    case "array" -> executeArrayLoop(operation, parameters, variable, ctx, diag);
                    case "string" -> executeStringLoop(operation, parameters, variable, ctx, diag);
                    default -> StepResult.failure("Unsupported loop type: " + diag.parameter(operation, "type", type));
                };
            } finally {
                ctx.exitLoop();
            }

        } catch (Exception e) {
            Log.warn("ForExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure("For loop execution failed: " + diag.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "For-loop executor supporting numeric ranges, arrays, and strings";
    }

    /**
     * Nested operations run under the path prefix "operations".
     */
    @Override
    protected StepResult executeOperations(List<Operation> operations, ExecutionContext context) {
        return TaskEngine.executeNestedOperations("operations", operations, context);
    }

    @Override
    protected List<Operation> convertToOperations(Object operationsObj) {
        return OperationConverter.toOperationList(operationsObj);
    }

    /**
     * Execute a numeric range loop.
     */
    private StepResult executeRangeLoop(Operation operation, Map<String, Object> parameters, String variable, ExecutionContext context, ExecutorDiagnostics diag) {
        try {
            // Parse range bounds.
            double start = parseNumber(parameters.get("start"));
            double end = parseNumber(parameters.get("end"));
            double step = parseNumber(parameters.get("step"));
            // The completion message shows the bounds rounded to whole numbers with %.0f, so a
            // start of 2.5 is reported as 3 even though the loop began at 2.5.
            Object startSafe = diag.parameter(operation, "start", String.format("%.0f", start));
            Object endSafe = diag.parameter(operation, "end", String.format("%.0f", end));

            Log.debug("ForExecutor", "Range loop %s: start=%s, end=%s, step=%s", variable, diag.parameter(operation, "start", start), diag.parameter(operation, "end", end), diag.parameter(operation, "step", step));
            // Iteration records are redacted if any one of start, end or step is flagged as
            // sensitive.
            boolean redact = diag.sensitive(operation.getParameterValue("start"))
                    || diag.sensitive(operation.getParameterValue("end"))
                    || diag.sensitive(operation.getParameterValue("step"));

            // 默认步长为1
            if (step == 0) {
                step = 1.0;
            }

            // Maximum iterations
            int maxIterations = parseInteger(parameters.get("maxIterations"), DEFAULT_MAX_ITERATIONS);

            // Child operation sequence.
            List<Operation> loopOperations = getOperations(parameters);
            if (loopOperations == null || loopOperations.isEmpty()) {
                return StepResult.failure("Missing loop operation list");
            }

            int iteration = 0;
            double currentValue = start;
            // The direction is fixed by the sign of the step, and the end bound is inclusive in
            // both directions. Example: start 5, end 1 and step -2 visit 5, 3 and 1. Start 5, end
            // 1 and step 1 run zero passes and still succeed.
            boolean forward = step > 0.0;

            // Execute the range loop.
            while ((forward && currentValue <= end) || (!forward && currentValue >= end)) {
                // Guard infinite loops.
                if (iteration >= maxIterations) {
                    return StepResult.failure("Loop exceeded maximum iteration limit: " + diag.parameter(operation, "maxIterations", maxIterations));
                }

                // A break requested by the body during one pass is seen here at the start of the
                // next pass, and the loop then ends with the success message.
                if (context.shouldBreak()) {
                    break;
                }

                // Store the loop variable as an integer when appropriate.
                if (currentValue == Math.floor(currentValue)) {
                    context.setVariable(variable, (long) currentValue);
                } else {
                    context.setVariable(variable, currentValue);
                }

                // This runs after shouldBreak has been read and before the body runs for this
                // pass.
                context.resetCurrentLoopState();
                // The value is read back from the context, so the record holds the long or Double
                // that was just stored.
                recordIteration(context, diag, "for-range", iteration, variable, context.getVariable(variable), redact);
                StepResult loopResult = executeOperations(loopOperations, context);

                // A failed or returned child result leaves the loop at once and is passed up as it
                // is. The loop scope is still exited by the finally in execute.
                if (!loopResult.isSuccess() || loopResult.isReturned()) {
                    return loopResult;
                }

                if (context.shouldContinue()) {
                    // Continue to the next iteration.
                } else {
                    // Continue to the next iteration.
                }

                // The step is added only after the body has finished. The iteration count is the
                // number of passes that completed, and the success message reports it.
                currentValue += step;
                iteration++;
            }

            String message = String.format("Range loop completed - %d iterations, variable %s from %s to %s", iteration, variable, startSafe, endSafe);

            return StepResult.success(message);

        } catch (Exception e) {
            Log.warn("ForExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure("Range loop execution failed: " + diag.text(e.getMessage()));
        }
    }

    /**
     * Execute an array loop.
     */
    private StepResult executeArrayLoop(Operation operation, Map<String, Object> parameters, String variable, ExecutionContext context, ExecutorDiagnostics diag) {
        try {
            // Sensitivity is judged on the raw "array" parameter, before it is resolved.
            boolean redact = diag.sensitive(operation.getParameterValue("array"));
            // Resolve the source array.
            Object arrayObj = parameters.get("array");
            if (arrayObj == null) {
                return StepResult.failure("Missing array parameter");
            }

            // List, Object[] and JSONArray are copied into a new list. Any other type gives null,
            // for example a String, a Map or a primitive array such as int[], which is not an
            // Object[].
            List<Object> array = convertToArray(arrayObj);
            if (array == null) {
                return StepResult.failure("Invalid array parameter: expected array or list, actual type: " +
                        (arrayObj != null ? arrayObj.getClass().getName() : "null"));
            }

            // Child operation sequence.
            List<Operation> loopOperations = getOperations(parameters);
            if (loopOperations == null || loopOperations.isEmpty()) {
                return StepResult.failure("Missing loop operation list");
            }

            // The loop is already bounded by the array size, so this limit only matters for longer
            // arrays. With the default limit, a 20000-element array runs 10000 passes and then
            // fails.
            int maxIterations = parseInteger(parameters.get("maxIterations"), DEFAULT_MAX_ITERATIONS);
            int iteration = 0;

            // Iterate over the array elements.
            for (int i = 0; i < array.size(); i++) {
                // Guard infinite loops.
                if (iteration >= maxIterations) {
                    return StepResult.failure("Loop exceeded maximum iteration limit: " + diag.parameter(operation, "maxIterations", maxIterations));
                }

                if (context.shouldBreak()) {
                    break;
                }

                Object element = array.get(i);
                context.setVariable(variable, element);

                // A non-blank indexVariable receives the zero-based Integer position. It is
                // re-read on each pass, and a blank name is skipped.
                String indexVariable = (String) parameters.get("indexVariable");
                if (indexVariable != null && !indexVariable.trim().isEmpty()) {
                    context.setVariable(indexVariable, i);
                }

                context.resetCurrentLoopState();
                recordIteration(context, diag, "for-array", iteration, variable, element, redact);
                StepResult loopResult = executeOperations(loopOperations, context);

                if (!loopResult.isSuccess() || loopResult.isReturned()) {
                    return loopResult;
                }

                if (context.shouldContinue()) {
                    // Continue to the next iteration.
                } else {
                    // Continue to the next iteration.
                }
                iteration++;
            }

            // After a break the visited count can be lower than the array size.
            String message = String.format("Array loop completed - visited %d elements, array size: %d", iteration, array.size());
            return StepResult.success(message);

        } catch (Exception e) {
            Log.warn("ForExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure("Array loop execution failed: " + diag.text(e.getMessage()));
        }
    }

    /**
     * Execute a string loop.
     */
    private StepResult executeStringLoop(Operation operation, Map<String, Object> parameters, String variable, ExecutionContext context, ExecutorDiagnostics diag) {
        try {
            // Sensitivity is judged on the raw "text" parameter.
            boolean redact = diag.sensitive(operation.getParameterValue("text"));
            // Resolve the source string.
            String text = (String) parameters.get("text");
            if (text == null) {
                return StepResult.failure("Missing text parameter");
            }

            // 获取循环操作序列
            List<Operation> loopOperations = getOperations(parameters);
            if (loopOperations == null || loopOperations.isEmpty()) {
                return StepResult.failure("Missing loop operation list");
            }

            int maxIterations = parseInteger(parameters.get("maxIterations"), DEFAULT_MAX_ITERATIONS);
            int iteration = 0;

            // Iterate over string characters.
            for (int i = 0; i < text.length(); i++) {
                // Guard infinite loops.
                if (iteration >= maxIterations) {
                    return StepResult.failure("Loop exceeded maximum iteration limit: " + diag.parameter(operation, "maxIterations", maxIterations));
                }

                if (context.shouldBreak()) {
                    break;
                }

                // Store the current character in the loop variable.
                char currentChar = text.charAt(i);
                context.setVariable(variable, String.valueOf(currentChar));

                // Store the current character index in the optional index variable.
                String indexVariable = (String) parameters.get("indexVariable");
                if (indexVariable != null && !indexVariable.trim().isEmpty()) {
                    context.setVariable(indexVariable, i);
                }

                context.resetCurrentLoopState();
                recordIteration(context, diag, "for-string", iteration, variable, String.valueOf(currentChar), redact);
                StepResult loopResult = executeOperations(loopOperations, context);

                if (!loopResult.isSuccess() || loopResult.isReturned()) {
                    return loopResult;
                }

                if (context.shouldContinue()) {
                    // Continue to the next iteration.
                } else {
                    // Continue to the next iteration.
                }
                iteration++;
            }

            // The visited count is lower than the length only when a break stops the loop early.
            String message = String.format("String loop completed - visited %d characters, string length: %d", iteration, text.length());
            return StepResult.success(message);

        } catch (Exception e) {
            Log.warn("ForExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure("String loop execution failed: " + diag.text(e.getMessage()));
        }
    }

    /**
     * Notes the assignment with the redaction flag in the diagnostics. The value passes through
     * diag.variable before it is handed to the context as the current iteration.
     */
    private void recordIteration(ExecutionContext context, ExecutorDiagnostics diag, String loopType, int iteration,
                                 String variable, Object value, boolean redact) {
        diag.recordAssignment(variable, redact);
        context.setCurrentLoopIteration(loopType, iteration, variable, diag.variable(variable, value));
    }

    /**
     * A missing "operations" key sends null to the converter. Every caller treats a null or empty
     * result as a failure.
     */
    private List<Operation> getOperations(Map<String, Object> parameters) {
        Object opsObj = parameters.get("operations");
        return convertToOperations(opsObj);
    }

    /**
     * Numbers are widened to double and numeric strings are parsed. Null, other types and
     * unparseable text all give 0.0, for example "2.5" gives 2.5 and "abc" gives 0.0.
     */
    private double parseNumber(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        if (obj instanceof String) {
            try {
                return Double.parseDouble((String) obj);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Numbers are truncated by intValue, so 12.9 gives 12. A string must be integer text, so
     * "12.5" falls back to the default, as do null and other types.
     */
    private int parseInteger(Object obj, int defaultValue) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj instanceof String) {
            try {
                return Integer.parseInt((String) obj);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Convert the supported array-like representation to a Java list.
     * 支持 List、Object[] 和 JSONArray 类型。
     */
    private List<Object> convertToArray(Object arrayObj) {
        if (arrayObj instanceof List) {
            List<?> list = (List<?>) arrayObj;
            List<Object> result = new ArrayList<>();
            for (Object item : list) {
                result.add(item);
            }
            return result;
        } else if (arrayObj instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) arrayObj) {
                list.add(item);
            }
            return list;
        } else if (arrayObj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) arrayObj;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.get(i));
            }
            return list;
        }
        return null;
    }

}
