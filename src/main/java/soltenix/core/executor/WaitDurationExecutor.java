/*
 * Handles "wait.duration" steps by blocking the current thread for a fixed time. It resolves the
 * parameters, reads the required milliseconds as a Number or a parsed string, rejects negative
 * values, and then sleeps. An interrupt during the sleep restores the thread's interrupt flag and
 * returns a failure instead of a success.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Map;

/**
 * 等待时长执行器
 * 支持固定毫秒数的延迟。
 *
 * 支持的参数：
 * - milliseconds: 等待时长（毫秒） - 必填
 *
 */
public class WaitDurationExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "wait.duration";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        try {
            // ===== 前置检查 =====

            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();

            // 解析参数
            Map<String, Object> params = operation.resolveParameters(executionContext.getVariables());
            try {
                // ===== 获取等待时长 =====

                Object millisecondsObj = getRequiredParam(params, "milliseconds");
                long milliseconds;

                if (millisecondsObj instanceof Number) {
                    // Fractional numbers are truncated, so 1500.9 waits 1500 ms.
                    milliseconds = ((Number) millisecondsObj).longValue();
                } else {
                    // A string such as "1500" parses, but "1.5" or "abc" throws
                    // NumberFormatException. That is an IllegalArgumentException, so the inner
                    // catch turns it into a validation error.
                    milliseconds = Long.parseLong(millisecondsObj.toString());
                }

                // Zero passes this check, and Thread.sleep(0) returns almost at once.
                if (milliseconds < 0) {
                    return StepResult.failure("milliseconds must not be negative");
                }

                // ===== 执行等待 =====

                // 通过 diagnostics 获取可安全输出的时长值
                Object diagnosticDuration = diagnostics.parameter(operation, "milliseconds", milliseconds);
                // The duration is passed through diagnostics.parameter before it appears in either
                // the log or the result message.
                Log.debug("WaitDurationExecutor", "Starting wait for %s ms", diagnosticDuration);
                try {
                    // 调用系统休眠，等待固定毫秒数
                    Thread.sleep(milliseconds);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets code further up the same thread still see
                    // the interrupt after this failure is returned.
                    Thread.currentThread().interrupt();
                    return StepResult.failure("Wait was interrupted");
                }

                // 返回成功结果
                String resultMessage = String.format("Wait completed: %s ms", diagnosticDuration);
                Log.debug("WaitDurationExecutor", resultMessage);

                return StepResult.success(resultMessage);

            } catch (IllegalArgumentException e) {
                Log.warn("WaitDurationExecutor", "Failure: %s", diagnostics.failure(e));
                // The exception message is passed through diagnostics.text before it goes into the
                // result.
                return validationError(diagnostics.text(e.getMessage()));
            }

        } catch (Exception e) {
            Log.error("WaitDurationExecutor", "Wait execution failed: " + diagnostics.failure(e));
            // Any other exception, such as one thrown while resolving parameters, becomes a plain
            // failure with the masked message.
            return StepResult.failure("Wait execution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Duration wait executor with millisecond precision";
    }
}
