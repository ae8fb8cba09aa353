/*
 * Receives task and step lifecycle callbacks, each as a pair: an abstract basic form and a default
 * overload carrying extra context such as a variables snapshot, a parent task or a step result.
 * Each overload drops the extra arguments and calls the basic form, so an implementation must
 * write the basic forms and may override the richer ones to see the extra context. onStepHealing
 * has no basic form and by default returns an empty map.
 */
package soltenix.core.engine;

import soltenix.core.model.Task;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Collections;
import java.util.Map;

/**
 * Receives task lifecycle notifications.
 */
public interface TaskListener {
    void onTaskStarted(Task task);

    /**
     * Variant carrying the parent task and a variables snapshot; by default it delegates to
     * {@link #onTaskStarted(Task)}.
     */
    default void onTaskStarted(Task task, Task parentTask, Map<String, Object> variables) {
        // The parent task and variables are dropped.
        onTaskStarted(task);
    }

    void onTaskCompleted(Task task);

    default void onTaskCompleted(Task task, Map<String, Object> variables) {
        // The variables snapshot is dropped; the same holds for the other variable-carrying
        // overloads below.
        onTaskCompleted(task);
    }

    void onTaskFailed(Task task, String errorMessage);

    default void onTaskFailed(Task task, String errorMessage, Map<String, Object> variables) {
        onTaskFailed(task, errorMessage);
    }

    void onTaskCancelled(Task task);

    default void onTaskCancelled(Task task, Map<String, Object> variables) {
        onTaskCancelled(task);
    }

    void onTaskPaused(Task task);

    default void onTaskPaused(Task task, Map<String, Object> variables) {
        onTaskPaused(task);
    }

    void onTaskResumed(Task task);

    default void onTaskResumed(Task task, Map<String, Object> variables) {
        onTaskResumed(task);
    }

    void onStepStarted(Task task, Step step, int stepIndex);

    default void onStepStarted(Task task, Step step, int stepIndex, Map<String, Object> variables) {
        onStepStarted(task, step, stepIndex);
    }

    void onStepCompleted(Task task, Step step, int stepIndex, StepResult result);

    default void onStepCompleted(Task task, Step step, int stepIndex, StepResult result,
                                 Map<String, Object> variables) {
        onStepCompleted(task, step, stepIndex, result);
    }

    void onStepFailed(Task task, Step step, int stepIndex, String errorMessage);

    default void onStepFailed(Task task, Step step, int stepIndex, StepResult result,
                              Map<String, Object> variables) {
        // A null result passes a null message to the basic form.
        onStepFailed(task, step, stepIndex, result != null ? result.getMessage() : null);
    }

    /**
     * Receives a healing trace event. The default is a no-op, so only a listener that wants the
     * trace overrides it.
     * @return facts describing what was recorded; empty when nothing was recorded
     */
    default Map<String, Object> onStepHealing(Task task, Step step, int stepIndex,
                                              String type, Map<String, Object> details) {
        // Returns an immutable empty map, meaning nothing was recorded.
        return Collections.emptyMap();
    }
}
