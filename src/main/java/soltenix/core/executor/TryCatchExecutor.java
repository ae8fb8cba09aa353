/*
 * Runs a "trycatch" step. It resolves the parameters against the current variables and converts
 * tryBranch, catchBranch and finallyBranch into operation lists, each run through TaskEngine's
 * nested execution. A failed try result goes to the catch list only when that list is non-empty
 * and catchFilter is empty or equals the result's __error_code. Before the catch list runs, the
 * error details are written into the context variables. A terminated result from any block is
 * returned at once, which skips every later block including finally. The finally list runs after
 * the try/catch outcome is chosen, and it replaces that outcome only when it terminates.
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Try-Catch-Finally 执行器
 * 提供结构化的错误处理机制，类似于传统编程语言的 try-catch-finally 语句。
 *
 * 支持的参数：
 * - tryBranch: Try 块中的步骤列表（数组）- 必填
 * - catchBranch: Catch 块中的步骤列表（数组）- 可选
 * - finallyBranch: Finally 块中的步骤列表（数组）- 可选
 * - catchFilter: 错误过滤字符串，用于匹配特定错误码 - 可选
 *
 * 使用示例：
 * {
 *   "type": "trycatch",
 *   "parameters": {
 *     "tryBranch": [...],
 *     "catchBranch": [...],
 *     "finallyBranch": [...],
 *     "catchFilter": "NETWORK_ERROR"
 *   }
 * }
 *
 * 错误处理规则：
 * - 如果 catchFilter 为空，捕获所有错误
 * - 如果 catchFilter 不为空，仅捕获匹配的错误码
 * - 如果没有 catchBranch，错误会被自动重新抛出
 * - Try/Catch 块遇到终止性结果时直接返回，不执行 Finally 块
 *
 */
