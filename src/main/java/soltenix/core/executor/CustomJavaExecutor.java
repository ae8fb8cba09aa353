/*
 * Runs a static Java method named by the "custom.java" step. execute resolves the parameters,
 * checks that className, methodName and sourceFile are present, finds the source file through
 * resolveSourcePath, passes each non-control parameter as a named argument, and delegates
 * compiling, loading and invoking to JavaExecutor. The returned result map can be stored as a
 * variable, whole or by one key, and CustomExecutionException failures are turned into messages by
 * error type in handleExecutionException. The JavaExecutor is built in the constructor and, if
 * that fails, built again at the next execute call.
 */
package soltenix.core.executor;

import soltenix.core.custom.JavaExecutor;
import soltenix.core.logging.Log;
import soltenix.interfaces.custom.CustomExecutionException;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Executes a user-defined static Java method with parameters and a return value.
 */
public class CustomJavaExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "custom.java";
    }

    /**
     * Null when construction failed; execute tries to create it again before doing anything else.
     */
    private JavaExecutor javaExecutor;

    public CustomJavaExecutor() {
        try {
            this.javaExecutor = new JavaExecutor();
        } catch (Exception e) {
            Log.warn("CustomJavaExecutor", "Failure: %s",
                    FailureDiagnostics.describe(e));
            this.javaExecutor = null; // Allow delayed initialization.
        }
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // The retry runs before context validation, so while JavaExecutor cannot be built every
        // step fails with the initialization message.
        if (javaExecutor == null) {
            try {
                this.javaExecutor = new JavaExecutor();
            } catch (CustomExecutionException e) {
                Log.warn("CustomJavaExecutor", "Failure: %s",
                        FailureDiagnostics.describe(e));
                return StepResult.failure("Java executor initialization failed: " + e.getMessage());
            }
        }

        if (!(context instanceof ExecutionContext)) {
            return StepResult.failure("Invalid execution context");
        }

        ExecutionContext executionContext = (ExecutionContext) context;
        Operation operation = step.getOperation();

        // Resolve parameters (${expr} -> variable values)
        Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

        // Values are turned into strings with toString, so a number or list supplied for these
        // names becomes its string form instead of failing.
        String className = getStringParam(params, "className");
        String methodName = getStringParam(params, "methodName");
        String sourceFile = getStringParam(params, "sourceFile");

        // Empty strings count as missing; the checks run in this order, so only the first missing
        // name is reported.
        if (className == null || className.isEmpty()) {
            return StepResult.failure("className parameter must not be empty");
        }
        if (methodName == null || methodName.isEmpty()) {
            return StepResult.failure("methodName parameter must not be empty");
        }
        if (sourceFile == null || sourceFile.isEmpty()) {
            return StepResult.failure("sourceFile parameter must not be empty");
        }

        // Resolve the source file path (supports relative paths).
        String fullPath = resolveSourcePath(sourceFile, executionContext);

        // Build method argument map.
        Map<String, Object> methodArgs = buildMethodArguments(params);

        try {
            // Timing covers only the JavaExecutor call, including whatever compiling it does, not
            // parameter resolution or path lookup.
            long startTime = System.currentTimeMillis();

            // Execute the Java method.
            Map<String, Object> result = javaExecutor.execute(
                    fullPath, className, methodName, methodArgs);

            long executionTime = System.currentTimeMillis() - startTime;

            // Store the result in a variable if requested.
            String outputVariable = getStringParam(params, "outputVariable");
            String outputKey = getStringParam(params, "outputKey");

            // With outputVariable "sum" and outputKey "returnValue", only that entry is stored
            // under "sum"; with no outputKey the whole result map is stored; a null entry for the
            // key leaves the variable as it was.
            if (outputVariable != null && !outputVariable.isEmpty()) {
                if (outputKey != null && !outputKey.isEmpty()) {
                    Object outputValue = result.get(outputKey);
                    if (outputValue != null) {
                        executionContext.setVariable(outputVariable, outputValue);
                    }
                } else {
                    executionContext.setVariable(outputVariable, result);
                }
            }

            // Build the execution result message.
            if (result.size() == 1 && result.containsKey("returnValue")) {
                Object returnValue = result.get("returnValue");
                return StepResult.success(
                        "Executed successfully: " + className + "." + methodName + "(), return: " + returnValue,
                        result, executionTime);
            } else {
                return StepResult.success(
                        "Executed successfully: " + className + "." + methodName + "()",
                        result, executionTime);
            }

        } catch (CustomExecutionException e) {
            // Typed failures keep their category through handleExecutionException; any other
            // exception gets the generic message in the next catch.
            Log.warn("CustomJavaExecutor", "Failure: %s",
                    FailureDiagnostics.describe(e));
            return handleExecutionException(e, className, methodName);
        } catch (Exception e) {
            Log.warn("CustomJavaExecutor", "Failure: %s",
                    FailureDiagnostics.describe(e));
            return StepResult.failure("Execution failed: " + className + "." + methodName + "() - " + e.getMessage());
        }
    }

    /**
     * Resolve the source file path (supports both relative and absolute paths).
     */
    private String resolveSourcePath(String relativePath, ExecutionContext context) {
        // 1. Try using it directly.
        File file = new File(relativePath);
        // A path that exists as given, absolute or relative to the JVM's working directory, is
        // used first.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        // 2. Resolve relative to the application directory.
        String appDir = System.getProperty("soltenix.app.dir", ".");
        Path appPath = Paths.get(appDir, relativePath);
        if (appPath.toFile().exists()) {
            return appPath.toAbsolutePath().toString();
        }

        // 3. Resolve relative to the current working directory.
        Path workPath = Paths.get(System.getProperty("user.dir"), relativePath);
        if (workPath.toFile().exists()) {
            return workPath.toAbsolutePath().toString();
        }

        // 4. If every attempt fails, return the original path.
        return relativePath;
    }

    /**
     * Build the method argument map, excluding control parameters.
     */
    private Map<String, Object> buildMethodArguments(Map<String, Object> params) {
        // Every parameter except the five control keys becomes a named argument: {className,
        // methodName, sourceFile, a: 1, b: 2} yields {a: 1, b: 2}, with resolved values passed as
        // they are.
        Map<String, Object> methodArgs = new HashMap<>();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // Exclude parameters used only for executor control.
            if (!key.equals("className") && !key.equals("methodName") &&
                    !key.equals("sourceFile") && !key.equals("outputVariable") &&
                    !key.equals("outputKey")) {
                methodArgs.put(key, entry.getValue());
            }
        }

        return methodArgs;
    }

    /**
     * Handle an execution exception.
     */
    private StepResult handleExecutionException(CustomExecutionException e,
                                                String className, String methodName) {
        String message;
        // Each known error type gets its own prefix; only METHOD_INVOCATION_FAILED repeats the
        // class and method name, and any other type falls to the generic text.
        switch (e.getErrorType()) {
            case SOURCE_NOT_FOUND:
                message = "Source file not found: " + e.getMessage();
                break;
            case COMPILATION_FAILED:
                message = "Compilation failed:\n" + e.getMessage();
                break;
            case CLASS_LOADING_FAILED:
                message = "Class loading failed: " + e.getMessage();
                break;
            case METHOD_NOT_FOUND:
                message = "Method does not exist: " + e.getMessage();
                break;
            case METHOD_INVOCATION_FAILED:
                message = "Method invocation failed: " + className + "." + methodName + "() - " + e.getMessage();
                break;
            default:
                message = "Execution failed: " + e.getMessage();
        }
        return StepResult.failure(message);
    }

    /**
     * Safely read a string parameter and return null if it does not exist.
     */
    private String getStringParam(Map<String, Object> params, String key) {
        // Both a missing key and a null value return null, which the callers treat the same as an
        // empty string.
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    @Override
    public String getDescription() {
        return "Executes a user-defined static Java method with parameters and a return value";
    }
}
