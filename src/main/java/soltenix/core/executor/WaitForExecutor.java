/*
 * Handles "wait.for" steps by polling a condition until it holds, time runs out, or a poll limit
 * is hit. The raw condition must be a ${...} string. It is removed from the raw parameter map so
 * that only timeout and pollInterval are resolved. Each loop pass first checks the elapsed time
 * against timeout, then evaluates the condition with ConditionEvaluator against the current
 * variables, then sleeps pollInterval. The loop ends in success, a timeout failure, an interrupt
 * failure, or a failure after MAX_POLL_COUNT completed sleeps.
 */
package soltenix.core.executor;

import soltenix.core.evaluator.ConditionEvaluator;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Map;

/**
 * 条件等待执行器
 * 支持轮询检查条件，直到条件满足或超时为止。
 *
 * 支持的参数：
 * - condition: 条件表达式(${...}) - 必填
 * - timeout: 超时时长(毫秒)，默认 60000 - 可选
 * - pollInterval: 轮询间隔/毫秒，默认 500 - 可选
 *
 * 条件表达式使用方式：
 * 1. ${expr} 格式的表达式，每次轮询时基于当前变量求值
 *
 * 使用示例：
 * {
 *   "type": "wait.for",
 *   "parameters": {
 *     "condition": "${ 1 > 0 }",
 *     "timeout": 30000,
 *     "pollInterval": 1000
 *   }
 * }
 *
 */
public class WaitForExecutor extends BaseStepExecutor {

    /** 默认超时时间，60 秒 */
    private static final long DEFAULT_TIMEOUT = 60000;

    /** 默认轮询间隔，500 毫秒 */
    private static final long DEFAULT_POLL_INTERVAL = 500;

    /** 最大允许的轮询次数，防止无限循环 */
    private static final int MAX_POLL_COUNT = 10000;

    @Override
    protected String getOperationTypeIdentifier() {
        return "wait.for";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // 诊断器用于对日志与返回消息中的参数值脱敏。
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(context);
        try {
            // ===== 前置检查（预处理 ${expr}，再解析其他参数）=====

            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext executionContext = (ExecutionContext) context;
            Operation operation = step.getOperation();

            Map<String, ParameterValue> rawParams = operation.getParameters();
            ParameterValue conditionParam = rawParams.get("condition");

            // 缺失或格式错误的 condition 直接失败，不进入轮询。
            if (conditionParam == null || conditionParam.getValue() == null) {
                return missingParamError("condition");
            }
            // The value is trimmed before the checks, so "  ${x > 1}  " is accepted and stored
            // without the surrounding spaces.
            String rawCondition = conditionParam.getValue().toString().trim();
            if (rawCondition.isEmpty()) {
                return validationError("condition parameter is empty");
            }
            // Only the first and last characters are checked, so "${a} and ${b}" also passes this
            // test.
            if (!(rawCondition.startsWith("${") && rawCondition.endsWith("}"))) {
                return StepResult.failure("Condition expression must use ${expr} format, current value: "
                        + diagnostics.text(rawCondition));
            }

            // condition 不经 resolveParameters，保留原始表达式供每次轮询求值；
            // 移除 condition 后仅解析 timeout/pollInterval。
            rawParams.remove("condition");
            // A new Operation with the same type and the remaining parameters lets
            // resolveParameters substitute timeout and pollInterval without touching the
            // condition.
            Operation timingOp = new Operation(operation.getOperationType(), rawParams);
            Map<String, Object> params = timingOp.resolveParameters(executionContext.getVariables());

            // An absent parameter falls back to the defaults of 60000 ms and 500 ms.
            long timeout = getOptionalLongParam(params, "timeout", DEFAULT_TIMEOUT);
            long pollInterval = getOptionalLongParam(params, "pollInterval", DEFAULT_POLL_INTERVAL);

            // Zero is rejected as well as negatives, for both values, so every pass of the loop
            // sleeps for at least 1 ms.
            if (timeout <= 0) {
                return StepResult.failure("timeout must be greater than 0");
            }
            if (pollInterval <= 0) {
                return StepResult.failure("pollInterval must be greater than 0");
            }

            Log.debug("WaitForExecutor", "Starting to wait for condition: %s (timeout: %sms, interval: %sms)",
                    diagnostics.text(rawCondition),
                    diagnostics.parameter(operation, "timeout", timeout),
                    diagnostics.parameter(operation, "pollInterval", pollInterval));

            // ===== 轮询检查条件 =====

            long startTime = System.currentTimeMillis();
            int pollCount = 0;
            boolean conditionMet = false;

            // The poll cap binds only when timeout divided by pollInterval exceeds 10000. The
            // defaults give only 120 polls, but a timeout of 10000000 ms with a 1 ms interval
            // stops at 10000 sleeps.
            while (pollCount < MAX_POLL_COUNT) {
                // 检查是否超时
                long elapsed = System.currentTimeMillis() - startTime;
                // The comparison is strict and happens before each evaluation. With timeout 30000
                // and interval 1000, the condition is checked near 0, 1000 and so on up to 30000
                // ms, then the pass near 31000 ms fails.
                if (elapsed > timeout) {
                    String resultMessage = String.format("Timed out waiting for condition: %s (waited: %dms)",
                        diagnostics.text(rawCondition), elapsed);
                    Log.debug("WaitForExecutor", resultMessage);
                    return StepResult.failure(resultMessage);
                }

                // 每次轮询读取最新变量，使期间的变量变化可见。
                Map<String, Object> variables = executionContext.getVariables();
                // Exceptions thrown by the evaluation reach the outer catch and end the wait with
                // a failure, with no retry.
                conditionMet = ConditionEvaluator.evaluateCondition(rawCondition, variables);

                if (conditionMet) {
                    // 条件满足，成功返回
                    long totalWait = System.currentTimeMillis() - startTime;
                    // pollCount counts completed sleeps, so a condition that holds on the first
                    // check reports a poll count of 1.
                    String resultMessage = String.format("Condition satisfied: %s (wait time: %dms, poll count: %d)",
                        diagnostics.text(rawCondition), totalWait, pollCount + 1);
                    Log.debug("WaitForExecutor", resultMessage);
                    return StepResult.success(resultMessage);
                }

                // 条件未满足，等待后继续轮询
                try {
                    Thread.sleep(pollInterval);
                    // The counter grows only after a full sleep, so an interrupted sleep never
                    // counts toward the cap.
                    pollCount++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return StepResult.failure("Wait was interrupted");
                }
            }

            // 达到最大轮询次数限制
            String resultMessage = String.format("Reached maximum poll count: %d (condition: %s)",
                MAX_POLL_COUNT, diagnostics.text(rawCondition));
            Log.warn("WaitForExecutor", resultMessage);
            // This is reached only when the cap is hit before the timeout check fires.
            return StepResult.failure(resultMessage);

        } catch (Exception e) {
            Log.error("WaitForExecutor", "Wait-for execution failed: " + diagnostics.failure(e));
            return StepResult.failure("Wait-for execution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    @Override
    public String getDescription() {
        return "Condition wait executor with timeout and polling interval support";
    }
}
