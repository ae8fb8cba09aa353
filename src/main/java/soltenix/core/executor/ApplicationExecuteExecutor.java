/*
 * Runs another application's main template as a child task within the current run, for steps of
 * type application.execute. execute reconciles the runtime denial state from the parent context,
 * opens its scope, and hands off to executeOwned. executeOwned resolves parameters, finds the
 * application and its main template, and classifies which inputs are sensitive for trace
 * recording. It then builds the child's variables, runs the child synchronously on the platform
 * TaskEngine, and copies declared outputs back into the parent context. A per-thread set of
 * application keys rejects an application that is already running in the same thread's call chain.
 * The denial state is checked again between stages, so a denial raised at any point replaces the
 * normal result.
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.core.loader.JsonApplicationLoader;
import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.model.Template;
import soltenix.core.repository.ApplicationRepositoryHolder;
import soltenix.core.repository.FileSystemApplicationRepository;
import soltenix.core.repository.TemplateRepository;
import soltenix.core.repository.TemplateRepositoryHolder;
import soltenix.core.service.TemplateParameterValueConverter;
import soltenix.core.trace.RunTraceRecorder;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.PlatformContext;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.exception.StepFailedException;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Application;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.TaskStatus;
import soltenix.interfaces.repository.ApplicationRepository;
import soltenix.interfaces.util.ExpressionEvaluator;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;

/**
 * Application execution executor.
 * Implements {@code application.execute} operations for invoking another application.
 */
