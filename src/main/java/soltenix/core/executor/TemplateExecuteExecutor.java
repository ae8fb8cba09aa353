/*
 * Runs a "template.execute" step. It resolves the step's parameters against the parent variables,
 * finds the named sub-template in the repository or else in an application folder on disk, and
 * builds the child's input values. It then runs the child synchronously as a child task through
 * TaskEngine and copies its output parameters and declared application-global variables back into
 * the parent context. A per-thread set of template ids currently running stops a template from
 * being nested inside itself. A RuntimeDenialState reconciled from the parent context is scoped
 * around the run and bound to the child task. It is checked again after each major stage, and
 * whenever it reports denial its terminal result replaces the normal outcome.
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.model.Template;
import soltenix.core.repository.TemplateRepository;
import soltenix.core.repository.TemplateRepositoryHolder;
import soltenix.core.service.TemplateParameterValueConverter;
import soltenix.core.trace.RunTraceRecorder;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.PlatformContext;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.exception.StepFailedException;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.TaskStatus;
import soltenix.interfaces.util.ExpressionEvaluator;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * TEMPLATE_EXECUTE 操作执行器
 *
 * 功能：
 * - 正确收集输出参数（OUTPUT 类型）
 * - 递归调用 TaskEngine 执行子模板
 * - 循环依赖检测
 *
 * 参数格式：
 * {
 *   "templateId": "template-id",
 *   "parameters": { "param1": "value1", "param2": "${variable}" },
 *   "outputPrefix": "",
 *   "timeout": 60000,
 *   "continueOnFailure": false
 * }
 *
 * 工作流程：
 * 1. 加载子模板（优先从 repository，回退到应用目录）
 * 2. 区分输入参数（INPUT）和输出参数（OUTPUT）
 * 3. 只传递 INPUT 参数给子模板
 * 4. 使用 TaskEngine.executeTaskSync() 执行子模板
 * 5. 收集 OUTPUT 参数并返回
 */
public class TemplateExecuteExecutor extends BaseStepExecutor {

    /**
     * Parent variables may hold an Iterable of variable names under this key;
     * propagateApplicationGlobals reads it to decide which child values are written back to the
     * parent.
     */
    public static final String APPLICATION_GLOBAL_VARIABLE_NAMES_KEY = "__application_global_variable_names";

    @Override
    protected String getOperationTypeIdentifier() {
        // Identifier the base executor uses to match steps to this executor.
        return "template.execute";
    }

    // 用于检测循环依赖的线程本地变量
    private static final ThreadLocal<Set<String>> EXECUTING_TEMPLATES = ThreadLocal.withInitial(HashSet::new);

