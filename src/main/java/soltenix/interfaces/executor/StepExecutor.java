/*
 * Contract of every operation-type executor. The engine looks an executor up by operation type in
 * the OperationTypeRegistry and calls execute with the step and the engine's context object, which
 * is normally an ExecutionContext; the returned StepResult becomes the step's outcome.
 */
package soltenix.interfaces.executor;

import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

public interface StepExecutor {

    StepResult execute(Step step, Object context);

    /** Checks, without running it, whether the step is one this executor can run. */
    boolean validate(Step step);

    /** Short human-readable description of what the executor does. */
    String getDescription();
}
