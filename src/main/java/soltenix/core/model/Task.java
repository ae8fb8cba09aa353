/*
 * Represents one run of a template. It holds its own copy of the variables, the ordered history of
 * executed steps, the index of the operation being executed, and status and timing.
 * addStepToHistory keeps per-operation execution counts in step with the history, whereas addStep
 * only appends. The summary getters recompute counts from the history on every call. Getters for
 * steps and variables return copies, so changes must go through the setters, and equality rests
 * solely on the task ID.
 */
package soltenix.core.model;

import soltenix.interfaces.engine.RuntimeDenialCarrier;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.TemplateVariable;
import soltenix.interfaces.model.enums.StepStatus;
import soltenix.interfaces.model.enums.TaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Task entity that binds a Template to execution state and history.
 * Each task owns an isolated variable scope.
 */
public class Task implements RuntimeDenialCarrier {

    private static final long serialVersionUID = 1L;

    /**
     * Transient and empty until bound; bindRuntimeDenialStateIfUnbound sets it at most once.
     */
    private final transient AtomicReference<RuntimeDenialState> runtimeDenialState =
            new AtomicReference<>();

    // Core identifiers.
    private final String taskId;
    private String taskName;
    private final Template template;
    
    /**
     * Execution history in append order; getLastResult starts from its last element.
     */
    private final List<Step> steps;
    
    // Execution position and counters.
    private int currentOperationIndex;
    private int globalStepCounter;
    /**
     * Maps an operation index to how many steps recorded through addStepToHistory ran it; a
     * missing key means zero.
     */
    private final Map<Integer, Integer> operationExecutionCount;
    
    // Variable scope.
    private final Map<String, Object> variables;
    
    // Task status.
    private TaskStatus status;
    private long startTime;
    private long endTime;
    /**
     * Neither constructor sets this field, so it starts at 0 and changes only through its setter.
     */
    private int currentStepIndex;

    // Creates a new pending task with a random ID from the given template.
    public Task(Template template) {
        // A fresh random UUID per instance gives each task a distinct identity, which equals and
        // hashCode rely on.
        this.taskId = UUID.randomUUID().toString();
        this.template = template;
        this.taskName = template.getTemplateName() + " instance";
        
        this.steps = new ArrayList<>();
        this.currentOperationIndex = 0;
        this.globalStepCounter = 0;
        this.operationExecutionCount = new HashMap<>();
        
        // Initialize variables from template.
        this.variables = new HashMap<>();
        // Each template variable starts at its initial value; if two template variables share a
        // name, the one iterated last wins.
        for (TemplateVariable templateVariable : template.getVariables().values()) {
            variables.put(templateVariable.getName(), templateVariable.getInitialValue());
        }
        
        this.status = TaskStatus.PENDING;
        this.startTime = 0L;
        this.endTime = 0L;
    }

    // Creates a task with explicit identifier, status, timing and variables.
    public Task(String taskId, Template template, String taskName, TaskStatus status,
                long startTime, long endTime, java.util.Map<String, Object> variables) {
        this.taskId = taskId;
        this.template = template;
        // A null name falls back to the same template-name-plus-" instance" default that the other
        // constructor uses.
        this.taskName = taskName != null ? taskName : template.getTemplateName() + " instance";
        
        this.steps = new ArrayList<>();
        this.currentOperationIndex = 0;
        this.globalStepCounter = 0;
        this.operationExecutionCount = new HashMap<>();
        // The supplied map is copied, so later changes the caller makes to it do not reach the
        // task.
        this.variables = variables != null ? new HashMap<>(variables) : new HashMap<>();
        this.status = status != null ? status : TaskStatus.PENDING;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final RuntimeDenialState getRuntimeDenialState() {
        return runtimeDenialState.get();
    }

    public final RuntimeDenialState bindRuntimeDenialStateIfUnbound(
            final RuntimeDenialState proposedState
    ) {
        // The first binding wins: compareAndSet succeeds only while the reference is empty, and
        // the current value is returned whether or not this call bound it. A null proposal throws
        // even when a state is already bound, because requireNonNull runs before the swap.
        runtimeDenialState.compareAndSet(
            null,
            Objects.requireNonNull(proposedState, "Runtime denial state is required")
        );
        return runtimeDenialState.get();
    }

    public String getTaskId() {
        return taskId;
    }


    public String getTaskName() {
        return taskName;
    }
    
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    
    public Template getTemplate() {
        return template;
    }
    
    public List<Step> getSteps() {
        // Copy of the history, so callers cannot add or remove steps through it.
        return new ArrayList<>(steps);
    }
    
    public void addStep(Step step) {
        // Null steps are skipped, and unlike addStepToHistory this does not update the
        // per-operation execution count.
        if (step != null) {
            steps.add(step);
        }
    }
    
    public Map<String, Object> getVariables() {
        return new HashMap<>(variables);
    }
    
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }
    