    @Override
    public StepResult execute(Step step, Object context) {
        // A null context also fails this instanceof test, so the step fails without touching any
        // engine state.
        if (!(context instanceof ExecutionContext)) {
            return StepResult.failure("Invalid execution context");
        }

        ExecutionContext parentContext = (ExecutionContext) context;
        final RuntimeDenialState state;
        try {
            // Reconciling can throw when the context's denial owner conflicts; that exception's
            // own step result is returned unchanged.
            state = TaskEngine.reconcileExecutionContextDenialState(parentContext);
        } catch (StepFailedException conflict) {
            Log.warn("TemplateExecuteExecutor", "Failure: %s", FailureDiagnostics.describe(conflict));
            return conflict.getStepResult();
        }
        // The scope is closed on every return path by try-with-resources. Denial is checked both
        // before and after the owned run, so a denial that arises during the run overrides
        // whatever result executeOwned produced.
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            StepResult result = executeOwned(step, parentContext, state);
            return state.isDenied() ? state.toFailedTerminalResult() : result;
        }
    }

    /**
     * templateId and subTemplate are declared before the try so the catch blocks can label failure
     * results with them; either may still be null if an exception happens early.
     */
    private StepResult executeOwned(Step step, ExecutionContext executionContext, RuntimeDenialState state) {
        ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(executionContext);
        String templateId = null;
        Template subTemplate = null;
        boolean continueOnFailure = false;

        try {
            // 1. 获取操作参数（需要解析变量引用，如 ${name}）
            Operation operation = step.getOperation();
            // Variable references in the operation's parameters are substituted from the parent
            // variables, so "templateId": "${name}" looks up the template named by that variable's
            // value.
            Map<String, Object> params = operation
                .resolveParameters(executionContext.getVariables());

            // 2. 解析参数
            Object templateIdObj = params.get("templateId");
            // Only an absent key or a null value is rejected here; any other value, including an
            // empty string, is turned into an id with toString.
            if (templateIdObj == null) {
                return StepResult.failure("templateId parameter must not be empty");
            }
            templateId = templateIdObj.toString();
            // diagnosticId is the form of the id used in messages and logs; the raw templateId is
            // used for lookups and the recursion set.
            Object diagnosticId = diagnostics.parameter(operation, "templateId", templateId);

            // 3. 从 repository 获取模板
            TemplateRepository repository = TemplateRepositoryHolder.get();

            // Without a repository the step fails before any lookup or recursion check.
            if (repository == null) {
                return StepResult.failure("Unable to get TemplateRepository. Make sure repository is set in AbstractTemplateService.");
            }

            // 4. 循环依赖检测
            if (EXECUTING_TEMPLATES.get().contains(templateId)) {
                // The set holds ids of templates running on this thread, so when A runs B and B
                // tries to run A again, the inner call fails here instead of recursing.
                return StepResult.failure("Circular dependency detected: template " + diagnosticId + " is already executing");
            }

            // 5. 检查模板是否存在（进行双重检查）
            subTemplate = null;
            // searchPaths only records the source that succeeded, so when nothing is found it is
            // empty and the error message lists both sources that were tried.
            List<String> searchPaths = new ArrayList<>();

            try {
                Log.debug("TemplateExecuteExecutor",
                    "Trying to find sub-template from TemplateRepository: %s", diagnosticId);
                // An empty Optional becomes null, which triggers the fallback below.
                subTemplate = repository.findById(templateId).orElse(null);
                if (subTemplate != null) {
                    searchPaths.add("TemplateRepository");
                }

                // 如果 repository 中没有找到，尝试从应用目录查找
                if (subTemplate == null) {
                    // appsDir is only logged and used in the message; the loader applies its own
                    // default when the platform returns null.
                    String appsDir = executionContext.getPlatformContext().getApplicationsDirectory();
                    Log.debug("TemplateExecuteExecutor",
                        "Trying to find sub-template from application directory: %s (application dir: %s)",
                        diagnosticId, appsDir);
                    // Any load problem inside this helper comes back as null, so an unreadable or
                    // malformed file is reported as "not found".
                    subTemplate = loadTemplateFromApplicationDirectory(
                        templateId,
                        executionContext.getPlatformContext(),
                        diagnostics
                    );
                    if (subTemplate != null) {
                        searchPaths.add("application directory: " + appsDir);
                    }
                }

                // The IllegalArgumentException passes through the inner catch and is caught by the
                // outer catch (Exception), which turns it into a "Sub-template execution failed"
                // result.
                if (subTemplate == null) {
                    String errorMsg = String.format(
                        "Sub-template not found: %s [searched paths: %s]",
                        diagnosticId,
                        searchPaths.isEmpty() ? "TemplateRepository, application directory" : String.join(", ", searchPaths)
                    );
                    Log.error("TemplateExecuteExecutor", errorMsg);
                    // 抛出 IllegalArgumentException，由外层 catch 转为失败结果
                    throw new IllegalArgumentException(errorMsg);
                }
                Log.debug("TemplateExecuteExecutor", "Sub-template found: %s (source: %s)",
                    diagnosticId, Log.templateLabel(subTemplate.getTemplateId()));
            } catch (IllegalArgumentException e) {
                // 重新抛出模板找不到的错误
                throw e;
            } catch (Exception e) {
                // Any other error during lookup gives a "Failed to find sub-template" failure
                // instead.
                Log.warn("TemplateExecuteExecutor", "Failure: %s", diagnostics.failure(e));
                return StepResult.failure("Failed to find sub-template: " + diagnostics.text(e.getMessage()));
            }

            // 6. 获取并合并参数（只传递 INPUT 参数）
            Object parametersObj = params.get("parameters");
            // Arguments are accepted as a Map or a JSONObject; any other type, or no argument at
            // all, leaves this map empty, so every input falls back to its default.
            Map<String, Object> rawParameters = new HashMap<>();

            if (parametersObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) parametersObj;
                rawParameters.putAll(map);
            } else if (parametersObj instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) parametersObj;
                Iterator<String> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = jsonObj.get(key);
                    rawParameters.put(key, value);
                }
            }

            // 输出前缀
            String outputPrefix = params.getOrDefault("outputPrefix", "").toString();

            // 7. 区分 INPUT 和 OUTPUT 参数
            Log.debug("TemplateExecuteExecutor", "Sub-template parameter definitions: %s",
                subTemplate.getParameters().keySet());
            // Debug output only; the two loops below walk the same parameter collection.
            Log.debug("TemplateExecuteExecutor", "Sub-template parameter count: %d",
                subTemplate.getParameters().size());

            // 构建 OUTPUT 参数映射表：参数名 -> 目标变量名
            // 根据父任务传入的参数来确定目标变量名
            Map<String, String> outputMappings = new HashMap<>();
            // For each OUTPUT parameter, an argument written literally as "${var}" means "store
            // this output into var". For example, output "sum" with argument "${total}" maps sum
            // to total. A plain string or a non-string argument adds no mapping, and that output
            // later uses its own name or the prefix instead.
            for (TemplateParameter param : subTemplate.getParameters().values()) {
                if (param.getDirection() == ParameterDirection.OUTPUT) {
                    String paramName = param.getName();
                    // 从父任务的参数中查找对应的目标变量名
                    Object targetValue = rawParameters.get(paramName);
                    if (targetValue instanceof String) {
                        String targetStr = (String) targetValue;
                        // 如果是变量引用（如 ${result}），提取目标变量名
                        if (targetStr.startsWith("${") && targetStr.endsWith("}")) {
                            // Strips the leading "${" and the trailing "}", so "${total}" gives
                            // "total". "${}" gives an empty name, which the isEmpty check during
                            // output collection treats as having no mapping.
                            String targetVar = targetStr.substring(2, targetStr.length() - 1);
                            outputMappings.put(paramName, targetVar);
                            Log.debug("TemplateExecuteExecutor", "OUTPUT mapping: %s -> %s", paramName, targetVar);
                        }
                    }
                }
            }

            // Names of inputs judged sensitive are kept here and later recorded on the child task.
            Map<String, Object> inputParameters = new HashMap<>();
            Set<String> sensitiveInputs = new HashSet<>();
            // Inputs the template itself declares sensitive.
            Set<String> declaredInputs = JsonTemplateLoader.sensitiveParameters(subTemplate);
            // When the whole parameters argument is sensitive, every input is treated as
            // sensitive.
            boolean sensitiveArgumentMap = diagnostics.sensitive(operation.getParameterValue("parameters"));
            // This second pass builds the child's inputs from every parameter that is not OUTPUT.
            for (TemplateParameter param : subTemplate.getParameters().values()) {
                String paramName = param.getName();
                ParameterDirection direction = param.getDirection();

                // 跳过 OUTPUT 类型的参数
                if (direction == ParameterDirection.OUTPUT) {
                    continue;
                }

                // INPUT 参数
                Object value = rawParameters.get(paramName);
                // An input is sensitive if the argument map is sensitive, the template declares it
                // sensitive, or its own value is judged sensitive; redacted values are logged as
                // "<redacted>".
                boolean sensitive = sensitiveArgumentMap || declaredInputs.contains(paramName)
                    || diagnostics.sensitive(ParameterValue.fixed(value));
                Log.debug("TemplateExecuteExecutor", "Processing INPUT parameter: %s, raw value: %s",
                    paramName, sensitive ? "<redacted>" : diagnostics.variable(paramName, value));

                // 如果值为空，使用默认值
                if (value == null && param.getDefaultValue() != null) {
                    // The default applies only when the value is null, so an empty string argument
                    // is kept as given.
                    value = param.getDefaultValue();
                    // Using |= means a value once marked sensitive stays sensitive even if the
                    // default itself is not.
                    sensitive |= diagnostics.sensitive(ParameterValue.fixed(value));
                    Log.debug("TemplateExecuteExecutor", "Using default value: %s = %s",
                        paramName, sensitive ? "<redacted>" : diagnostics.variable(paramName, value));
                }

                // 验证必填参数
                if (value == null && param.isRequired()) {
                    // The required check runs after defaults, so a required parameter that has a
                    // default never fails here.
                    String errorMsg = String.format(
                        "Required parameter '%s' is missing",
                        paramName
                    );
                    Log.error("TemplateExecuteExecutor", errorMsg);
                    return StepResult.failure(errorMsg);
                }

                // 如果值是变量引用（如 ${var}），需要解析
                if (value instanceof String) {
                    // Both passed values and defaults written as "${...}" are evaluated here
                    // against the parent variables. The inside is treated as a whole expression,
                    // not just a variable name.
                    String strValue = (String) value;

                    // 变量引用格式 ${...}
                    if (strValue.startsWith("${") && strValue.endsWith("}")) {
                        String expression = strValue.substring(2, strValue.length() - 1);
                        Log.debug("TemplateExecuteExecutor", "Resolving expression for input parameter: %s", paramName);
                        // 解析表达式
                        value = ExpressionEvaluator.evaluateExpression(expression, executionContext.getVariables());
                        Log.debug("TemplateExecuteExecutor", "INPUT parameter %s = %s (resolved)",
                            paramName, sensitive ? "<redacted>" : diagnostics.variable(paramName, value));
                    }
                }

                try {
                    // Converts the value to the parameter's declared type; a mismatch fails the
                    // step with the converter's message.
                    value = TemplateParameterValueConverter.normalizeInput(param, value);
                } catch (IllegalArgumentException typeMismatch) {
                    Log.warn("TemplateExecuteExecutor", "Invalid input %s: %s",
                            paramName, diagnostics.failure(typeMismatch));
                    return StepResult.failure(diagnostics.text(typeMismatch.getMessage()));
                }

                // The flag is only recorded here; marking the name on the child task has to wait
                // until the task exists.
                if (sensitive) {
                    sensitiveInputs.add(paramName);
                }
                // Optional inputs with no value and no default are still put in as null.
                inputParameters.put(paramName, value);
            }

            // 8. 获取超时设置（同步执行中未使用）
            long timeout = 60000;
            Object timeoutObj = params.get("timeout");
            if (timeoutObj instanceof Number) {
                timeout = ((Number) timeoutObj).longValue();
            }

            continueOnFailure = false;
            // continueOnFailure accepts a Boolean or a string. Strings go through
            // Boolean.parseBoolean, so "TRUE" is true and anything other than a case-insensitive
            // "true" is false.
            Object continueObj = params.get("continueOnFailure");
            if (continueObj instanceof Boolean) {
                continueOnFailure = (Boolean) continueObj;
            } else if (continueObj instanceof String) {
                continueOnFailure = Boolean.parseBoolean((String) continueObj);
            }

            // The last denial check before the template id is added to the recursion set.
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }

            // 10. 标记模板正在执行，防止循环依赖
            EXECUTING_TEMPLATES.get().add(templateId);

            // The finally block removes the id on every exit, so a later step on this thread can
            // run the same template again.
            try {
                long startTime = System.currentTimeMillis();
                Log.debug("TemplateExecuteExecutor",
                    "Starting sub-template execution: %s",
                    Log.templateLabel(subTemplate.getTemplateId()));

                // 11. 获取父任务（用于任务树）
                // 调试：检查 executionContext 的 task 字段
                Object parentTaskObj = executionContext.getTask();
                Log.debug("TemplateExecuteExecutor",
                    "executionContext.getTask() type: " + (parentTaskObj != null ? parentTaskObj.getClass().getName() : "null"));
                Log.debug("TemplateExecuteExecutor",
                    "executionContext.getParentTask() type: " + (executionContext.getParentTask() != null ? executionContext.getParentTask().getClass().getName() : "null"));

                // The parent task is the context's task if it is a Task, otherwise the context's
                // parent task if that is one, otherwise null. With null, the child is not
                // registered under any parent.
                Task parentTask = (parentTaskObj instanceof Task) ? (Task) parentTaskObj :
                                 (executionContext.getParentTask() instanceof Task) ? (Task) executionContext.getParentTask() : null;
                Log.debug("TemplateExecuteExecutor",
                    "Resolved parent task: " + (parentTask != null ? parentTask.getTemplate().getTemplateId() : "null"));

                // 12. 准备变量：合并 inputParameters 和父上下文变量（父上下文优先）
                // 传递所有父上下文变量给子任务，确保变量查找能找到父上下文的变量
                Map<String, Object> subVariables = new HashMap<>(inputParameters);
                // Inputs are added first and parent variables second, so a parent variable with
                // the same name overwrites the input. With input x=1 and parent x=5, the child
                // sees x=5.
                Map<String, Object> parentVariables = executionContext.getVariables();
                subVariables.putAll(parentVariables);

                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }

                // 13. 创建子任务并使用同步方式执行
                TaskEngine taskEngine = TaskEngine.getInstance(executionContext.getPlatformContext());
                Task subTask = taskEngine.createTask(subTemplate);

                // 标记敏感输入
                for (String name : sensitiveInputs) {
                    // Names already present in the parent variables carry the parent's value
                    // rather than the input, so only inputs the parent does not override are
                    // marked sensitive on the child.
                    if (!parentVariables.containsKey(name)) {
                        RunTraceRecorder.recordAssignment(subTask, name, true);
                    }
                }

                // 14. 绑定运行时拒绝状态，并注册为父任务的子任务
                if (subTask.bindRuntimeDenialStateIfUnbound(state) != state) {
                    return new StepResult(false, "Conflicting runtime denial owners",
                        Map.of("__error_code", "RUNTIME_DENIAL_OWNER_CONFLICT"));
                }

                // A registration conflict returns the exception's step result before the child
                // runs.
                if (parentTask != null) {
                    try {
                        taskEngine.registerChildTask(parentTask, subTask);
                    } catch (StepFailedException conflict) {
                        Log.warn("TemplateExecuteExecutor", "Failure: %s",
                                FailureDiagnostics.describe(conflict));
                        return conflict.getStepResult();
                    }
                }

                // 15. 使用同步方式执行子任务
                ExecutionContext previousContext = TaskEngine.CURRENT_EXECUTION_CONTEXT.get();
                TaskEngine.CURRENT_EXECUTION_CONTEXT.set(executionContext);
                try {
                    taskEngine.executeTaskSync(subTask, subVariables);
                } finally {
                    if (previousContext == null) {
                        TaskEngine.CURRENT_EXECUTION_CONTEXT.remove();
                    } else {
                        TaskEngine.CURRENT_EXECUTION_CONTEXT.set(previousContext);
                    }
                    try {
                        // The child's final variables replace the merged input map only when not
                        // denied, both before and after the read. Output collection and global
                        // propagation therefore see the child's end state; otherwise they use the
                        // pre-run map.
                        if (!state.isDenied()) {
                            Map<String, Object> finalVariables = taskEngine.getTaskVariables(subTask);
                            if (finalVariables != null && !state.isDenied()) {
                                subVariables = finalVariables;
                                Log.debug("TemplateExecuteExecutor",
                                    "Sub-template variable count after execution: " + finalVariables.size());
                                Log.debug("TemplateExecuteExecutor",
                                    "Sub-template variable keys after execution: " + finalVariables.keySet());
                                Log.debug("TemplateExecuteExecutor",
                                    "Contains result key: " + finalVariables.containsKey("result"));
                                Log.debug("TemplateExecuteExecutor",
                                    "Contains sum key: " + finalVariables.containsKey("sum"));
                            }
                        }
                    } finally {
                        // The nested finally makes sure the child is unregistered even if clearing
                        // its variables throws. Clearing happens only after the final variables
                        // were read above.
                        try {
                            taskEngine.clearTaskVariables(subTask);
                        } finally {
                            taskEngine.unregisterChildTask(subTask);
                        }
                    }
                }

                // 16. 检查子任务是否被拒绝
                StepResult denied = taskEngine.getTaskDenialResult(subTask);
                if (denied != null) {
                    return denied;
                }
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }

                // 17. 根据 ApplicationGlobal 入参声明，把子任务中可变更的全局值同步回父上下文。
                propagateApplicationGlobals(executionContext, parentVariables, subVariables, state);
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }

                // 18. 检查任务执行状态
                boolean success = subTask.getStatus() == TaskStatus.COMPLETED;
                StepResult terminationResult = findTerminatedResult(subTask);
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                // A failed child stops here unless continueOnFailure is set. With the flag set,
                // outputs are still collected and the step reports success or termination.
                if (!success && !continueOnFailure) {
                    return createSubTemplateFailureResult(subTemplate, templateId, subTask);
                }

                // 19. 收集 OUTPUT 参数
                // 根据 outputMappings 将 OUTPUT 参数值存储到父上下文的正确变量中
                Map<String, Object> outputs = new HashMap<>();
                Map<String, Object> diagnosticOutputs = new HashMap<>();
                Log.debug("TemplateExecuteExecutor", "Collecting output parameters, sub-template variables: %s",
                        RunTraceRecorder.diagnosticVariables(subTask, subVariables));
                Log.debug("TemplateExecuteExecutor", "Sub-template output parameter definitions: %s",
                        subTemplate.getOutputParameters().keySet());
                Log.debug("TemplateExecuteExecutor", "OUTPUT mappings: %s", outputMappings);

                // Each declared output is read from the child's variables by the same name, and
                // denial is checked before and after every conversion.
                for (TemplateParameter param : subTemplate.getOutputParameters().values()) {
                    if (state.isDenied()) {
                        return state.toFailedTerminalResult();
                    }
                    String paramName = param.getName();
                    // A null converted value skips that output completely, so the parent variable
                    // is neither set nor cleared.
                    Object value = TemplateParameterValueConverter.normalizeOutput(
                            param, subVariables.get(paramName));
                    if (state.isDenied()) {
                        return state.toFailedTerminalResult();
                    }
                    Object diagnosticValue = RunTraceRecorder.diagnosticValue(
                        subTask, paramName, value);
                    Log.debug("TemplateExecuteExecutor", "Checking output parameter: %s = %s",
                            paramName, diagnosticValue);
                    if (value != null) {
                        // 优先使用 outputMappings 中的目标变量名
                        String targetVar = outputMappings.get(paramName);
                        // A "${var}" mapping takes precedence over the prefix. With prefix "sub_"
                        // and output "sum", no mapping gives variable "sub_sum"; a mapping
                        // "${total}" gives "total", ignoring the prefix.
                        if (targetVar != null && !targetVar.isEmpty()) {
                            executionContext.setVariable(targetVar, value);
                            outputs.put(targetVar, value);
                            // Sensitivity is taken from the child's output name and applied to the
                            // parent variable it lands in.
                            diagnostics.recordAssignment(
                                    targetVar, RunTraceRecorder.isSensitiveName(subTask, paramName));
                            diagnosticOutputs.put(targetVar, diagnostics.variable(targetVar, diagnosticValue));
                            Log.debug("TemplateExecuteExecutor",
                                    "Stored output parameter %s (value: %s) into target variable %s",
                                    paramName, diagnosticOutputs.get(targetVar), targetVar);
                        } else {
                            // 没有映射，使用参数名或 outputPrefix + paramName
                            String outputKey = outputPrefix.isEmpty() ? paramName : outputPrefix + paramName;
                            outputs.put(outputKey, value);
                            // 同时设置到父上下文的同名变量
                            executionContext.setVariable(outputKey, value);
                            diagnostics.recordAssignment(
                                    outputKey, RunTraceRecorder.isSensitiveName(subTask, paramName));
                            diagnosticOutputs.put(outputKey, diagnostics.variable(outputKey, diagnosticValue));
                            Log.debug("TemplateExecuteExecutor",
                                    "Added output parameter %s (value: %s) to parent context (variable: %s)",
                                    paramName, diagnosticOutputs.get(outputKey), outputKey);
                        }
                    }
                }

                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }

                // Termination is reported only after outputs were copied, so they can be included
                // in its data.
                if (terminationResult != null) {
                    return createSubTemplateTerminationResult(subTemplate, templateId, terminationResult, outputs);
                }

                String resultMessage = String.format("Sub-template executed successfully: %s, outputs: %s",
                    Log.templateLabel(subTemplate.getTemplateId()), diagnosticOutputs);
                Log.debug("TemplateExecuteExecutor", resultMessage);

                // The success result carries only a message with diagnostic values; the outputs
                // are already in the parent context.
                return StepResult.success(resultMessage);

            } finally {
                // 移除模板执行标记
                EXECUTING_TEMPLATES.get().remove(templateId);
            }

        } catch (StepFailedException e) {
            // A StepFailedException from anywhere in the run is logged here; denial still outranks
            // it.
            Log.warn("TemplateExecuteExecutor", "Failure: %s", diagnostics.failure(e));
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            // Results already marked terminated pass through unchanged. Others, including a null
            // result, are wrapped with the sub-template label and id.
            StepResult errorResult = e.getStepResult();
            if (errorResult != null && errorResult.isTerminated()) {
                return errorResult;
            }
            return createSubTemplateFailureResult(subTemplate, templateId, errorResult);
        } catch (Exception e) {
            // If logging the failure itself throws, that error propagates unless denial is active,
            // in which case the denial result is returned instead.
            try {
                Log.error("TemplateExecuteExecutor",
                    "Sub-template execution failed: " + diagnostics.failure(e));
            } catch (RuntimeException logFailure) {
                if (!state.isDenied()) {
                    throw logFailure;
                }
            }
            // Without denial, the message of any caught exception, including the "not found"
            // error, becomes the failure text.
            return state.isDenied() ? state.toFailedTerminalResult()
                : StepResult.failure("Sub-template execution failed: " + diagnostics.text(e.getMessage()));
        }
    }

    /**
     * Returns the first step in the history whose isSuccess() is false, so a later failure is
     * never chosen over an earlier one.
     */
    private Step findFailedStep(Task task) {
        if (task == null) {
            return null;
        }
        for (Step step : task.getStepHistory()) {
            if (!step.isSuccess()) {
                return step;
            }
        }
        return null;
    }

    /**
     * Returns the first terminated result in the history; steps with no result are skipped.
     */
    private StepResult findTerminatedResult(Task task) {
        if (task == null) {
            return null;
        }
        for (Step step : task.getStepHistory()) {
            StepResult result = step.getResult();
            if (result != null && result.isTerminated()) {
                return result;
            }
        }
        return null;
    }

    /**
     * The cause is the first failed step's result, or null when no step failed.
     */
    private StepResult createSubTemplateFailureResult(Template subTemplate, String templateId, Task subTask) {
        Step failedStep = findFailedStep(subTask);
        StepResult cause = failedStep != null ? failedStep.getResult() : null;
        return createSubTemplateFailureResult(subTemplate, templateId, cause);
    }

    /**
     * The message reads "Sub-template execution failed: <label> -> <cause message>", and the arrow
     * part is omitted for a null or blank cause message. The id comes from the template if loaded,
     * otherwise the raw id.
     */
    private StepResult createSubTemplateFailureResult(Template subTemplate, String templateId, StepResult cause) {
        String templateLabel = Log.templateLabel(subTemplate != null ? subTemplate.getTemplateId() : templateId);
        String message = "Sub-template execution failed: " + templateLabel;

        Map<String, Object> data = new HashMap<>();
        if (cause != null) {
            String causeMessage = cause.getMessage();
            if (causeMessage != null && !causeMessage.trim().isEmpty()) {
                message = message + " -> " + causeMessage.trim();
            }
            if (cause.getData() != null) {
                // Cause data is copied first, so the __sub_template_id put below overwrites any
                // value the cause had under that key.
                data.putAll(cause.getData());
            }
        }
        if (subTemplate != null) {
            data.put("__sub_template_id", subTemplate.getTemplateId());
        } else if (templateId != null) {
            data.put("__sub_template_id", templateId);
        }

        // A cause with a blocking cause keeps its own kind and only gains the merged data;
        // otherwise a plain failure is built.
        if (cause != null && cause.blockingCause() != null) {
            return cause.withData(data);
        }
        return StepResult.failure(message, data);
    }

    private StepResult createSubTemplateTerminationResult(
        Template subTemplate,
        String templateId,
        StepResult cause,
        Map<String, Object> outputs) {
        // A failed termination is returned as is, so its data gets no outputs or template id.
        if (cause != null && !cause.isSuccess()) {
            return cause;
        }

        String templateLabel = Log.templateLabel(subTemplate != null ? subTemplate.getTemplateId() : templateId);
        String message = "Sub-template requested task termination: " + templateLabel;

        // The child flags are put first and cause data is merged after, so cause keys with the
        // same names replace them. outputs and __sub_template_id are put last and override any
        // cause values.
        Map<String, Object> data = new HashMap<>();
        data.put("__child_terminated", true);
        data.put("__child_type", "template");
        if (cause != null) {
            String causeMessage = cause.getMessage();
            if (causeMessage != null && !causeMessage.trim().isEmpty()) {
                message = message + " -> " + causeMessage.trim();
            }
            if (cause.getData() != null) {
                data.putAll(cause.getData());
            }
        }
        if (outputs != null) {
            data.put("outputs", outputs);
        }
        if (subTemplate != null) {
            data.put("__sub_template_id", subTemplate.getTemplateId());
        } else if (templateId != null) {
            data.put("__sub_template_id", templateId);
        }

        // Wraps everything as a successful termination, so the parent treats the child's
        // termination request as a normal stop.
        return StepResult.terminateSuccess(message, data);
    }

    @Override
    public String getDescription() {
        // Fixed text reported for this executor.
        return "Sub-template executor with OUTPUT collection, circular-dependency detection, and timeout control";
    }

    /**
     * 清理线程本地变量（在线程结束时调用）
     */
    public static void cleanup() {
        // Drops this thread's recursion set; a later access through withInitial starts with a new
        // empty set.
        EXECUTING_TEMPLATES.remove();
    }

    /**
     * 从应用目录加载模板
     * 当 repository 中找不到模板时，尝试从应用目录查找
     *
     * @param templateId 模板 ID
     * @param platformContext 平台上下文
     * @return 找到的模板，未找到返回 null
     */
    private Template loadTemplateFromApplicationDirectory(
            String templateId,
            PlatformContext platformContext,
            ExecutorDiagnostics diagnostics) {
        // Every exception in the directory search is logged and turned into null.
        try {
            // When the platform gives no directory, a folder under the user's home directory is
            // used.
            String applicationsDir = platformContext.getApplicationsDirectory();
            if (applicationsDir == null) {
                // 如果没有配置应用目录，使用默认路径
                applicationsDir = System.getProperty("user.home") + "/SolteNix/Applications";
            }

            File appsRoot = new File(applicationsDir);
            // A missing path, or a path that is a file, means not found.
            if (!appsRoot.exists() || !appsRoot.isDirectory()) {
                Log.debug("TemplateExecuteExecutor",
                    "Application directory does not exist: " + applicationsDir);
                return null;
            }

            // 遍历所有应用目录查找模板
            File[] appDirs = appsRoot.listFiles(File::isDirectory);
            // listFiles returns null when the directory cannot be read.
            if (appDirs == null) {
                Log.debug("TemplateExecuteExecutor",
                    "Unable to read application directory");
                return null;
            }

            // listFiles gives no guaranteed order, so when several application folders hold the
            // same template id, which one loads is not fixed.
            for (File appDir : appDirs) {
                // Each application folder is checked for "<id>.json" first, then
                // "<id>/__main__.json"; the first file that exists is loaded and the search stops.
                File templatesDir = new File(appDir, "templates");
                if (templatesDir.exists() && templatesDir.isDirectory()) {
                    // 尝试查找模板文件（支持多种命名方式）
                    File[] possiblePaths = {
                        new File(templatesDir, templateId + ".json"),
                        new File(templatesDir, templateId + "/__main__.json")
                    };

                    for (File templateFile : possiblePaths) {
                        if (templateFile.exists()) {
                            Log.debug("TemplateExecuteExecutor",
                                "Loading template from application directory: " + diagnostics.text(templateFile.getAbsolutePath()));

                            // 读取模板文件内容
                            String json = readFileContent(templateFile);
                            // 解析模板
                            return JsonTemplateLoader.deserialize(json);
                        }
                    }
                }
            }

            // No application folder had a matching file.
            Log.debug("TemplateExecuteExecutor",
                "Template not found in application directory: " + diagnostics.text(templateId));
            return null;

        } catch (Exception e) {
            Log.error("TemplateExecuteExecutor",
                "Failed to load template from application directory: " + diagnostics.failure(e));
            return null;
        }
    }

    /**
     * 读取文件内容
     * @param file 文件
     * @return 文件内容
     * @throws IOException 读取失败时抛出
     */
    private String readFileContent(File file) throws IOException {
        // Reads the file as UTF-8 line by line and adds "\n" after each line. Windows line endings
        // therefore become "\n" and the text always ends with a newline; the reader is closed by
        // try-with-resources.
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }

    /**
     * Propagate only child-task changes for declared ApplicationGlobal input variables.
     *
     * @param executionContext parent execution context
     * @param parentVariables parent variables before sub-execution
     * @param subVariables child variables after sub-execution
     */
    private void propagateApplicationGlobals(ExecutionContext executionContext,
                                             Map<String, Object> parentVariables,
                                             Map<String, Object> subVariables,
                                             RuntimeDenialState state) {
        // With no context or no child variables there is nothing to write back.
        if (executionContext == null || subVariables == null) {
            return;
        }

        // The list of names is taken from the parent variables when that map exists, and from the
        // child's variables only when it is null.
        Object rawNames = parentVariables != null
            ? parentVariables.get(APPLICATION_GLOBAL_VARIABLE_NAMES_KEY)
            : subVariables.get(APPLICATION_GLOBAL_VARIABLE_NAMES_KEY);
        // Any value that is not Iterable, including a missing key, means no globals are
        // propagated.
        if (!(rawNames instanceof Iterable<?>)) {
            return;
        }

        // Denial is checked before each name and again before each write, so writing stops partway
        // as soon as denial appears.
        for (Object rawName : (Iterable<?>) rawNames) {
            if (state.isDenied()) {
                return;
            }
            if (rawName == null) {
                continue;
            }
            // Names are trimmed; null, blank, or absent-from-child names are skipped, leaving the
            // parent's value untouched.
            String name = rawName.toString().trim();
            if (name.isEmpty() || !subVariables.containsKey(name)) {
                continue;
            }
            Object value = subVariables.get(name);
            if (state.isDenied()) {
                return;
            }
            // The child's value is written even if it equals the parent's, and a child value of
            // null is written as null.
            executionContext.setVariable(name, value);
        }
    }
}