public class TryCatchExecutor extends BaseCompoundExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "trycatch";
    }

    @Override
    protected String getExecutorName() {
        return "TryCatchExecutor";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // Created before the try so the final catch handler can use it to mask the exception text,
        // even when the context has the wrong type.
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        try {
            // ===== 前置检查 =====

            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();

            // 解析所有参数
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());

            // 提取 tryBranch 并验证必填（统一使用 required 语义，缺失或为空均 fail）
            List<Operation> tryOperations = parseOperations(params.get("tryBranch"));
            // A null list from the converter and an empty list both fail here, before any block
            // runs, so catch and finally never run for a step without try operations.
            if (tryOperations == null || tryOperations.isEmpty()) {
                return StepResult.failure("tryBranch must not be empty");
            }

            // 提取可选的 catchBranch 和 finallyBranch
            List<Operation> catchOperations = parseOperations(params.get("catchBranch"));
            List<Operation> finallyOperations = parseOperations(params.get("finallyBranch"));
            // A missing catchFilter becomes an empty string, which shouldCatchError treats as
            // catch-all. A non-string value is compared in its toString form.
            String catchFilter = params.getOrDefault("catchFilter", "").toString();

            // ===== 步骤1：执行 Try 块 =====

            StepResult tryResult = executeOperations("tryBranch", tryOperations, executionContext);

            // try 块中遇到终止性 fail 原样返回，不进入 catch，也不执行 finally。
            if (tryResult != null && tryResult.isTerminated()) {
                return tryResult;
            }

            // ===== 步骤2：判断执行结果并决定是否进入 Catch =====

            StepResult finalResult;
            boolean trySuccess = tryResult.isSuccess();

            if (trySuccess) {
                // Try 块成功，使用 Try 的结果
                finalResult = tryResult;
                Log.debug("TryCatchExecutor", "Try block executed successfully");

            } else {
                // Try 块失败，检查是否应该捕获
                boolean shouldCatch = shouldCatchError(tryResult, catchFilter, catchOperations != null);

                // shouldCatch is already false when catchBranch is absent. An empty catchBranch
                // array also lands in the propagate branch, so "catchBranch": [] with no filter
                // still propagates the try error with __error_propagated true.
                if (shouldCatch && catchOperations != null && !catchOperations.isEmpty()) {
                    // 捕获错误，执行 Catch 块
                    // setErrorVariables 需要步骤引用以获取操作类型、操作索引和步骤索引
                    setErrorVariables(executionContext, step, tryResult, executionContext.getVariables());
                    // The error variables are set just above, before the catch list runs, so its
                    // operations can read __error_code, __error_message and the others from the
                    // context.
                    Log.debug("TryCatchExecutor", "Try block failed, executing Catch block: " + diagnostics.text(tryResult.getMessage()));
                    StepResult catchResult = executeOperations("catchBranch", catchOperations, executionContext);

                    // catch 块遇终止性 fail 同样原样返回，不执行 finally。
                    if (catchResult != null && catchResult.isTerminated()) {
                        return catchResult;
                    }

                    // A successful catch replaces the try failure entirely, so the step reports
                    // success.
                    if (catchResult.isSuccess()) {
                        finalResult = catchResult;
                    } else {
                        // catch 块普通失败 → 返回原 try 错误；
                        // catch 里 raiseError（__error_raised 标记）→ 返回新错误，替代原错误。
                        boolean isRaiseError = isErrorFromRaiseError(catchResult);
                        finalResult = isRaiseError ? catchResult : tryResult;
                        // 标记错误未向外传播
                        Map<String, Object> data = new HashMap<>();
                        // The data is copied into a fresh map, and a null data map is skipped by
                        // the instanceof check. The result stays a failure but carries
                        // __error_propagated false, unlike the uncaught path below, which sets it
                        // to true.
                        if (finalResult.getData() instanceof Map) {
                            data.putAll(finalResult.getData());
                        }
                        data.put("__error_propagated", false);
                        finalResult = finalResult.withData(data);
                    }
                    Log.debug("TryCatchExecutor", "Catch block " + (catchResult.isSuccess() ? "succeeded" : "failed"));

                } else {
                    // 不捕获错误，设置传播标志
                    Map<String, Object> errorData = new HashMap<>();
                    // Same copy-then-flag pattern as the caught path. The try message and status
                    // are kept, and only the data gains __error_propagated true.
                    if (tryResult.getData() != null) {
                        errorData.putAll(tryResult.getData());
                    }
                    errorData.put("__error_propagated", true);
                    finalResult = tryResult.withData(errorData);
                    // The reason text depends only on whether catchFilter is empty, not on whether
                    // a catch list exists.
                    Log.debug("TryCatchExecutor", "Error was not caught, propagating upward: " +
                            (catchFilter.isEmpty() ? "no catch block" : "error code mismatch: " + diagnostics.parameter(operation, "catchFilter", catchFilter)));
                }
            }

            // ===== 步骤3：执行 Finally 块 =====

            if (finallyOperations != null && !finallyOperations.isEmpty()) {
                // Reached after a try success, a caught error or a propagated error, but never
                // after a terminated result, because those returned earlier.
                Log.debug("TryCatchExecutor", "Executing Finally block");
                StepResult finallyResult = executeOperations("finallyBranch", finallyOperations, executionContext);

                // finally 块遇终止性 fail 覆盖前面的结果直接返回。
                if (finallyResult != null && finallyResult.isTerminated()) {
                    return finallyResult;
                }

                if (!finallyResult.isSuccess()) {
                    Log.warn("TryCatchExecutor", "Finally block failed: " + diagnostics.text(finallyResult.getMessage()));
                    // Finally 块的普通失败不影响最终结果
                }
            }

            // finalResult is one of four things: the try success, the catch success, a catch
            // failure flagged __error_propagated false, or the try failure flagged true.
            return finalResult;

        } catch (Exception e) {
            // Any exception from resolving, converting or running the nested lists becomes a plain
            // failure result instead of escaping to the caller.
            Log.error("TryCatchExecutor", "Execution failed: " + diagnostics.failure(e));
            return StepResult.failure("Execution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Try-Catch-Finally executor providing structured error handling";
    }

    /**
     * 执行嵌套的操作列表（通过 TaskEngine 的公共静态方法）
     */
    protected StepResult executeOperations(String parameterName, List<Operation> operations, ExecutionContext context) {
        // All three blocks pass through here with their parameter name, which is handed on to
        // TaskEngine unchanged. Because the method is protected, a subclass can replace how the
        // lists are run.
        return TaskEngine.executeNestedOperations(parameterName, operations, context);
    }

    /**
     * 将 JSON 数据转换为 Operation 列表
     */
    protected List<Operation> convertToOperations(Object operationsData) {
        return OperationConverter.toOperationList(operationsData);
    }

    /**
     * 解析操作列表
     */
    private List<Operation> parseOperations(Object operationsObj) {
        // Forwards to the protected convertToOperations, so an override there changes how all
        // three branch parameters are parsed.
        return convertToOperations(operationsObj);
    }

    /**
     * 判断是否应该捕获错误
     *
     * @param errorResult Try 块的执行结果
     * @param catchFilter 捕获过滤字符串
     * @param hasCatchBlock 是否有 Catch 块
     * @return 是否应该捕获错误
     */
    private boolean shouldCatchError(StepResult errorResult, String catchFilter, boolean hasCatchBlock) {
        // 没有 Catch 块，绝对不捕获
        if (!hasCatchBlock) {
            // Without a catch list nothing is caught, whatever the filter says.
            return false;
        }

        // catchFilter 为空，捕获所有错误
        if (catchFilter == null || catchFilter.isEmpty()) {
            return true;
        }

        // catchFilter 不为空，仅捕获匹配的错误码
        Object errorCode = getErrorData(errorResult, "__error_code");
        // The comparison is exact and case-sensitive on the code's toString form. For example,
        // filter "NETWORK_ERROR" does not catch code "network_error", and a result without
        // __error_code is never caught when a filter is set.
        if (errorCode != null && errorCode.toString().equals(catchFilter)) {
            return true;
        }

        return false;
    }

    /**
     * 设置错误相关的特殊变量
     *
     * @param context 执行上下文
     * @param tryCatchStep 当前 try-catch 步骤
     * @param errorResult 错误执行的结果
     * @param vars 当前变量 Map
     */
    private void setErrorVariables(ExecutionContext context, Step tryCatchStep, StepResult errorResult, Map<String, Object> vars) {
        Map<String, Object> errorData = new HashMap<>();
        if (errorResult.getData() != null) {
            errorData.putAll(errorResult.getData());
        }

        // A result without __error_code reports "UNKNOWN".
        String errorCode = String.valueOf(errorData.getOrDefault("__error_code", "UNKNOWN"));
        String errorMessage = errorResult.getMessage();
        // The operation type and both indexes come from the trycatch step itself, not from the
        // inner operation that failed.
        String operationType = tryCatchStep.getOperation().getOperationType();
        int operationIndex = tryCatchStep.getOperationIndex();
        int stepIndex = tryCatchStep.getGlobalSequence();

        // Each value is written both into the passed map and through context.setVariable.
        vars.put("__error_occurred", true);
        vars.put("__error_code", errorCode);
        vars.put("__error_message", errorMessage);
        vars.put("__error_operation_type", operationType);
        vars.put("__error_operation_index", operationIndex);
        vars.put("__error_step_index", stepIndex);

        // 写入执行上下文的变量空间
        context.setVariable("__error_occurred", true);
        context.setVariable("__error_code", errorCode);
        context.setVariable("__error_message", errorMessage);
        context.setVariable("__error_operation_type", operationType);
        context.setVariable("__error_operation_index", operationIndex);
        context.setVariable("__error_step_index", stepIndex);

        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        Log.debug("TryCatchExecutor", "Setting error variables: code=%s, message=%s", diagnostics.text(errorCode), diagnostics.text(errorMessage));
    }

    /**
     * 获取错误数据
     */
    private Object getErrorData(StepResult result, String key) {
        // A result with null data yields null for every key, which shouldCatchError treats as no
        // error code.
        if (result.getData() != null) {
            return result.getData().get(key);
        }
        return null;
    }

    /**
     * 识别 catch 块中抛出的错误是否来自 raiseError（__error_raised 标记）。
     */
    private boolean isErrorFromRaiseError(StepResult result) {
        if (result == null || result.getData() == null) {
            return false;
        }
        Object raised = result.getData().get("__error_raised");
        // Only a Boolean true counts. A string "true" or any other value is treated as an ordinary
        // catch failure.
        return Boolean.TRUE.equals(raised);
    }

}
