/*
 * Holds a guard outcome as either passed or a failure StepResult, where a null failure alone means
 * passed.
 */
package soltenix.core.guard;

import soltenix.interfaces.model.StepResult;

/**
 * Result of a Guard evaluation; carries the failed step result when the guard did not pass.
 */
public final class GuardEvaluationResult {

    /**
     * One shared instance serves every passed result.
     */
    private static final GuardEvaluationResult PASSED = new GuardEvaluationResult(null);
    private final StepResult failure;

    private GuardEvaluationResult(StepResult failure) {
        this.failure = failure;
    }

    public static GuardEvaluationResult passed() {
        return PASSED;
    }

    public static GuardEvaluationResult failed(StepResult failure) {
        // Refusing null keeps isPassed true only for passed().
        if (failure == null) {
            throw new IllegalArgumentException("Guard failure result is required");
        }
        return new GuardEvaluationResult(failure);
    }

    public boolean isPassed() {
        return failure == null;
    }

    public StepResult getFailure() {
        return failure;
    }
}