public class ApplicationExecuteExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "application.execute";
    }

    /**
     * Keys of the applications currently running on this thread, in the form id or id:version. A
     * key is added just before the child task runs and removed in a finally, so nested calls on
     * the same thread see all their ancestors. Because the set is per-thread, calls running on
     * other threads are not visible here.
     */
    private static final ThreadLocal<Set<String>> EXECUTING_APPLICATIONS =
        ThreadLocal.withInitial(HashSet::new);

    @Override
    public StepResult execute(Step step, Object context) {
        // Validate execution context
        if (!(context instanceof ExecutionContext)) {
            // Any context other than an ExecutionContext fails the step at once, before any denial
            // state is touched.
            return StepResult.failure("Invalid execution context");
        }

        ExecutionContext parentContext = (ExecutionContext) context;
        final RuntimeDenialState state;
        // A conflicting denial state surfaces as a StepFailedException. Its carried StepResult
        // becomes the step's result instead of propagating.
        try {
            state = TaskEngine.reconcileExecutionContextDenialState(parentContext);
        } catch (StepFailedException conflict) {
            Log.warn("ApplicationExecuteExecutor", "Failure: %s",
                FailureDiagnostics.describe(conflict));
            return conflict.getStepResult();
        }
        // The scope stays open for the whole delegated run and is closed by try-with-resources
        // even when an exception is thrown. A denial that already exists returns early. A denial
        // raised during executeOwned overrides whatever result it returned, including a success.
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            final StepResult result = this.executeOwned(step, parentContext, state);
            return state.isDenied() ? state.toFailedTerminalResult() : result;
        }
    }

    /**
     * Reports problems as StepResult values rather than throwing. The outer catch blocks turn
     * StepFailedException and other exceptions into results, and a denied state always takes
     * priority over them.
     */
    private StepResult executeOwned(Step step, ExecutionContext executionContext,
            RuntimeDenialState state) {
        // Used to render parameter values and exception text for every failure message and log
        // line in this method.
        final ExecutorDiagnostics diagnostics = new ExecutorDiagnostics(executionContext);
        String applicationId = null;
        Application targetApplication = null;
        boolean continueOnFailure = false;
        try {
            final Operation operation = step.getOperation();
            // Parameter values are resolved against the parent context's variables. The unresolved
            // binding of "parameters" is fetched separately further down for sensitivity tracing.
            Map<String, Object> params = operation.resolveParameters(
                executionContext.getVariables()
            );

            // Task used for trace recording and sensitivity lookups. It is the context's own task
            // if that is a Task, otherwise the parent task if that is a Task, otherwise null. The
            // same selection is repeated later as parentTask for child registration.
            final Task diagnosticParent = executionContext.getTask() instanceof Task
                ? (Task) executionContext.getTask()
                : executionContext.getParentTask() instanceof Task
                ? (Task) executionContext.getParentTask()
                : null;

            // 1. Validate required parameter
            Object applicationIdObj = params.get("applicationId");
            // Only a missing or null value fails here. Any other object is converted with toString
            // and used as the id.
            if (applicationIdObj == null) {
                return StepResult.failure("applicationId parameter must not be empty");
            }
            applicationId = applicationIdObj.toString();
            // Form of the id used in messages and logs, so the raw string is never printed
            // directly.
            final Object diagnosticId = diagnostics.parameter(operation, "applicationId",
                applicationId);

            // 2. Read optional version parameter
            String applicationVersion = null;
            Object versionObj = params.get("applicationVersion");
            if (versionObj != null) {
                applicationVersion = versionObj.toString();
            }

            // 2.1 Check for circular dependency
            final String appKey = applicationVersion != null
                ? applicationId + ":" + applicationVersion : applicationId;
            final String diagnosticKey = applicationVersion != null
                ? diagnosticId + ":"
                    + diagnostics.parameter(operation, "applicationVersion", applicationVersion)
                : String.valueOf(diagnosticId);
            // The cycle check runs before any loading so a cycle fails fast. The current key is
            // only added later, right before the child runs.
            if (EXECUTING_APPLICATIONS.get().contains(appKey)) {
                return StepResult.failure(
                    "Circular dependency detected: application " + diagnosticKey
                        + " is already executing"
                );
            }

            // 3. Load target application using ApplicationRepository
            ApplicationRepository applicationRepository = ApplicationRepositoryHolder.get();
            // When no repository is registered, a file-system repository is built from the
            // platform's applications directory. If no directory is configured, the literal
            // default path below is used.
            if (applicationRepository == null) {
                // Fall back to a default file system application repository
                String applicationsDir = executionContext.getPlatformContext()
                    .getApplicationsDirectory();
                if (applicationsDir == null) {
                    applicationsDir = "~/SolteNix/Applications";
                }
                applicationRepository = new FileSystemApplicationRepository(applicationsDir);
            }

            try {
                // orElseThrow turns a missing application into an IllegalArgumentException. It is
                // then handled by the same catch as lookup errors and reported as a failed step
                // instead of propagating.
                targetApplication =
                    applicationRepository.findByIdAndVersion(applicationId, applicationVersion)
                        .orElseThrow(() ->
                            new IllegalArgumentException("Application not found: "
                                + diagnosticKey)
                        );
            } catch (Exception e) {
                Log.warn("ApplicationExecuteExecutor", "Failure: %s",
                    diagnostics.failure(e));
                // The exception message passes through diagnostics, so the application key appears
                // in its diagnostic form here as well.
                return StepResult.failure("Failed to find application: "
                    + diagnostics.text(e.getMessage()));
            }

            // 4. Retrieve TemplateRepository from holder
            TemplateRepository templateRepository = TemplateRepositoryHolder.get();
            // Main templates are looked up by id through this holder. Without it, the step cannot
            // continue.
            if (templateRepository == null) {
                return StepResult.failure("Unable to get TemplateRepository. "
                    + "Make sure repository is set in AbstractTemplateService.");
            }

            // 5. Load application main template
            // The main template ID format: applicationId/__main__
            String mainTemplateId = targetApplication.getApplicationId() + "/__main__";
            Template mainTemplate;

            // The repository is tried first. The application directory is tried only when the
            // repository has no entry. If both come back empty, an exception is thrown so the
            // catch below reports a single failure message.
            try {
                mainTemplate = templateRepository.findById(mainTemplateId).orElse(null);

                // If not found in repository, try loading from application directory
                if (mainTemplate == null) {
                    mainTemplate = loadTemplateFromApplicationDirectory(
                        targetApplication.getApplicationId(),
                        executionContext.getPlatformContext()
                    );
                }

                if (mainTemplate == null) {
                    throw new IllegalArgumentException(
                        "Application main template not found: " + mainTemplateId);
                }
            } catch (Exception e) {
                Log.warn("ApplicationExecuteExecutor", "Failure: %s",
                    diagnostics.failure(e));
                return StepResult.failure("Failed to find application main template: "
                    + diagnostics.text(e.getMessage()));
            }

            // 6. Declared parameters drive sensitivity; expression identifiers do not.
            final Set<String> declaredInputs = new HashSet<>(
                JsonApplicationLoader.sensitiveInputs(targetApplication)
            );
            // declaredInputs is the union of three sources: sensitive inputs declared by the
            // application, sensitive parameters of the main template, and the template's
            // application inputs.
            declaredInputs.addAll(JsonTemplateLoader.sensitiveParameters(mainTemplate));
            declaredInputs.addAll(JsonTemplateLoader.applicationInputs(mainTemplate));
            // declaredCallInputs drops output parameter names. Only declared inputs that the
            // caller actually passes mark the "parameters" binding as a sensitive source.
            final Set<String> declaredCallInputs = new HashSet<>(declaredInputs);
            declaredCallInputs.removeAll(mainTemplate.getOutputParameters().keySet());
            final Set<String> sensitiveInputs = new HashSet<>();
            final Set<String> sensitiveSources = new HashSet<>();
            // The unresolved binding is kept to trace which variables it draws from. The resolved
            // value below is what is actually passed to the child.
            final ParameterValue parametersBinding = operation.getParameterValue("parameters");
            final Object parametersObj = params.get("parameters");
            final Map<String, Object> rawParameters = new HashMap<>();
            // The resolved "parameters" value may be a Map or a JSONObject, and either one is
            // copied into a plain map. Any other type, or no value at all, leaves rawParameters
            // empty, so every template input later becomes null.
            if (parametersObj instanceof Map) {
                rawParameters.putAll((Map<String, Object>) parametersObj);
            } else if (parametersObj instanceof JSONObject) {
                final JSONObject jsonObj = (JSONObject) parametersObj;
                final Iterator<String> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final Object value = jsonObj.get(key);
                    rawParameters.put(key, value);
                }
            }
            // For each passed parameter that is a declared input, the roots of the whole
            // parameters binding and of that single value are both added as sensitive sources. A
            // parameter that is not declared adds nothing here.
            rawParameters.forEach((name, value) -> {
                if (declaredCallInputs.contains(name)) {
                    sensitiveSources.addAll(
                        RunTraceRecorder.bindingRoots(parametersBinding)
                    );
                    sensitiveSources.addAll(
                        RunTraceRecorder.bindingRoots(ParameterValue.fixed(value))
                    );
                }
            });
            // 7. Extract input parameters (resolve references in source context)
            Log.debug("ApplicationExecuteExecutor",
                "Main application template parameter definitions: %s",
                mainTemplate.getParameters().keySet());
            // Logs parameter names and counts only, never their values.
            Log.debug("ApplicationExecuteExecutor",
                "Main application template parameter count: %d",
                mainTemplate.getParameters().size());

            // 7.1 Build OUTPUT parameter mapping (from passed parameters: ${target variable})
            Map<String, String> outputMappings = new java.util.HashMap<>();
            // OUTPUT parameters are not passed as values. Instead, a caller string of the exact
            // form ${name} names the parent variable that receives that output. Example: {result:
            // "${total}"} maps output result to parent variable total. Any other string, or a
            // non-string value, leaves the output unmapped, and it is later stored under its own
            // name.
            for (TemplateParameter param : mainTemplate.getParameters().values()) {
                if (param.getDirection() == ParameterDirection.OUTPUT) {
                    String paramName = param.getName();
                    Object targetValue = rawParameters.get(paramName);
                    if (targetValue instanceof String) {
                        String targetStr = (String) targetValue;
                        if (targetStr.startsWith("${") && targetStr.endsWith("}")) {
                            // Strips the two leading and one trailing characters. "${a.b}" yields
                            // a.b, and "${}" yields an empty name, which the output stage treats
                            // as unmapped.
                            String targetVar = targetStr.substring(2, targetStr.length() - 1);
                            outputMappings.put(paramName, targetVar);
                            Log.debug("ApplicationExecuteExecutor",
                                "OUTPUT mapping: %s -> %s", paramName, targetVar);
                        }
                    }
                }
            }

            Map<String, Object> inputParameters = new HashMap<>();
            // Every parameter that is not OUTPUT gets an entry. A template parameter the caller
            // did not pass is still put into the map with a null value.
            for (TemplateParameter param : mainTemplate.getParameters().values()) {
                final String paramName = param.getName();
                final ParameterDirection direction = param.getDirection();
                if (direction == ParameterDirection.OUTPUT) {
                    continue;
                }

                Object value = rawParameters.get(paramName);
                final boolean declaredSensitive = declaredInputs.contains(paramName);
                // The name is sensitive if declared so. Only when it is not declared, because of
                // short-circuit evaluation, is RunTraceRecorder asked whether the passed value is
                // sensitive given the parent's variables.
                final boolean sensitive = declaredSensitive || RunTraceRecorder.sensitiveBinding(
                    diagnosticParent, ParameterValue.fixed(value),
                    executionContext.getVariables()
                );
                if (sensitive) {
                    sensitiveInputs.add(paramName);
                }
                // A declared-sensitive name that also exists as a parent variable marks that
                // parent variable as a sensitive source, even when the caller did not pass it.
                if (declaredSensitive && executionContext.getVariables().containsKey(paramName)) {
                    sensitiveSources.add(paramName);
                }
                // Sensitive values are logged as a fixed placeholder, both here and after
                // resolution.
                Log.debug("ApplicationExecuteExecutor",
                    "Processing INPUT parameter: %s, raw value: %s",
                    paramName,
                    sensitive
                        ? "<redacted>"
                        : RunTraceRecorder.diagnosticValue(null, paramName, value));

                // Resolve references in source context for INPUT/IN_OUT params
                if (value instanceof String) {
                    String strValue = (String) value;
                    // Only a whole-string ${...} is evaluated against the parent's variables. A
                    // string with text around the braces, such as "id-${x}", is passed through
                    // unchanged.
                    if (strValue.startsWith("${") && strValue.endsWith("}")) {
                        String expression = strValue.substring(2, strValue.length() - 1);
                        value = ExpressionEvaluator
                            .evaluateExpression(expression,
                                executionContext.getVariables());
                        Log.debug("ApplicationExecuteExecutor",
                            "INPUT parameter %s = %s (resolved)",
                            paramName,
                            sensitive
                                ? "<redacted>"
                                : RunTraceRecorder.diagnosticValue(null, paramName, value));
                    }
                }
                inputParameters.put(paramName, value);
            }
            // Every declared call input is marked sensitive, even one with no matching template
            // parameter, before the call is recorded with raw, resolved and sensitivity data.
            sensitiveInputs.addAll(declaredCallInputs);
            RunTraceRecorder.recordApplicationCall(diagnosticParent, step, params,
                rawParameters, inputParameters, sensitiveInputs, sensitiveSources);
            TaskEngine.publishInputStart(step, false);

            // 8. Extract optional parameters
            long timeout = 60000L; // default 60 seconds

            Object timeoutObj = params.get("timeout");
            // Only a Number is accepted and is truncated to a long. Any other type keeps the 60000
            // ms default.
            if (timeoutObj instanceof Number) {
                timeout = ((Number) timeoutObj).longValue();
            }

            Object continueObj = params.get("continueOnFailure");
            // A Boolean is taken as is. A string goes through Boolean.parseBoolean, so only "true"
            // in any letter case gives true. Any other type keeps false.
            if (continueObj instanceof Boolean) {
                continueOnFailure = (Boolean) continueObj;
            } else if (continueObj instanceof String) {
                continueOnFailure = Boolean.parseBoolean((String) continueObj);
            }

            // Last denial check before the key is registered, so an early return here leaves
            // nothing to unregister.
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }

            // 9. Register current application as executing
            EXECUTING_APPLICATIONS.get().add(appKey);

            // The key is registered immediately before this try, so the finally removes it on
            // every return and exception that follows.
            try {
                // The start time is taken here, so the elapsed time covers resource-scope lookup,
                // child setup, the child run and output copying.
                long startTime = System.currentTimeMillis();
                Log.debug("ApplicationExecuteExecutor", "Starting application execution: %s (%s, version: %s)",
                          targetApplication.getApplicationName(),
                          diagnosticId,
                          diagnostics.parameter(operation, "applicationVersion",
                              targetApplication.getVersion()));

                // 10. Create sub-task and execute it with the platform TaskEngine.
                Object parentTaskObj = executionContext.getTask();
                // Same task selection as diagnosticParent. A null parentTask skips child
                // registration below.
                Task parentTask = (parentTaskObj instanceof Task) ? (Task) parentTaskObj :
                                  (executionContext.getParentTask() instanceof Task) ? (Task) executionContext.getParentTask() : null;

                Map<String, Object> subVariables = new HashMap<>(inputParameters);
                // Note: parent variables override same-named application explicit input parameters.
                final Map<String, Object> parentVariables = executionContext.getVariables();
                // Example: an input x resolved to 1 while the parent holds x = 5 means the child
                // sees x = 5. Inputs reach the child only under names the parent does not already
                // have.
                subVariables.putAll(parentVariables);

                // Inside application calls, provide an explicit resource scope so application templates
                // can locate resources inside their bundle.
                Optional<ApplicationRepository.ApplicationResourceScope> resourceScope =
                    applicationRepository.findResourceScope(applicationId,
                        targetApplication.getVersion());
                // In a closed-world repository, a missing resource scope fails the step. Otherwise
                // the child simply runs without the location variables.
                if (applicationRepository.isClosedWorld() && resourceScope.isEmpty()) {
                    return StepResult.failure(
                        "Application resource scope is outside the sealed run closure: "
                            + diagnosticKey
                    );
                }
                // These five variables are put after the parent copy, so they override any parent
                // variables with the same names.
                if (resourceScope.isPresent()) {
                    ApplicationRepository.ApplicationResourceScope location = resourceScope.get();
                    subVariables.put("applicationId", targetApplication.getApplicationId());
                    subVariables.put("applicationVersion", targetApplication.getVersion());
                    subVariables.put("applicationDir", location.getApplicationDirectory());
                    subVariables.put("applicationBundleDir", location.getBundleDirectory());
                    subVariables.put("applicationMainTemplateFile", location.getMainTemplateFile());
                }

                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                final TaskEngine taskEngine =
                    TaskEngine.getInstance(executionContext.getPlatformContext());
                final Task subTask = taskEngine.createTask(mainTemplate);
                // Each child variable is recorded on the child task with a sensitivity flag. A
                // declared name or a sensitive source is always sensitive. Otherwise a name the
                // parent supplies takes the parent's recorded sensitivity, and an input-only name
                // takes the classification computed above.
                for (String name : subVariables.keySet()) {
                    final boolean sensitive = declaredInputs.contains(name)
                        || sensitiveSources.contains(name)
                        || (parentVariables.containsKey(name)
                            ? RunTraceRecorder.isSensitiveName(diagnosticParent, name)
                            : sensitiveInputs.contains(name));
                    RunTraceRecorder.recordAssignment(subTask, name, sensitive);
                }
                // The child must share this call's denial state. If the child already had a
                // different state bound, the step fails with a dedicated error code instead of
                // running.
                if (subTask.bindRuntimeDenialStateIfUnbound(state) != state) {
                    return new StepResult(false, "Conflicting runtime denial owners",
                        Map.of("__error_code", "RUNTIME_DENIAL_OWNER_CONFLICT")
                    );
                }
                if (parentTask != null) {
                    // A registration conflict returns the StepResult carried by the exception. The
                    // child is never run in that case.
                    try {
                        taskEngine.registerChildTask(parentTask, subTask);
                    } catch (StepFailedException conflict) {
                        Log.warn("ApplicationExecuteExecutor", "Failure: %s",
                            FailureDiagnostics.describe(conflict));
                        return conflict.getStepResult();
                    }
                }
                // Exceptions from the child run propagate to the outer catch blocks. The nested
                // finally blocks still capture the final variables, then clear the child's
                // variables, then unregister it, and each step runs even if the one before it
                // throws.
                try {
                    taskEngine.executeTaskSync(subTask, subVariables);
                } finally {
                    try {
                        // The child's final variables replace subVariables only while not denied
                        // and only when the engine returns a map. Otherwise outputs are read from
                        // the variables the child started with.
                        if (!state.isDenied()) {
                            final Map<String, Object> finalVariables =
                                taskEngine.getTaskVariables(subTask);
                            if (finalVariables != null && !state.isDenied()) {
                                subVariables = finalVariables;
                            }
                        }
                    } finally {
                        try {
                            taskEngine.clearTaskVariables(subTask);
                        } finally {
                            taskEngine.unregisterChildTask(subTask);
                        }
                    }
                }
                // A denial recorded on the child itself is returned before any status check.
                final StepResult denied = taskEngine.getTaskDenialResult(subTask);
                if (denied != null) {
                    return denied;
                }
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                // Only COMPLETED counts as success. The child's history is searched for a
                // terminated step now, but that result is used only after the outputs are copied.
                boolean success = subTask.getStatus() == TaskStatus.COMPLETED;
                StepResult terminationResult = findTerminatedResult(subTask);
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }

                // When the child did not complete and continueOnFailure is false, the step fails
                // here even if a termination was found. With continueOnFailure, outputs are still
                // collected from the failed child.
                if (!success && !continueOnFailure) {
                    return StepResult.failure("Application execution failed: " + targetApplication.getApplicationName());
                }

                // 11. Collect output parameters based on template OUTPUT parameter declarations
                Map<String, Object> outputs = new HashMap<>();
                Map<String, Object> diagnosticOutputs = new HashMap<>();
                // Log application execution variables for debugging
                Log.debug("ApplicationExecuteExecutor",
                    "Collecting output parameters, application variables: %s",
                    RunTraceRecorder.diagnosticVariables(subTask, subVariables));
                // Log application template output parameter definitions
                Log.debug("ApplicationExecuteExecutor",
                    "Application output parameter definitions: %s",
                    mainTemplate.getOutputParameters().keySet());
                Log.debug("ApplicationExecuteExecutor",
                    "OUTPUT mappings: %s", outputMappings);
                // Only declared OUTPUT parameters are copied back, each normalized by the
                // converter. The denial state is checked before and after each normalization, so a
                // denial stops the loop partway through.
                for (TemplateParameter param : mainTemplate.getOutputParameters().values()) {
                    if (state.isDenied()) {
                        return state.toFailedTerminalResult();
                    }
                    String paramName = param.getName();
                    Object value = TemplateParameterValueConverter.normalizeOutput(
                        param, subVariables.get(paramName));
                    if (state.isDenied()) {
                        return state.toFailedTerminalResult();
                    }
                    final Object diagnosticValue =
                        RunTraceRecorder.diagnosticValue(subTask, paramName, value);
                    final boolean sensitive =
                        RunTraceRecorder.isSensitiveName(subTask, paramName);
                    Log.debug("ApplicationExecuteExecutor", "Checking output parameter: %s = %s",
                        paramName, diagnosticValue);
                    // A null output is skipped, so any parent variable with that name keeps its
                    // previous value.
                    if (value != null) {
                        // Resolve target variable: check OUTPUT mappings, otherwise store as 'paramName'
                        String targetVar = outputMappings.get(paramName);
                        // The value is written straight into the parent context and recorded on
                        // the diagnostic parent with the child's sensitivity for that name. The
                        // returned summary stores diagnostic values, never the raw value.
                        if (targetVar != null && !targetVar.isEmpty()) {
                            executionContext.setVariable(targetVar, value);
                            outputs.put(targetVar, value);
                            RunTraceRecorder.recordAssignment(diagnosticParent, targetVar, sensitive);
                            diagnosticOutputs.put(targetVar, RunTraceRecorder.diagnosticValue(
                                diagnosticParent, targetVar, diagnosticValue));
                            Log.debug("ApplicationExecuteExecutor", "Stored output parameter %s (value: %s) into target variable %s",
                                paramName, diagnosticOutputs.get(targetVar), targetVar);
                        } else {
                            executionContext.setVariable(paramName, value);
                            outputs.put(paramName, value);
                            RunTraceRecorder.recordAssignment(diagnosticParent, paramName, sensitive);
                            diagnosticOutputs.put(paramName, RunTraceRecorder.diagnosticValue(
                                diagnosticParent, paramName, diagnosticValue));
                            Log.debug("ApplicationExecuteExecutor", "Added output parameter %s (value: %s) to parent context",
                                paramName, diagnosticOutputs.get(paramName));
                        }
                    }
                }
                if (state.isDenied()) {
                    return state.toFailedTerminalResult();
                }
                // A termination found in the child is passed on only after the outputs are
                // applied, so the parent context already holds them.
                if (terminationResult != null) {
                    return createApplicationTerminationResult(targetApplication, applicationId, terminationResult, outputs);
                }

                // 12. Return execution result
                long elapsedTime = System.currentTimeMillis() - startTime;
                String resultMessage = String.format(
                    "Application executed successfully: %s (%s), elapsed: %dms, outputs: %s",
                    targetApplication.getApplicationName(),
                    diagnosticId,
                    elapsedTime,
                    diagnosticOutputs
                );

                Log.debug("ApplicationExecuteExecutor", resultMessage);
                // The success message carries diagnostic output values, while the outputs map is
                // used only for termination results.
                return StepResult.success(resultMessage);
            } finally {
                // 13. Always unregister the current application
                EXECUTING_APPLICATIONS.get().remove(appKey);
            }

        } catch (StepFailedException e) {
            // Terminated results and results with a structured blocking cause pass through
            // unchanged. Any other step failure becomes a generic failure carrying the diagnostic
            // text.
            Log.warn("ApplicationExecuteExecutor", "Failure: %s", diagnostics.failure(e));
            if (state.isDenied()) {
                return state.toFailedTerminalResult();
            }
            // Check if this is an expected non-success result (e.g., termination)
            StepResult errorResult = e.getStepResult();
            if (errorResult != null && (errorResult.isTerminated() || errorResult.blockingCause() != null)) {
                return errorResult; // Pass through termination or structured blocking causes
            }
            return StepResult.failure("Application execution failed: " + diagnostics.text(e.getMessage()));

        } catch (Exception e) {
            // If logging itself throws, that error is rethrown unless the state is denied. When
            // denied, the denial result is returned instead.
            try {
                Log.error("ApplicationExecuteExecutor",
                    "Application execution failed: " + diagnostics.failure(e));
            } catch (RuntimeException logFailure) {
                if (!state.isDenied()) {
                    throw logFailure;
                }
            }
            return state.isDenied() ? state.toFailedTerminalResult() : StepResult.failure(
                "Application execution failed: " + diagnostics.text(e.getMessage())
            );
        }
    }

    /**
     * Find the first terminated StepResult recorded in the task history.
     */
    private StepResult findTerminatedResult(Task task) {
        // Returns the first match in history order. A null task, or a history with no terminated
        // step, gives null.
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
     * Propagate termination from a sub-task to the parent task.
     * A failed cause is returned unchanged; otherwise a terminating success result
     * carrying the child termination metadata and outputs is built.
     */
    private StepResult createApplicationTerminationResult(
            Application application,
            String applicationId,
            StepResult cause,
            Map<String, Object> outputs
    ) {
        // A null cause is not returned here. It still produces a terminating success with the
        // child markers and outputs, but no cause message or data.
        if (cause != null && !cause.isSuccess()) {
            return cause;
        }
        // Falls back to the raw id when no application is given.
        final String applicationName = application != null
            ? application.getApplicationName() : applicationId;
        String message = "Application requested task termination: " + applicationName;
        final Map<String, Object> data = new HashMap<>();
        data.put("__child_terminated", Boolean.TRUE);
        data.put("__child_type", "application");
        if (cause != null) {
            final String causeMessage = cause.getMessage();
            // Example: a cause message of "  done " gives "Application requested task termination:
            // App1 -> done". A blank message adds nothing.
            if (causeMessage != null && !causeMessage.trim().isEmpty()) {
                message += " -> " + causeMessage.trim();
            }
            // Cause data is merged after the two child markers, so it can overwrite them. The
            // outputs and application fields are put afterwards and win over cause keys with the
            // same names.
            if (cause.getData() != null) {
                data.putAll(cause.getData());
            }
        }
        if (outputs != null) {
            data.put("outputs", outputs);
        }
        if (application != null) {
            data.put("__application_id", application.getApplicationId());
            data.put("__application_name", application.getApplicationName());
            data.put("__application_version", application.getVersion());
        } else if (applicationId != null) {
            data.put("__application_id", applicationId);
        }
        return StepResult.terminateSuccess(message, data);
    }

    @Override
    public String getDescription() {
        return "Executes another application's main flow with parameters, "
            + "version selection, and return-value collection";
    }

    /**
     * Load a template from the application directory.
     * Fallback when the application main template is not registered in the TemplateRepository.
     *
     * @param applicationId Application ID
     * @param platformContext Platform context
     * @return Loaded template, or {@code null} on failure
     */
    private Template loadTemplateFromApplicationDirectory(
        String applicationId,
        PlatformContext platformContext
    ) {
        try {
            String applicationsDir = platformContext.getApplicationsDirectory();
            // An unset directory defaults to a path under the user.home system property.
            if (applicationsDir == null) {
                applicationsDir = System.getProperty("user.home") + "/SolteNix/Applications";
            }

            String appDirPath = applicationsDir + "/" + applicationId;
            // The expected file is <applicationsDir>/<applicationId>/__main__.json.
            File templateFile = new File(appDirPath, "__main__.json");

            if (!templateFile.exists()) {
                Log.debug("ApplicationExecuteExecutor", "Application template file does not exist: "
                    + templateFile.getAbsolutePath());
                return null;
            }

            Log.debug("ApplicationExecuteExecutor", "Loading template from application directory: "
                + templateFile.getAbsolutePath());

            String json = readFileContent(templateFile);
            return JsonTemplateLoader.deserialize(json);

        } catch (Exception e) {
            Log.error("ApplicationExecuteExecutor",
                "Failed to load template from application directory: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Read file content.
     */
    private String readFileContent(File file) throws IOException {
        // Reads as UTF-8 line by line and appends a newline after every line. A non-empty file's
        // text therefore always ends with a newline, and CR LF line endings become LF.
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }
}