    public Object getVariable(String name) {
        return variables.get(name);
    }
    
    public TaskStatus getStatus() {
        return status;
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public String getDescription() {
        return template != null ? template.getDescription() : "No template";
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setCurrentStepIndex(int currentStepIndex) {
        this.currentStepIndex = currentStepIndex;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public long getEndTime() {
        return endTime;
    }
    
    public long getExecutionTime() {
        // Both timestamps must be positive, so a task whose end is still 0 reports 0; a start of
        // 1000 and an end of 4500 give 3500.
        if (endTime > 0 && startTime > 0) {
            return endTime - startTime;
        }
        return 0;
    }
    
    public int getSuccessCount() {
        int count = 0;
        for (Step step : steps) {
            if (step.getStatus() == StepStatus.COMPLETED) {
                count++;
            }
        }
        return count;
    }
    
    public int getFailureCount() {
        int count = 0;
        for (Step step : steps) {
            if (step.getStatus() == StepStatus.FAILED) {
                count++;
            }
        }
        return count;
    }
    
    public int getStepCount() {
        return steps.size();
    }
    
    // When a guard step ends a failed task, report the owning step's guard failure instead.
    public StepResult getLastResult() {
        if (steps.isEmpty()) {
            return null;
        }
        Step last = steps.get(steps.size() - 1);
        // Only failed tasks whose last step lies under a guards path are redirected; all other
        // cases return the last step's result, and an empty history returns null.
        if (status == TaskStatus.FAILED && last.getOperationPath().contains(".guards.")) {
            // Example: with a history of ops.2 then ops.2.guards.0, the scan walks back from the
            // step before the last and returns the result of ops.2 if it failed and carries
            // __guard_failure data. Appending ".guards." to the owner path keeps ops.21 from
            // matching guards of ops.2.
            for (int i = steps.size() - 2; i >= 0; i--) {
                Step owner = steps.get(i);
                StepResult result = owner.getResult();
                if (result != null
                        && !result.isSuccess()
                        && result.getData("__guard_failure") != null
                        && last.getOperationPath().startsWith(owner.getOperationPath() + ".guards.")) {
                    return result;
                }
            }
        }
        return last.getResult();
    }
    
    public int getCurrentOperationIndex() {
        return currentOperationIndex;
    }
    
    public void setCurrentOperationIndex(int currentOperationIndex) {
        this.currentOperationIndex = currentOperationIndex;
    }
    
    public Operation getCurrentOperation() {
        // Returns null instead of throwing when the index points outside the template's
        // operations.
        if (currentOperationIndex >= 0 && currentOperationIndex < template.getOperations().size()) {
            return template.getOperations().get(currentOperationIndex);
        }
        return null;
    }
    
    public void jumpToOperation(int operationIndex) {
        // An out-of-range index is ignored and the current index stays unchanged, unlike
        // setCurrentOperationIndex, which accepts any value.
        if (operationIndex >= 0 && operationIndex < template.getOperations().size()) {
            this.currentOperationIndex = operationIndex;
        }
    }
    
    public int getNextGlobalSequence() {
        // Pre-increment, so the first call returns 1 and each later call returns one more.
        return ++globalStepCounter;
    }
    
    public int getOperationExecutionCount(int operationIndex) {
        return operationExecutionCount.getOrDefault(operationIndex, 0);
    }
    
    private void incrementExecutionCount(int operationIndex) {
        operationExecutionCount.put(operationIndex, getOperationExecutionCount(operationIndex) + 1);
    }
    
    public void addStepToHistory(Step step) {
        steps.add(step);
        // Counting right after the append ties each history entry to one increment; for example,
        // two steps for operation 3 make getOperationExecutionCount(3) return 2.
        incrementExecutionCount(step.getOperationIndex());
    }
    
    public List<Step> getStepHistory() {
        return new ArrayList<>(steps);
    }
    
    public List<Step> getStepsByOperation(int operationIndex) {
        List<Step> result = new ArrayList<>();
        for (Step step : steps) {
            if (step.getOperationIndex() == operationIndex) {
                result.add(step);
            }
        }
        return result;
    }
    
    public ValidationResult validate() {
        List<String> errors = new ArrayList<>();
        
        // Every check runs and each problem is collected, so one call reports all errors instead
        // of stopping at the first.
        if (taskName == null || taskName.trim().isEmpty()) {
            errors.add("Task name cannot be empty");
        }
        
        if (template == null) {
            errors.add("Template cannot be null");
        } else if (template.getOperations().isEmpty()) {
            errors.add("Template must contain at least one operation");
        }
        
        // Validate variable references.
        if (template != null) {
            for (Operation op : template.getOperations()) {
                for (String varName : getReferencedVariables(op)) {
                    // A reference counts as defined if the task's own variables, the template's
                    // variables or the template's parameters hold the name; a name referenced
                    // twice yields the error twice.
                    boolean declaredInTemplate =
                        template.getVariables().containsKey(varName) ||
                        template.getParameters().containsKey(varName);
                    if (!variables.containsKey(varName) && !declaredInTemplate) {
                        errors.add("Operation references an undefined variable: " + varName);
                    }
                }
            }
        }
        
        return new ValidationResult(errors.isEmpty(), errors);
    }
    
    private List<String> getReferencedVariables(Operation operation) {
        List<String> referencedNames = new ArrayList<>();
        if (operation.getParameters() != null) {
            // Only parameters flagged as variable references contribute, in the iteration order of
            // the parameter map's values; a null parameter map gives an empty list.
            operation.getParameters().values().forEach(param -> {
                if (param.isVariableReference()) {
                    referencedNames.add(param.getVariableName());
                }
            });
        }
        return referencedNames;
    }
    
    public static class ValidationResult {
        private final boolean valid;
        private final List<String> errors;
        
        public ValidationResult(boolean valid, List<String> errors) {
            this.valid = valid;
            // Errors are copied on the way in and on the way out, so the result cannot change
            // after construction.
            this.errors = new ArrayList<>(errors);
        }
        
        public boolean isValid() {
            return valid;
        }
        
        public List<String> getErrors() {
            return new ArrayList<>(errors);
        }
        
        @Override
        public String toString() {
            if (valid) {
                return "Validation passed";
            }
            // Errors are joined with a comma and a space, for example "Validation failed: Task
            // name cannot be empty, Template cannot be null".
            return "Validation failed: " + String.join(", ", errors);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Task, even with the same ID.
        if (obj == null || getClass() != obj.getClass()) return false;
        Task that = (Task) obj;
        return taskId.equals(that.taskId);
    }
    
    @Override
    public int hashCode() {
        return taskId.hashCode();
    }
    
    @Override
    public String toString() {
        return String.format(
            "CoreTask{id='%s', name='%s', template='%s', status=%s, steps=%d, executionTime=%d}",
            this.taskId, taskName, template.getTemplateName(), status,
            steps.size(), getExecutionTime()
        );
    }
}
