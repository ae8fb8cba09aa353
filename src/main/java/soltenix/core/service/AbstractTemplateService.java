/*
 * Provides the shared template-service behaviour that platform subclasses extend. It loads
 * templates from the repository, JSON strings or files, saves and imports them, and runs them
 * through the TaskEngine obtained for the platform context. The three execution paths are the
 * plain boolean run, the run with input and output parameters, and the runtime-controlled run.
 * Each one picks a RuntimeDenialState, validates inputs, builds the variable map, creates a task
 * bound to that state, notifies the TemplateExecutionListener, executes, collects outputs and
 * reports completion. The denial state is checked again after almost every step, and once it is
 * denied the run stops with a failure. A private TaskListener bridge installed on the engine
 * forwards callbacks to executionListener and taskEventListener, and the engine listener, task
 * variables and host-bridge current task are cleared in finally blocks after each run.
 */
package soltenix.core.service;

import soltenix.core.engine.TaskEngine;
import soltenix.core.engine.TaskExecutionGate;
import soltenix.core.engine.TaskListener;
import soltenix.core.host.HostBridgeRegistry;
import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.model.Template;
import soltenix.core.repository.TemplateRepository;
import soltenix.core.repository.TemplateRepositoryHolder;
import soltenix.core.util.OperationDisplaySupport;
import soltenix.core.validation.ParameterValidator;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.PlatformContext;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.exception.StepFailedException;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.TemplateExecutionResult;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.TemplateVariable;
import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.ParameterType;
import soltenix.interfaces.model.enums.TaskStatus;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.interfaces.validation.ValidationResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Abstract base class for template execution services.
 */
public abstract class AbstractTemplateService implements PlatformTemplateService {

    // Execution listener interface (for notifying UI)
    public interface TemplateExecutionListener {
        /**
         * totalVariables is the size of the full execution variable map, so it includes system
         * variables, defaults and local variables as well as caller inputs.
         */
        void onExecutionStarted(String templateName, int totalSteps, int totalVariables);
        /** Variant that also receives the template id; delegates to the name-based callback by default */
        default void onExecutionStarted(String templateId, String templateName, int totalSteps, int totalVariables) {
            // Every call site in this service uses the four-argument form, so a listener that
            // implements only the three-argument form still receives the start event through this
            // delegation.
            onExecutionStarted(templateName, totalSteps, totalVariables);
        }
        /**
         * stepNumber is one-based: the bridge passes the step's operation index plus one, so index
         * 0 is reported as step 1.
         */
        void onStepStarted(int stepNumber, String stepType, String description);
        /**
         * Step failures also arrive here with success set to false, because the bridge routes
         * onStepFailed to this callback.
         */
        void onStepCompleted(int stepNumber, boolean success, String message);
        /**
         * executionTimeMs is measured from the start time taken by the service method, not from
         * when the engine began the task.
         */
        void onExecutionCompleted(boolean success, long executionTimeMs);
    }
    
    // Shared/inherited resources
    protected TemplateExecutionListener executionListener;
    /**
     * Receives forwarded engine events through the bridge. A runtime-controlled run temporarily
     * replaces it with that run's listener and restores the saved value in its finally block.
     */
    protected TaskListener taskEventListener;
    /**
     * Default repository for executions; it is published through TemplateRepositoryHolder whenever
     * a run is not given its own repository.
     */
    protected final TemplateRepository templateRepository;
    /**
     * Looked up by platform context. Its task listener and execution gate are set per run and set
     * back to null afterwards, so a run should not overlap another run on the same engine.
     */
    protected final TaskEngine taskEngine;
    protected final PlatformContext platformContext;
    protected final String serviceName;
    /**
     * Used only by validateRunInputs, for both the declared-parameter check and the
     * referenced-input check.
     */
    protected final ParameterValidator parameterValidator;
    
    // Constructor: injects repository and PlatformContext
    protected AbstractTemplateService(TemplateRepository templateRepository, PlatformContext platformContext, String serviceName) {
        this.templateRepository = templateRepository;
        this.platformContext = platformContext;
        this.serviceName = serviceName;
        // The engine is keyed by platformContext, the same key cleanup passes to destroyInstance.
        this.taskEngine = TaskEngine.getInstance(platformContext);
        this.parameterValidator = new ParameterValidator();
        
    }
    
    /**
     * @Description Initialize service
     */
    @Override
    public void initialize() {
        Log.info("AbstractTemplateService", "Initializing %s...", serviceName);
    }
    
    // ==================== Shared Methods ====================
    
    /**
     * @Description Set execution listener
     *
     * @param listener Listener
     * 
     */
    public void setExecutionListener(TemplateExecutionListener listener) {
        // Takes effect for the next callback, since the bridge reads the field when each event
        // fires.
        this.executionListener = listener;
    }

    /**
     * @Description Get the configured execution listener.
     * @return Current execution listener or null when not set
     */
    public TemplateExecutionListener getExecutionListener() {
        return executionListener;
    }

    /**
     * @Description Set the optional task event listener.
     * @param listener Task event listener
     */
    public void setTaskEventListener(TaskListener listener) {
        this.taskEventListener = listener;
    }

    /**
     * @Description Get the configured task event listener.
     * @return Current task event listener or null when not set
     */
    public TaskListener getTaskEventListener() {
        return taskEventListener;
    }
    
    /**
     * @Description Load all templates
     *
     * @return List of templates, empty on failure
     * 
     */
    @Override
    public List<Template> loadAllTemplates() {
        try {
            // Only repository exceptions are caught; any other runtime exception from findAll
            // reaches the caller.
            return templateRepository.findAll();
        } catch (TemplateRepository.RepositoryException e) {
            Log.error("AbstractTemplateService", "Failed to load templates: %s", e.getMessage());
            // An empty immutable list is returned on failure, so callers cannot tell a failed load
            // from an empty repository except through the log.
            return List.of();
        }
    }

    /**
     * @Description Find first template by template name
     *
     * @param templateName Template name
     * @return Template object or null when not found
     * 
     */
    @Override
    public Template findTemplateByName(String templateName) {
        try {
            List<Template> templates = templateRepository.findByName(templateName);
            // When several templates share the name, only the first in the repository's returned
            // order is used.
            return templates.isEmpty() ? null : templates.get(0);
        } catch (TemplateRepository.RepositoryException e) {
            Log.error("AbstractTemplateService", "Failed to find template: %s", e.getMessage());
            return null;
        }
    }
    
