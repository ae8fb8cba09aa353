/*
 * One execution of an operation inside a task. It keeps the operation as written, the parameter
 * and healing overrides that make up the effective operation, its place in the template (index,
 * sequences, operation path), its status, result, timing, per-attempt results and free metadata.
 */
package soltenix.interfaces.model;

import soltenix.interfaces.model.enums.StepStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Status moves from PENDING to RUNNING in beginExecution and then to COMPLETED or FAILED in
 * finishExecution; reject goes straight from PENDING to FAILED.
 */
public class Step {

    private final Operation originalOperation;
    private final int operationIndex;
    private final int executionSequence;
    private final int globalSequence;
    /**
     * Parameter and healing overrides are kept apart and applied in that order, so a healing
     * override wins on the same name.
     */
    private final Map<String, Object> parameterOverrides = new LinkedHashMap<>();
    private final Map<String, Object> healingOverrides = new LinkedHashMap<>();
    private final Map<String, Object> metadata = new LinkedHashMap<>();
    private final List<StepResult> attemptResults = new ArrayList<>();
    private String operationPath;
    private StepStatus status = StepStatus.PENDING;
    private StepResult result;
    private long startTime;
    private long endTime;

    public Step(Operation operation, int operationIndex, int executionSequence, int globalSequence) {
        this.originalOperation = operation;
        this.operationIndex = operationIndex;
        this.executionSequence = executionSequence;
        this.globalSequence = globalSequence;
        // The default path comes from the index, e.g. index 2 gives "operations[2]";
        // setOperationPath can replace it.
        this.operationPath = "operations[" + operationIndex + "]";
    }

    /** The operation as written, with the parameter and then the healing overrides as fixed values. */
    public Operation getOperation() {
        // With a null operation, or with no overrides of either kind, the same instance is
        // returned rather than a copy.
        if (originalOperation == null || parameterOverrides.isEmpty() && healingOverrides.isEmpty()) {
            return originalOperation;
        }
        // The constructor copies the original's bindings, so applying overrides never changes the
        // operation as written.
        Operation effective = new Operation(originalOperation.getOperationType(),
                originalOperation.getParameterValues());
        parameterOverrides.forEach((name, value) -> effective.setParameterValue(name, ParameterValue.fixed(value)));
        // For example, a parameter override timeout=5 and a healing override timeout=10 give an
        // effective fixed binding timeout=10.
        healingOverrides.forEach((name, value) -> effective.setParameterValue(name, ParameterValue.fixed(value)));
        // Description, guards and error handling are shared by reference with the original, not
        // copied.
        effective.setDescription(originalOperation.getDescription());
        effective.setGuards(originalOperation.getGuards());
        effective.setErrorHandling(originalOperation.getErrorHandling());
        return effective;
    }

    public String getId() {
        // For example, global sequence 4 and execution sequence 1 give "step_4_1".
        return "step_" + globalSequence + "_" + executionSequence;
    }

    public void beginExecution(long startedAt) {
        startTime = startedAt;
        status = StepStatus.RUNNING;
    }

    public void finishExecution(StepResult stepResult, long finishedAt) {
        endTime = finishedAt;
        result = stepResult;
        // A null result counts as a failure and sets FAILED.
        status = stepResult != null && stepResult.isSuccess() ? StepStatus.COMPLETED : StepStatus.FAILED;
    }

    /** Records a failure on a step that never started. */
    public void reject(StepResult failure) {
        // Neither timestamp is set here, so getExecutionTime stays 0 for a rejected step.
        result = failure;
        status = StepStatus.FAILED;
    }

    public void recordAttemptResult(StepResult attemptResult) {
        attemptResults.add(attemptResult);
    }

    public boolean isSuccess() {
        return result != null && result.isSuccess();
    }

    public long getExecutionTime() {
        // Returns 0 before the step starts and while endTime is still below startTime, e.g. a
        // running step with endTime 0; with a start of 1000 and an end of 1250 it returns 250.
        return startTime > 0 && endTime >= startTime ? endTime - startTime : 0L;
    }

    /**
     * A null map makes putAll throw NullPointerException here, whereas putHealingOverrides ignores
     * null.
     */
    public void putParameterOverrides(Map<String, Object> overrides) { parameterOverrides.putAll(overrides); }
    public void putHealingOverrides(Map<String, Object> overrides) { if (overrides != null) healingOverrides.putAll(overrides); }
    /**
     * Returns the live map, so entries added through it change what getOperation builds.
     */
    public Map<String, Object> getHealingOverrides() { return healingOverrides; }
    public void putMetadata(String key, Object value) { metadata.put(key, value); }
    public void putMetadata(Map<String, Object> values) { if (values != null) metadata.putAll(values); }
    public Map<String, Object> getMetadata() { return metadata; }
    public Operation getOriginalOperation() { return originalOperation; }
    public int getOperationIndex() { return operationIndex; }
    public int getGlobalSequence() { return globalSequence; }
    public String getOperationPath() { return operationPath; }
    public void setOperationPath(String operationPath) { this.operationPath = operationPath; }
    public StepStatus getStatus() { return status; }
    public StepResult getResult() { return result; }
}
