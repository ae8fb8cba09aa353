/*
 * Defines the check made at each step boundary: inspect returns continue, pause or stop for the
 * point before or after a step. The default methods let an implementation block until resume and
 * hand out queued variable mutations and parameter overrides; by default they do nothing and
 * return empty maps.
 */
package soltenix.core.engine;

import soltenix.core.model.Task;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.Map;

/** Gate inspected before and after each step. */
public interface TaskExecutionGate {
    enum GatePoint { BEFORE_STEP, AFTER_STEP }
    enum Decision { CONTINUE, PAUSE, STOP }

    Decision inspect(Task task, Step step, GatePoint gatePoint,
                     int globalSequence, StepResult result,
                     Map<String, Object> variables);

    /**
     * Returns immediately by default, so an implementation that never pauses needs no override.
     */
    default void awaitResume(Task task, Step step, GatePoint gatePoint,
                             int globalSequence, StepResult result,
                             Map<String, Object> variables) throws InterruptedException {
    }

    /**
     * Returns queued variable mutations for this step boundary; empty when nothing is pending.
     */
    default Map<String, Object> consumeVariableMutations(Task task, Step step, GatePoint gatePoint,
                                                         int globalSequence) {
        // Map.of gives an immutable empty map.
        return Map.of();
    }

    /**
     * Returns queued parameter overrides for this step boundary; empty when nothing is pending.
     */
    default Map<String, Object> consumeParameterOverrides(Task task, Step step,
                                                          GatePoint gatePoint, int globalSequence) {
        // Also immutable, like the variable-mutation default.
        return Map.of();
    }
}