    /**
     * @Description 从JSON字符串加载模板
     * 
     * @param jsonString JSON字符串
     * @return Template对象，加载失败返回null
     */
    @Override
    public Template loadTemplateFromString(String jsonString) {
        try {
            // Any exception, including malformed JSON, is logged and turned into null.
            return JsonTemplateLoader.deserialize(jsonString);
        } catch (Exception e) {
            Log.error("AbstractTemplateService", "Failed to load template from JSON string: %s", e.getMessage());
            return null;
        }
    }
    
    /**
     * @Description Generic file loading method (subclasses can override, but typically default implementation is sufficient)
     *
     * @param filePath File path
     * @return Template object, null on failure
     * 
     */
    @Override
    public Template loadTemplateFromFile(String filePath) {
        try {
            // Missing files, read errors and parse errors all end here as a logged message and a
            // null result.
            return loadTemplateFromFileGeneric(filePath);
        } catch (Exception e) {
            Log.error("AbstractTemplateService", "Failed to load template from file: %s", e.getMessage());
            return null;
        }
    }
    
    /**
     * @Description Execute template (synchronous mode)
     * All templates are executed via TaskEngine
     * 
     * @param template Template object
     * @param variables Variables mapping
     * @return Execution success returns true, failure returns false
     */
    @Override
    public boolean executeTemplate(Template template, Map<String, Object> variables) {
        // With no explicit owner, an already active denial state is reused so a nested run shares
        // its caller's denial; otherwise a fresh state is created.
        RuntimeDenialState state = selectDenialState(null);
        // The scope is closed by try-with-resources even when execution throws.
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            // If the state is already denied on entry, nothing runs and false is returned.
            return !state.isDenied() && executeTemplateScoped(template, variables, state);
        }
    }

    /**
     * Returns false for a null template, for a denial found at any checkpoint and for any
     * exception; true only when the task reaches COMPLETED and no denial was raised.
     */
    private boolean executeTemplateScoped(Template template, Map<String, Object> variables,
                                          RuntimeDenialState state) {
        if (template == null) {
            Log.error("AbstractTemplateService", "Template must not be null");
            return false;
        }

        // executeTemplate uses the shared TemplateRepository
        TemplateRepositoryHolder.set(templateRepository);

        // Duration reported to the listener covers variable creation through completion, not the
        // null check.
        long startTime = System.currentTimeMillis();
        boolean success = false;

        try {
            // 0. Create execution variable map (copy input variables and add defaults)
            Map<String, Object> executionVariables = createExecutionVariables(template, variables);
            // A denied return here and at the later checks skips onExecutionCompleted, so a denied
            // run may get a start event but never a completion event from this method.
            if (state.isDenied()) return false;
            
            // 1. Create task
            Task task = createOwnedTask(template, state);
            if (state.isDenied()) return false;
            
            // 2. Notify UI execution started
            if (executionListener != null) {
                executionListener.onExecutionStarted(
                    template.getTemplateId(),
                    template.getTemplateName(),
                    template.getOperationCount(),
                    executionVariables.size()
                );
            }
            if (state.isDenied()) return false;
            
            // 3. Execute task (via TaskEngine, synchronous mode)
            success = executeTaskSync(task, executionVariables);
            if (state.isDenied()) return false;
            
            // 4. Execution completed
            if (executionListener != null) {
                long duration = System.currentTimeMillis() - startTime;
                executionListener.onExecutionCompleted(success, duration);
            }
            
            // Checked once more because the denial may have been raised while the completion
            // listener ran.
            return !state.isDenied() && success;
            
        } catch (Exception e) {
            Log.error("AbstractTemplateService", "Template execution failed: %s", e.getMessage(), e);

            // Failure completion is reported only when not denied, matching the silent denied
            // returns above.
            if (!state.isDenied() && executionListener != null) {
                long duration = System.currentTimeMillis() - startTime;
                executionListener.onExecutionCompleted(false, duration);
            }
            
            return false;
        } finally {
            // The holder never outlives this call.
            TemplateRepositoryHolder.clear();
        }
    }

    /**
     * @Description Smart execution template (with input/output parameters, simplified version, delegates to instance-aware overload)
     */
    @Override
    public TemplateExecutionResult executeTemplateWithParameters(Template template, Map<String, Object> inputValues) {
        // Passing the shared repository means the holder gets the same repository the null
        // fallback would choose.
        return executeTemplateWithParameters(template, inputValues, templateRepository);
    }

    /**
     * @Description Smart execution template (with input/output parameters, instance-aware overload)
     * @param template Template object
     * @param inputValues User-provided input values
     * @param executionRepository Template repository for this execution (nullable; falls back to shared repo)
     * @return Execution result object, including output values and execution status
     *
     * 
     */
    public TemplateExecutionResult executeTemplateWithParameters(Template template, Map<String, Object> inputValues,
                                                                 TemplateRepository executionRepository) {
        // The start time is taken before the scope opens so denied results also report elapsed
        // time.
        long startTime = System.currentTimeMillis();
        RuntimeDenialState state = selectDenialState(null);
        // executeWithDenialScope opens the scope, returns a denied result if the state is denied
        // before or after the lambda, and turns exceptions raised after denial into that result.
        return executeWithDenialScope(template, startTime, state,
                () -> executeTemplateWithParametersScoped(template, inputValues, executionRepository, startTime, state));
    }

    /**
     * Same step order as executeTemplateScoped, but each denial yields a denied result object and
     * any exception yields a failed result instead of false.
     */
    private TemplateExecutionResult executeTemplateWithParametersScoped(Template template,
                                                                        Map<String, Object> inputValues,
                                                                        TemplateRepository executionRepository,
                                                                        long startTime,
                                                                        RuntimeDenialState state) {
        // A null per-run repository falls back to the shared one.
        TemplateRepository repositoryForExecution = executionRepository != null ? executionRepository : templateRepository;
        TemplateRepositoryHolder.set(repositoryForExecution);
        
        try {
            // 1. Parameter validation (including type checking)
            ValidationResult validation = validateRunInputs(template, inputValues);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }

            // An invalid run returns before any listener call. Errors are joined with "; ": errors
            // ["a is missing", "b has wrong type"] give "Parameter validation failed: a is
            // missing; b has wrong type".
            if (!validation.isValid()) {
                return TemplateExecutionResult.builder()
                    .templateId(template.getTemplateId())
                    .templateName(template.getTemplateName())
                    .success(false)
                    .executionTime(System.currentTimeMillis() - startTime)
                    .errorMessage("Parameter validation failed: " + String.join("; ", validation.getErrors()))
                    .warnings(validation.getWarnings())
                    .build();
            }
            
            // 2. Create execution variable map
            Map<String, Object> executionVariables = createExecutionVariables(template, inputValues);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            
            // 3. Create task
            Task task = createOwnedTask(template, state);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            
            // 4. Notify UI execution started
            if (executionListener != null) {
                executionListener.onExecutionStarted(
                    template.getTemplateId(),
                    template.getTemplateName(),
                    template.getOperationCount(),
                    executionVariables.size()
                );
            }
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            
            // 5. Execute task (synchronous mode, get execution context)
            ExecutionContext executionContext = executeTaskSyncWithContext(task, executionVariables);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            // A null context already covers denial, a non-COMPLETED status and an exception inside
            // executeTaskSyncWithContext, so non-null alone means success.
            boolean success = executionContext != null;

            // 6. Collect output parameters (including modifications made during execution)
            Map<String, Object> outputs = new HashMap<>();
            if (executionContext != null) {
                // Get final variable state from execution context (may have been modified during execution)
                Map<String, Object> finalVariables = executionContext.getVariablesForModification();
                // Outputs hold only declared output parameters, so system variables such as
                // executionId are not returned unless a subclass override adds them.
                outputs = collectOutputParameters(template, finalVariables);
            }
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            
            // 7. Create execution result
            TemplateExecutionResult.Builder resultBuilder = TemplateExecutionResult.builder()
                .templateId(template.getTemplateId())
                .templateName(template.getTemplateName())
                .success(success)
                .executionTime(System.currentTimeMillis() - startTime)
                .inputValues(new HashMap<>(executionVariables))
                .outputValues(outputs);
            
            if (!success) {
                // Get error message from the task's last step result
                StepResult lastResult = task.getLastResult();
                // A failed task whose last step succeeded, or that has no last result, gets the
                // generic message instead.
                if (lastResult != null && !lastResult.isSuccess()) {
                    resultBuilder.errorMessage(lastResult.getMessage());
                } else {
                    resultBuilder.errorMessage("Template execution failed");
                }
            }
            
            if (validation.hasWarnings()) {
                resultBuilder.warnings(validation.getWarnings());
            }

            // Completion is reported only when not denied, matching the denied returns above.
            if (!state.isDenied() && executionListener != null) {
                executionListener.onExecutionCompleted(success, System.currentTimeMillis() - startTime);
            }
            return resultBuilder.build();
            
        } catch (Exception e) {
            // The log goes through FailureDiagnostics.describe, whereas the result below carries
            // only e.getMessage().
            Log.error("AbstractTemplateService", "Template execution failed: %s", FailureDiagnostics.describe(e));
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            
            if (executionListener != null) {
                executionListener.onExecutionCompleted(false, System.currentTimeMillis() - startTime);
            }
            
            return TemplateExecutionResult.builder()
                .templateId(template != null ? template.getTemplateId() : "")
                .templateName(template != null ? template.getTemplateName() : "")
                .success(false)
                .executionTime(System.currentTimeMillis() - startTime)
                .errorMessage("Execution failed: " + e.getMessage())
                .build();
        } finally {
            // Runs on every exit, including validation failures and denied returns, so the holder
            // never outlives this call.
            TemplateRepositoryHolder.clear();
        }
    }

    /**
     * Precedence is explicit owner, then the currently active state, then a new state; only the
     * runtime-controlled path can pass an explicit owner.
     */
    private static RuntimeDenialState selectDenialState(RuntimeDenialState explicitOwner) {
        if (explicitOwner != null) {
            return explicitOwner;
        }
        RuntimeDenialState active = RuntimeDenialState.current();
        return active != null ? active : new RuntimeDenialState();
    }

    /**
     * Binds the new task to the run's denial state so later isTaskDenied checks and the bridge
     * consult the same state.
     */
    private Task createOwnedTask(Template template, RuntimeDenialState state) {
        Task task = taskEngine.createTask(template);
        // The identity comparison means the task is already owned by a different state object;
        // reusing it would split denial between two owners.
        if (task.bindRuntimeDenialStateIfUnbound(state) != state) {
            // The error code rides in the step result. The runtime-controlled path puts this
            // result into stepResults, while the other paths report only the message.
            throw new StepFailedException(
                new StepResult(
                    false,
                    "Conflicting runtime denial owners",
                    Map.of("__error_code", "RUNTIME_DENIAL_OWNER_CONFLICT")
                )
            );
        }
        return task;
    }

    /**
     * Wraps a supplier so denial always wins: a denied state before or after execution replaces
     * the supplier's result with a denied result.
     */
    private static TemplateExecutionResult executeWithDenialScope(Template template,
                                                                  long startTime,
                                                                  RuntimeDenialState state,
                                                                  Supplier<TemplateExecutionResult> execute) {
        try (RuntimeDenialState.Scope ignored = state.openScope()) {
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            try {
                TemplateExecutionResult executed = execute.get();
                // Any result produced while the state became denied is discarded, even a
                // successful one.
                return state.isDenied() ? deniedTemplateResult(template, startTime, state) : executed;
            } catch (RuntimeException failure) {
                // Exceptions are rethrown unchanged when not denied; after a denial any
                // RuntimeException is logged and converted. Only runtime exceptions can escape a
                // Supplier.
                if (!state.isDenied()) {
                    throw failure;
                }
                Log.error("AbstractTemplateService", "Template execution failed after reserved denial: %s", failure.getMessage(), failure);
                return deniedTemplateResult(template, startTime, state);
            }
        }
    }

    /**
     * Builds a failure carrying the state's terminal message, with no inputs, outputs, warnings or
     * step results.
     */
    private static TemplateExecutionResult deniedTemplateResult(Template template,
                                                                long startTime,
                                                                RuntimeDenialState state) {
        return TemplateExecutionResult.builder()
            .templateId(template != null ? template.getTemplateId() : "")
            .templateName(template != null ? template.getTemplateName() : "")
            .success(false)
            .executionTime(System.currentTimeMillis() - startTime)
            .errorMessage(state.toFailedTerminalResult().getMessage())
            .build();
    }
    
    /**
     * @Description Generic output parameter collection (subclasses can override)
     *
     * @param template Template object
     * @param executionVariables Variable state after execution completion
     * @return Output parameter mapping
     * 
     */
    protected Map<String, Object> collectOutputParameters(Template template, Map<String, Object> executionVariables) {
        // Checks the currently active denial state before the loop and around each conversion,
        // returning an empty map rather than partial outputs once denied.
        Map<String, Object> outputs = new HashMap<>();
        RuntimeDenialState state = RuntimeDenialState.current();
        if (state != null && state.isDenied()) {
            return outputs;
        }
        for (TemplateParameter param : template.getOutputParameters().values()) {
            if (state != null && state.isDenied()) {
                // A fresh empty map is returned so outputs gathered before the denial are dropped.
                return new HashMap<>();
            }
            String paramName = param.getName();
            // A declared output never set during the run reads as null, and its key is still added
            // with whatever the converter returns for null.
            Object value = executionVariables.get(paramName);
            
            value = TemplateParameterValueConverter.normalizeOutput(param, value);
            if (state != null && state.isDenied()) {
                return new HashMap<>();
            }
            
            outputs.put(paramName, value);
        }
        
        return outputs;
    }
    
    /**
     * @Description Type conversion method (for parameter type conversion)
     * 
     * @param value 原始值
     * @param targetType Target type
     * @return 转换后的值
     * 
     */
    protected Object convertValue(Object value, ParameterType targetType) {
        // Null stays null and a value already valid for the target type is returned as is. Failed
        // or unsupported conversions log a warning where an exception occurs and return the
        // original value.
        if (value == null) {
            return null;
        }
        
        if (targetType.isValidValue(value)) {
            return value;
        }
        
        try {
            switch (targetType) {
                case STRING:
                    return value.toString();
                case INTEGER:
                    if (value instanceof Number) {
                        // Number conversion uses intValue, so 3.9 becomes 3.
                        return ((Number) value).intValue();
                    } else if (value instanceof String) {
                        // "12" becomes 12; "12.5" throws NumberFormatException, which is caught
                        // below, and the original string is returned.
                        return Integer.parseInt((String) value);
                    }
                    break;
                case DOUBLE:
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue();
                    } else if (value instanceof String) {
                        return Double.parseDouble((String) value);
                    }
                    break;
                case BOOLEAN:
                    if (value instanceof String) {
                        // parseBoolean gives true only for "true" ignoring case, so "yes" becomes
                        // false. Non-string values leave the switch and are returned unchanged.
                        return Boolean.parseBoolean((String) value);
                    }
                    break;
                case DATE:
                    // DATE conversion is delegated to the enum's own convertValue, and its
                    // exceptions are caught below.
                    return targetType.convertValue(value);
                case OBJECT:
                case ARRAY:
                case MAP:
                case ENUM:
                case ANY:
                    return value;
                default:
                    return value;
            }
        } catch (Exception e) {
            Log.warn("AbstractTemplateService", "Type conversion failed: %s -> %s: %s", 
                value.getClass().getSimpleName(), targetType.getTypeName(), e.getMessage());
        }
        
        // Reached after a break or a caught exception, returning the unconverted value.
        return value;
    }
    
    /**
     * @Description Save template to the repository (subclasses can override)
     * 
     * @param template 模板数据
     * @return Whether save was successful
     * 
     */
    @Override
    public boolean saveTemplate(Template template) {
        try {
            // Only repository exceptions are turned into false; other runtime exceptions from save
            // reach the caller.
            templateRepository.save(template);
            return true;
        } catch (TemplateRepository.RepositoryException e) {
            Log.error("AbstractTemplateService", "Failed to save template: %s", e.getMessage());
            return false;
        }
    }
    
    /**
     * @Description Import template file
     *
     * @param filePath File path
     * @return Whether import was successful
     * 
     */
    @Override
    public boolean importTemplateFile(String filePath) {
        try {
            // loadTemplateFromFile already catches its own failures and returns null, so this
            // catch mainly covers runtime exceptions thrown from saveTemplate.
            Template template = loadTemplateFromFile(filePath);
            if (template == null) {
                return false;
            }
            return saveTemplate(template);
        } catch (Exception e) {
            Log.error("AbstractTemplateService", "Failed to import template file: %s", e.getMessage());
            return false;
        }
    }
    
    /**
     * @Description Get service name
     * 
     * @return Service name
     * 
     */
    @Override
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Validate run-time user inputs against declared input parameters and referenced operation inputs.
     */
    protected ValidationResult validateRunInputs(Template template, Map<String, Object> inputValues) {
        // A null input map is validated as empty.
        Map<String, Object> provided = inputValues != null ? inputValues : new HashMap<>();
        // Declared-parameter checks come first; the referenced-input check runs only when they
        // pass, so the two sets of errors are never combined.
        ValidationResult validation = parameterValidator.validateInputs(template.getInputParameters(), provided);
        if (!validation.isValid()) {
            return validation;
        }
        List<String> missing = parameterValidator.missingReferencedInputs(template.getInputParameters(), provided,
            template.getOperations());
        // A missing-reference failure keeps the first stage's warnings.
        return missing.isEmpty()
            ? validation
            : ValidationResult.failure(missing, validation.getWarnings());
    }

    /**
     * Create execution variable mapping
     * Copy input variables and add default values and system variables
     */
    protected Map<String, Object> createExecutionVariables(Template template, Map<String, Object> inputValues) {
        // Precedence from lowest to highest is system variables, platform variables and caller
        // inputs; parameter defaults and local-variable initial values only fill names still
        // absent. For example, an input named timestamp replaces the system timestamp, and a local
        // variable is skipped when an input or default already set it.
        Map<String, Object> executionVariables = new HashMap<>();
        RuntimeDenialState state = RuntimeDenialState.current();
        // When the current state is already denied, an empty map is returned and nothing else is
        // computed.
        if (state != null && state.isDenied()) {
            return executionVariables;
        }
        
        // Add system variables
        executionVariables.put("executionId", UUID.randomUUID().toString());
        // Formatted to whole seconds in the JVM's default time zone.
        executionVariables.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        executionVariables.put("systemInfo", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        // totalSteps is the template's operation count.
        executionVariables.put("totalSteps", template.getOperationCount());
        
        // Platform-specific variables
        addPlatformSpecificVariables(executionVariables);
        if (state != null && state.isDenied()) {
            return executionVariables;
        }
        
        // Copy input variables
        if (inputValues != null) {
            // Caller inputs overwrite system and platform values; passing executionId replaces the
            // generated UUID.
            executionVariables.putAll(inputValues);
        }
        
        // Add default values for input/inout type parameters that were not provided
        for (TemplateParameter param : template.getParameters().values()) {
            if ((param.getDirection() == ParameterDirection.INPUT || param.getDirection() == ParameterDirection.INOUT)
                    && !executionVariables.containsKey(param.getName())) {
                // A null default adds no key, leaving the name free for the local-variable loop
                // below.
                if (param.getDefaultValue() != null) {
                    executionVariables.put(param.getName(), param.getDefaultValue());
                }
            }
        }
        
        // Add initial values for local variables (if not set by input/default parameter)
        for (TemplateVariable var : template.getVariables().values()) {
            if (!executionVariables.containsKey(var.getName())) {
                // The initial value is stored even when null, since HashMap accepts null values.
                executionVariables.put(var.getName(), var.getInitialValue());
            }
        }
        
        return executionVariables;
    }
    
    // ==================== Platform Hooks ====================

    /**
     * @Description Add platform-specific variables (subclasses may override)
     * 
     * @param variables Variable mapping
     * 
     */
    protected void addPlatformSpecificVariables(Map<String, Object> variables) {
        // Subclasses can optionally override
    }
    
    // ==================== Generic Utility Methods ====================
    
    /**
     * @Description Generic file loading method
     * 
     * @param filePath File path
     * @return Template object
     * @throws Exception when the file is missing or cannot be read or parsed
     * 
     */
    protected Template loadTemplateFromFileGeneric(String filePath) throws Exception {
        File file = new File(filePath);
        // Directories and missing paths are rejected before any reading.
        if (!file.exists() || !file.isFile()) {
            throw new Exception("File does not exist or is not a valid file: " + filePath);
        }
        
        StringBuilder content = new StringBuilder();
        // UTF-8 is used regardless of the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and lines are appended with no separator, so
                // the JSON is parsed as one joined line.
                content.append(line);
            }
        }
        
        // Parse exceptions propagate to loadTemplateFromFile, which logs them and returns null.
        return JsonTemplateLoader.deserialize(content.toString());
    }
    
    /**
     * @Description Execute task in synchronous mode
     * All platforms use the same TaskEngine synchronous execution
     * 
     * @param task Task object
     * @param variables Variables mapping
     * @return Execution success returns true, failure returns false
     * 
     */
    protected boolean executeTaskSync(Task task, Map<String, Object> variables) {
        // Checked before the try, so a task denied on entry sets no host-bridge task and triggers
        // no cleanup.
        if (isTaskDenied(task)) {
            return false;
        }

        // Cleanup nulls the engine listener only when this call installed it; a denial before
        // installation leaves any existing listener in place.
        boolean installedListener = false;
        try {
            // The host bridge gets the task before the debug overlay is refreshed.
            notifyExecutionHostBridgeSetTask(task);
            if (isTaskDenied(task)) return false;
            HostBridgeRegistry.getExecutionHostBridge().updateDebugOverlay();
            if (isTaskDenied(task)) return false;

            Log.userInfo("Starting template execution: " + Log.templateLabel(task.getTemplate().getTemplateId()));
            Log.userInfo("Operation count: " + task.getTemplate().getOperationCount());
            Log.userInfo("Variable count: " + variables.size());
            if (isTaskDenied(task)) return false;
            
            // Set TaskListener and execute
            taskEngine.setTaskListener(createTaskListenerBridge());
            installedListener = true;
            taskEngine.executeTaskSync(task, variables);
            if (isTaskDenied(task)) return false;

            Log.userInfo("=== Template execution completed ===");
            
            // True only for COMPLETED status with no denial; failed, cancelled or otherwise
            // unfinished tasks give false.
            return !isTaskDenied(task) && task.getStatus() == TaskStatus.COMPLETED;
            
        } catch (Exception e) {
            Log.error("AbstractTemplateService", "Task execution failed: %s", e.getMessage(), e);
            return false;
        } finally {
            // Runs on every return inside the try, including the early denied returns and
            // exceptions.
            clearTaskExecution(task, installedListener);
        }
    }

    /**
     * @Description Clear task reference via HostBridge
     */
    private void clearTaskReference() {
        // Removes the host bridge's current-task reference set by
        // notifyExecutionHostBridgeSetTask.
        HostBridgeRegistry.getExecutionHostBridge().clearCurrentTask();
    }
    
    /**
     * @Description Execute task in synchronous mode (returns execution context)
     * All platforms use the same TaskEngine synchronous execution
     * 
     * @param task Task object
     * @param variables Variables mapping
     * @return Execution context
     * 
     */
    protected ExecutionContext executeTaskSyncWithContext(Task task, Map<String, Object> variables) {
        // Same steps as executeTaskSync, but returns the execution context on success and null for
        // denial, failure or exception.
        if (isTaskDenied(task)) {
            return null;
        }

        boolean installedListener = false;
        try {
            notifyExecutionHostBridgeSetTask(task);
            if (isTaskDenied(task)) return null;
            HostBridgeRegistry.getExecutionHostBridge().updateDebugOverlay();
            if (isTaskDenied(task)) return null;

            Log.userInfo("Starting template execution: " + Log.templateLabel(task.getTemplate().getTemplateId()));
            Log.userInfo("Operation count: " + task.getTemplate().getOperationCount());
            Log.userInfo("Variable count: " + variables.size());
            
            if (isTaskDenied(task)) return null;

            // Set TaskListener and execute
            taskEngine.setTaskListener(createTaskListenerBridge());
            installedListener = true;
            taskEngine.executeTaskSync(task, variables);
            if (isTaskDenied(task)) return null;

            Log.userInfo("=== Template execution completed ===");
            
            // Get execution context and final variables via TaskEngine API
            ExecutionContext sharedContext = taskEngine.getTaskExecutionContext(task);
            Map<String, Object> finalVariables = taskEngine.getTaskVariables(task);
            if (isTaskDenied(task)) return null;
            
            // If ExecutionContext is not available, create a new context from final variables
            if (sharedContext == null) {
                if (finalVariables == null) {
                    // With neither a context nor final variables from the engine, a copy of the
                    // starting variables stands in, so outputs then reflect only the initial
                    // state.
                    finalVariables = new HashMap<>(variables);
                }
                sharedContext = new ExecutionContext(platformContext, finalVariables, task);
                RuntimeDenialState state = task.getRuntimeDenialState();
                // A context built here is bound to the task's denial state, so it observes the
                // same denial as the task.
                if (state != null) {
                    sharedContext.bindRuntimeDenialStateIfUnbound(state);
                }
            }
            
            // Only return context on successful execution
            if (isTaskDenied(task) || task.getStatus() != TaskStatus.COMPLETED) {
                return null;
            }

            return sharedContext;
            
        } catch (Exception e) {
            Log.error("AbstractTemplateService", "Task execution failed: %s", e.getMessage(), e);
            return null;
        } finally {
            // Runs on every return inside the try, after the context and variables have been read.
            clearTaskExecution(task, installedListener);
        }
    }

    /**
     * The nested finally clears the host-bridge task even if resetting the listener or clearing
     * variables throws.
     */
    private void clearTaskExecution(Task task, boolean installedListener) {
        try {
            if (installedListener) {
                taskEngine.setTaskListener(null);
            }
            taskEngine.clearTaskVariables(task);
        } finally {
            clearTaskReference();
        }
    }

    /**
     * The task's own bound state takes precedence; the currently active state is the fallback for
     * an unbound task. Static so the bridge can call it through the outer class name.
     */
    private static boolean isTaskDenied(Task task) {
        RuntimeDenialState state = task.getRuntimeDenialState();
        if (state == null) {
            state = RuntimeDenialState.current();
        }
        return state != null && state.isDenied();
    }
    
    // ==================== TaskListener Bridge ====================
    
    /**
     * Create the TaskListener bridge, forwarding all TaskListener callbacks to
     * the service's executionListener (TemplateExecutionListener) and/or
     * taskEventListener (TaskListener subclass, if set).
     */
    private TaskListener createTaskListenerBridge() {
        // An anonymous DeniedTerminalListener that reads executionListener and taskEventListener
        // at each callback, so swapping those fields takes effect immediately.
        return new TaskEngine.DeniedTerminalListener() {
            
            // The short task-level forms forward nothing; task-level events reach
            // taskEventListener only through the variants carrying variables below.
            @Override
            public void onTaskStarted(Task task) {
                // No-op: notifications via onTaskStarted with parent/vars
            }
            
            @Override
            public void onTaskCompleted(Task task) {
                // No-op
            }
            
            @Override
            public void onTaskFailed(Task task, String errorMessage) {
            }
            
            @Override
            public void onTaskCancelled(Task task) {
                // No-op
            }
            
            @Override
            public void onTaskPaused(Task task) {
                // No-op
            }
            
            @Override
            public void onTaskResumed(Task task) {
                // No-op
            }
            
            @Override
            public void onStepStarted(Task task, Step step, int globalOperationIndex) {
                // A denied task produces no UI step events.
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (executionListener != null) {
                    executionListener.onStepStarted(
                        step.getOperationIndex() + 1,
                        step.getOperation().getOperationType(),
                        OperationDisplaySupport.getStepSummary(step.getOperation())
                    );
                }
            }
            
            @Override
            public void onStepCompleted(Task task, Step step, int globalOperationIndex, StepResult result) {
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (executionListener != null) {
                    executionListener.onStepCompleted(
                        step.getOperationIndex() + 1,
                        result != null && result.isSuccess(),
                        result != null ? result.getMessage() : ""
                    );
                }
            }
            
            @Override
            public void onStepFailed(Task task, Step step, int globalOperationIndex, String errorMessage) {
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (executionListener != null) {
                    // Failures go to onStepCompleted with success false, since the UI listener has
                    // no separate step-failure callback.
                    executionListener.onStepCompleted(
                        step.getOperationIndex() + 1,
                        false,
                        errorMessage
                    );
                }
            }
            
            @Override
            public void onTaskCancelled(Task task, Map<String, Object> variables) {
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) taskEventListener.onTaskCancelled(task, variables);
            }
            
            @Override
            public void onTaskPaused(Task task, Map<String, Object> variables) {
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) taskEventListener.onTaskPaused(task, variables);
            }
            
            @Override
            public void onTaskResumed(Task task, Map<String, Object> variables) {
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) taskEventListener.onTaskResumed(task, variables);
            }
            
            @Override
            public Map<String, Object> onStepHealing(Task task, Step step, int globalOperationIndex,
                                                     String healingType, Map<String, Object> healingParams) {
                // Returns an empty map rather than null when denied or when no listener is set.
                if (AbstractTemplateService.isTaskDenied(task)) return Collections.emptyMap();
                if (taskEventListener != null) {
                    return taskEventListener.onStepHealing(task, step, globalOperationIndex, healingType, healingParams);
                }
                return Collections.emptyMap();
            }
            
            @Override
            public void onStepStarted(Task task, Step step, int globalOperationIndex, Map<String, Object> variables) {
                // Calls the short form first to notify executionListener, then checks denial again
                // because it may have been raised during that callback, and only then forwards to
                // taskEventListener.
                onStepStarted(task, step, globalOperationIndex);
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) {
                    taskEventListener.onStepStarted(task, step, globalOperationIndex, variables);
                }
            }
            
            @Override
            public void onStepCompleted(Task task, Step step, int globalOperationIndex, StepResult result,
                                        Map<String, Object> variables) {
                // Same pattern as onStepStarted: UI notification first, a fresh denial check, then
                // forwarding.
                onStepCompleted(task, step, globalOperationIndex, result);
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) {
                    taskEventListener.onStepCompleted(task, step, globalOperationIndex, result, variables);
                }
            }
            
            @Override
            public void onStepFailed(Task task, Step step, int globalOperationIndex, StepResult result,
                                     Map<String, Object> variables) {
                // A null step result becomes an empty message for the UI callback; the original
                // result is still forwarded.
                onStepFailed(task, step, globalOperationIndex, result != null ? result.getMessage() : "");
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) {
                    taskEventListener.onStepFailed(task, step, globalOperationIndex, result, variables);
                }
            }
            
            @Override
            public void onDeniedTask(Task task, StepResult failure) {
                // Denied callbacks are not gated by isTaskDenied because they report the denial
                // itself. They are forwarded only when the listener implements
                // DeniedTerminalListener, and the field is read once so the check and the call use
                // the same listener.
                TaskListener listener = taskEventListener;
                if (listener instanceof TaskEngine.DeniedTerminalListener denied) {
                    denied.onDeniedTask(task, failure);
                }
            }
            
            @Override
            public void onDeniedStep(Task task, Step step, int globalOperationIndex, StepResult failure) {
                TaskListener listener = taskEventListener;
                if (listener instanceof TaskEngine.DeniedTerminalListener denied) {
                    denied.onDeniedStep(task, step, globalOperationIndex, failure);
                }
            }
            
            @Override
            public void onTaskStarted(Task task, Task parentTask, Map<String, Object> variables) {
                // Task-level start and end events go only to taskEventListener; the service
                // methods report execution start and completion to executionListener themselves.
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) {
                    taskEventListener.onTaskStarted(task, parentTask, variables);
                }
            }
            
            @Override
            public void onTaskCompleted(Task task, Map<String, Object> variables) {
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) {
                    taskEventListener.onTaskCompleted(task, variables);
                }
            }
            
            @Override
            public void onTaskFailed(Task task, String errorMessage, Map<String, Object> variables) {
                if (AbstractTemplateService.isTaskDenied(task)) return;
                if (taskEventListener != null) {
                    taskEventListener.onTaskFailed(task, errorMessage, variables);
                }
            }
        };
    }
    
    // ==================== Runtime-Controlled Execution ====================
    
    public TemplateExecutionResult executeTemplateWithRuntimeControls(
            Template template,
            Map<String, Object> inputValues,
            TemplateRepository executionRepository,
            TaskListener runtimeListener,
            TaskExecutionGate executionGate,
            String operationPath,
            Map<String, Object> firstStepParameterOverrides
    ) {
        // Delegates with no runtime execution control, so no control is bound to the task.
        return executeTemplateWithRuntimeControls(
                template,
                inputValues,
                executionRepository,
                runtimeListener,
                executionGate,
                operationPath,
                firstStepParameterOverrides,
                null
        );
    }
    
    public TemplateExecutionResult executeTemplateWithRuntimeControls(
            Template template,
            Map<String, Object> inputValues,
            TemplateRepository executionRepository,
            TaskListener runtimeListener,
            TaskExecutionGate executionGate,
            String operationPath,
            Map<String, Object> firstStepParameterOverrides,
            RuntimeExecutionControl runtimeControl
    ) {
        // Delegates with no explicit owner, so selectDenialState reuses the active state or
        // creates a new one.
        return executeTemplateWithRuntimeControls(
                template,
                inputValues,
                executionRepository,
                runtimeListener,
                executionGate,
                operationPath,
                firstStepParameterOverrides,
                runtimeControl,
                null
        );
    }

    public TemplateExecutionResult executeTemplateWithRuntimeControls(
            Template template,
            Map<String, Object> inputValues,
            TemplateRepository executionRepository,
            TaskListener runtimeListener,
            TaskExecutionGate executionGate,
            String operationPath,
            Map<String, Object> firstStepParameterOverrides,
            RuntimeExecutionControl runtimeControl,
            RuntimeDenialState explicitOwner
    ) {
        long startTime = System.currentTimeMillis();
        // An explicit owner, when given, takes precedence over any active state.
        RuntimeDenialState state = selectDenialState(explicitOwner);
        return executeWithDenialScope(template, startTime, state, () -> executeTemplateWithRuntimeControlsScoped(
                template,
                inputValues,
                executionRepository,
                runtimeListener,
                executionGate,
                operationPath,
                firstStepParameterOverrides,
                runtimeControl,
                startTime,
                state
        ));
    }

    /**
     * Like executeTemplateWithParametersScoped, but it swaps in per-run engine hooks, can start
     * partway through the operations, and restores everything in a nested finally.
     */
    private TemplateExecutionResult executeTemplateWithRuntimeControlsScoped(
            Template template,
            Map<String, Object> inputValues,
            TemplateRepository executionRepository,
            TaskListener runtimeListener,
            TaskExecutionGate executionGate,
            String operationPath,
            Map<String, Object> firstStepParameterOverrides,
            RuntimeExecutionControl runtimeControl,
            long startTime,
            RuntimeDenialState state
    ) {
        TemplateRepository repositoryForExecution =
                executionRepository != null ? executionRepository : templateRepository;
        TemplateRepositoryHolder.set(repositoryForExecution);
        // Set just before beforeRuntimeControlledTask, so afterRuntimeControlledTask runs only if
        // the before-hook was reached.
        Task hookedTask = null;
        Task task = null;
        // Saved so the finally block can restore the service listener after runtimeListener
        // replaces it.
        TaskListener previousTaskEventListener = taskEventListener;
        // Guards the finally block so the engine listener and gate are reset only when this run
        // installed them.
        boolean installedRuntimeHooks = false;
        
        try {
            ValidationResult validation = validateRunInputs(template, inputValues);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            if (!validation.isValid()) {
                return TemplateExecutionResult.builder()
                        .templateId(template.getTemplateId())
                        .templateName(template.getTemplateName())
                        .success(false)
                        .executionTime(System.currentTimeMillis() - startTime)
                        .errorMessage("Parameter validation failed: "
                                + String.join("; ", validation.getErrors()))
                        .warnings(validation.getWarnings())
                        .build();
            }
            
            Map<String, Object> executionVariables = createExecutionVariables(template, inputValues);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            task = createOwnedTask(template, state);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }

            // A subclass may refuse the run. The refusal returns before any listener call or
            // host-bridge change, though the finally block still clears the created task's
            // variables.
            if (!canStartRuntimeControlledTask(task)) {
                return TemplateExecutionResult.builder()
                        .templateId(template.getTemplateId())
                        .templateName(template.getTemplateName())
                        .success(false)
                        .executionTime(System.currentTimeMillis() - startTime)
                        .errorMessage("Another task is already running")
                        .build();
            }
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }

            if (executionListener != null) {
                executionListener.onExecutionStarted(
                        template.getTemplateId(),
                        template.getTemplateName(),
                        template.getOperationCount(),
                        executionVariables.size());
            }
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }

            hookedTask = task;
            // Done before the hooks are installed; a denial raised here returns before the engine
            // listener and gate change.
            beforeRuntimeControlledTask(task);
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            // The bridge now forwards engine events to runtimeListener; a null runtimeListener
            // turns off forwarding for this run.
            taskEventListener = runtimeListener;
            taskEngine.setTaskListener(createTaskListenerBridge());
            // The gate is set for the whole run and reset to null in the finally block.
            taskEngine.setTaskExecutionGate(executionGate);
            installedRuntimeHooks = true;
            if (runtimeControl != null) {
                // A runtime control is bound only when one was provided.
                taskEngine.bindRuntimeExecutionControl(task, runtimeControl);
            }
            
            ExecutionContext executionContext;
            // A path that is non-blank after trim starts execution from that path, with the
            // overrides passed for the first step; null, "" or "   " runs the whole task.
            if (operationPath != null && !operationPath.trim().isEmpty()) {
                executionContext = taskEngine.executeTaskFromPathSync(
                        task,
                        executionVariables,
                        operationPath,
                        firstStepParameterOverrides);
            } else {
                taskEngine.executeTaskSync(task, executionVariables);
                if (state.isDenied()) {
                    return deniedTemplateResult(template, startTime, state);
                }
                // The path form returns its context directly, while the full run fetches it from
                // the engine afterwards.
                executionContext = taskEngine.getTaskExecutionContext(task);
            }
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            
            // Success needs both COMPLETED status and a context; a completed task without a
            // context still counts as failed.
            boolean success = task.getStatus() == TaskStatus.COMPLETED && executionContext != null;
            Map<String, Object> outputs = executionContext != null
                    ? collectOutputParameters(template, executionContext.getVariablesForModification())
                    : new HashMap<>();
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            
            TemplateExecutionResult.Builder resultBuilder = TemplateExecutionResult.builder()
                    .templateId(template.getTemplateId())
                    .templateName(template.getTemplateName())
                    .success(success)
                    .executionTime(System.currentTimeMillis() - startTime)
                    .inputValues(new HashMap<>(executionVariables))
                    .outputValues(outputs);
            if (!success) {
                StepResult lastResult = task.getLastResult();
                // Unlike the parameters path, the last result's message is used whether or not
                // that step succeeded, and that result is also attached as stepResults.
                resultBuilder.errorMessage(lastResult != null
                        ? lastResult.getMessage()
                        : "Template execution failed");
                if (lastResult != null) {
                    resultBuilder.stepResults(List.of(lastResult));
                }
            }
            if (validation.hasWarnings()) {
                resultBuilder.warnings(validation.getWarnings());
            }
            if (!state.isDenied() && executionListener != null) {
                executionListener.onExecutionCompleted(success, System.currentTimeMillis() - startTime);
            }
            return resultBuilder.build();
        } catch (Exception e) {
            Log.error("AbstractTemplateService", "Runtime controlled template execution failed: %s",
                    FailureDiagnostics.describe(e));
            if (state.isDenied()) {
                return deniedTemplateResult(template, startTime, state);
            }
            if (executionListener != null) {
                executionListener.onExecutionCompleted(false, System.currentTimeMillis() - startTime);
            }
            return TemplateExecutionResult.builder()
                    .templateId(template != null ? template.getTemplateId() : "")
                    .templateName(template != null ? template.getTemplateName() : "")
                    .success(false)
                    .executionTime(System.currentTimeMillis() - startTime)
                    .errorMessage("Execution failed: " + e.getMessage())
                    .stepResults(e instanceof StepFailedException
                            ? List.of(((StepFailedException) e).getStepResult())
                            : List.of())
                    .build();
        } finally {
            // The nested finally blocks run in order: restore listener and engine hooks, clear
            // task variables, run the after-hook, then clear the holder. Each later step runs even
            // if an earlier one throws.
            try {
                if (installedRuntimeHooks) {
                    // The saved listener is restored before the engine listener is nulled, so
                    // later runs forward to the original taskEventListener.
                    taskEventListener = previousTaskEventListener;
                    taskEngine.setTaskListener(null);
                    taskEngine.setTaskExecutionGate(null);
                }
                if (task != null) {
                    // Also covers runs that stopped before the hooks were installed, as long as
                    // the task was created.
                    taskEngine.clearTaskVariables(task);
                }
            } finally {
                try {
                    if (hookedTask != null) {
                        afterRuntimeControlledTask(hookedTask);
                    }
                } finally {
                    TemplateRepositoryHolder.clear();
                }
            }
        }
    }

    /**
     * Default allows every run; an override returning false makes the run fail with "Another task
     * is already running".
     */
    protected boolean canStartRuntimeControlledTask(Task task) {
        return true;
    }

    /**
     * Default hook: hands the task to the host bridge and skips the debug overlay refresh when the
     * task is already denied.
     */
    protected void beforeRuntimeControlledTask(Task task) {
        notifyExecutionHostBridgeSetTask(task);
        if (!isTaskDenied(task)) {
            HostBridgeRegistry.getExecutionHostBridge().updateDebugOverlay();
        }
    }

    /**
     * Default hook: clears the host bridge's current task; it runs only when
     * beforeRuntimeControlledTask was reached.
     */
    protected void afterRuntimeControlledTask(Task task) {
        clearTaskReference();
    }

    private void notifyExecutionHostBridgeSetTask(Task task) {
        HostBridgeRegistry.getExecutionHostBridge().setCurrentTask(task);
    }
    
    // ==================== Template Statistics ====================

    protected String getTemplateStatsString() {
        try {
            // A repository failure yields a message string instead of an exception.
            int count = (int) templateRepository.count();
            return String.format("Template count: %d, template directory: %s", count, getTemplatesDirectoryPath());
        } catch (TemplateRepository.RepositoryException e) {
            Log.warn("AbstractTemplateService", "Failure: %s", FailureDiagnostics.describe(e));
            return "Failed to get statistics: " + e.getMessage();
        }
    }
    
    @Override
    public String getTemplateStats() {
        // The service name is prefixed, for example "MyService - Template count: 3, template
        // directory: ...".
        return getServiceName() + " - " + getTemplateStatsString();
    }
    
    // ==================== Resource Cleanup ====================
    
    /**
     * @Description Clean up resources
     * 
     */
    @Override
    public void cleanup() {
        // Destroy the engine instance for this platform context
        if (taskEngine != null) {
            // Destroys the engine registered under this service's platformContext, the key used to
            // obtain taskEngine; the final field itself is not reset.
            TaskEngine.destroyInstance(platformContext);
        }
    }
}
