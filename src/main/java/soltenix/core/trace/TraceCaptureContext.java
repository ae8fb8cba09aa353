/*
 * Read-only bundle handed to evidence adapters after a step: task, step, global sequence, result,
 * result data, variables, an artifact writer and a phase label. The two shorter constructors
 * default the writer to noop and the phase to "after_failure". AFTER_RUN is a named phase value
 * callers can pass instead. Maps are copied on construction and exposed as unmodifiable views, so
 * adapters cannot change the caller's maps, and later changes by the caller are not seen.
 */
package soltenix.core.trace;

import soltenix.core.model.Task;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TraceCaptureContext {

    public static final String AFTER_RUN = "after_run";

    private final Task task;
    private final Step step;
    private final int globalSequence;
    private final StepResult result;
    private final Map<String, Object> resultData;
    private final Map<String, Object> variables;
    private final TraceArtifactWriter artifactWriter;
    private final String capturePhase;

    public TraceCaptureContext(
        Task task,
        Step step,
        int globalSequence,
        StepResult result,
        Map<String, Object> resultData,
        Map<String, Object> variables
    ) {
        this(task, step, globalSequence, result, resultData, variables, TraceArtifactWriter.noop(), "after_failure");
    }

    public TraceCaptureContext(
        Task task,
        Step step,
        int globalSequence,
        StepResult result,
        Map<String, Object> resultData,
        Map<String, Object> variables,
        TraceArtifactWriter artifactWriter
    ) {
        this(task, step, globalSequence, result, resultData, variables, artifactWriter, "after_failure");
    }

    public TraceCaptureContext(
        Task task,
        Step step,
        int globalSequence,
        StepResult result,
        Map<String, Object> resultData,
        Map<String, Object> variables,
        TraceArtifactWriter artifactWriter,
        String capturePhase
    ) {
        this.task = task;
        this.step = step;
        this.globalSequence = globalSequence;
        this.result = result;
        // The HashMap copy is shallow, so mutable values inside the maps stay shared with the
        // caller.
        this.resultData = resultData != null ? new HashMap<>(resultData) : new HashMap<>();
        this.variables = variables != null ? new HashMap<>(variables) : new HashMap<>();
        this.artifactWriter = artifactWriter != null ? artifactWriter : TraceArtifactWriter.noop();
        // A blank phase falls back to "after_failure"; other values are trimmed, e.g. " after_run
        // " becomes "after_run".
        this.capturePhase = capturePhase != null && !capturePhase.trim().isEmpty() ? capturePhase.trim() : "after_failure";
    }

    public Task getTask() {
        return task;
    }

    public Step getStep() {
        return step;
    }

    public int getGlobalSequence() {
        return globalSequence;
    }

    public StepResult getResult() {
        return result;
    }

    public Map<String, Object> getResultData() {
        // Returns a new read-only view on each call; writes through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(resultData);
    }

    public Map<String, Object> getVariables() {
        return Collections.unmodifiableMap(variables);
    }

    public TraceArtifactWriter getArtifactWriter() {
        return artifactWriter;
    }

    public String getCapturePhase() {
        return capturePhase;
    }
}
