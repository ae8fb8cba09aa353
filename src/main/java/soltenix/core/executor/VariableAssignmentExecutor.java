/*
 * Handles "variable.assign" steps. It resolves the parameters against the current variables, reads
 * the required variableName and value, stores the resolved value in the context, and records the
 * assignment with RunTraceRecorder. Sensitivity is decided from the unresolved value parameter,
 * and a sensitive value shows as <redacted> in both the success message and the log. An
 * IllegalArgumentException becomes a validation error, while any other exception becomes a failure
 * that names the variable.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.trace.RunTraceRecorder;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Map;

/**
 * 变量赋值执行器
 * 支持固定值、${expr} 算术表达式和内联文本表达式的变量赋值。
 * 参数：
 * - variableName: 目标变量名 - 必填
 * - value: 固定值/算术表达式/文本表达式 - 必填
 *
 */
public class VariableAssignmentExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "variable.assign";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // 记录变量名，供失败消息使用。
        String variableName = null;
        // variableName stays null if the failure happens before it is read, so the outer message
        // then ends with "(variableName=null)".
        try {
            Log.debug("VariableAssignmentExecutor", "VariableAssignmentExecutor execution started");
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }
            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();
            // 解析参数
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());
            try {
                variableName = getRequiredStringParam(params, "variableName");
                Object valueObj = getRequiredParam(params, "value");

                // 根据原始参数值判断是否为敏感绑定。
                Task task = executionContext.getTask() instanceof Task ? (Task) executionContext.getTask() : null;
                // The check uses the parameter as written, not the resolved valueObj, so a binding
                // is judged before its value is substituted.
                boolean sensitive = RunTraceRecorder.sensitiveBinding(task,
                        operation.getParameterValue("value"), executionContext.getVariables());
                // 设置变量(执行期)
                executionContext.setVariable(variableName, valueObj);
                RunTraceRecorder.recordAssignment(task, variableName, sensitive);
                Object diagnostic = sensitive
                        ? "<redacted>"
                        : RunTraceRecorder.diagnosticValue(task, variableName, valueObj);
                String message = String.format("Variable assignment succeeded: %s = %s", variableName, diagnostic);
                Log.info("VariableAssignmentExecutor", message);
                return StepResult.success(message);

            } catch (IllegalArgumentException e) {
                Log.warn("VariableAssignmentExecutor", "Failure: %s", FailureDiagnostics.describe(e));
                // Any IllegalArgumentException thrown in the inner block is reported as a
                // validation error with its raw message, not as a general failure.
                return validationError(e.getMessage());
            }
        } catch (Exception e) {
            Log.warn("VariableAssignmentExecutor", "Failure: %s", FailureDiagnostics.describe(e));
            return StepResult.failure("Variable assignment failed: " + e.getMessage()
                    + " (variableName=" + variableName + ")");
        }
    }

    @Override
    public String getDescription() {
        return "Variable assignment executor supporting fixed values, ${expr} arithmetic, and inline text expressions";
    }
}
