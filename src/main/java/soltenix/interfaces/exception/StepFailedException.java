/*
 * Unchecked failure that carries the StepResult of the step that failed, so code further up can
 * stop a run and still hand that result on. The exception message is the result's message.
 */
package soltenix.interfaces.exception;

import soltenix.interfaces.model.StepResult;

public class StepFailedException extends RuntimeException {

    private final StepResult stepResult;

    public StepFailedException(StepResult stepResult) {
        super(stepResult != null ? stepResult.getMessage() : null);
        this.stepResult = stepResult;
    }

    public StepResult getStepResult() {
        return stepResult;
    }
}
