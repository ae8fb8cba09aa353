/*
 * Controls a run from outside the engine: the host that starts a run hands one in through
 * AbstractTemplateService.executeTemplateWithRuntimeControls. checkActive throws ControlException
 * once the run is paused or stopped; the control also authorizes each dispatch, records failures
 * per step and attempt, resolves official step identities and may supply a step recovery hook.
 */
package soltenix.interfaces.engine;

import soltenix.core.model.Template;
import soltenix.interfaces.model.Step;

import java.util.Map;

public interface RuntimeExecutionControl {

    /** Thrown when the run may not go on. */
    class ControlException extends RuntimeException {
        public ControlException(String message) {
            super(message);
        }
    }

    /** Per-step failure bookkeeping of the run. */
    interface FailureRecorder {
        void beginStep(Step step);

        void beginAttempt(Step step, int attempt);

        int currentAttempt(Step step);

        boolean isNonRetryable(Step step);

        void completeStep(Step step, boolean failurePropagated);
    }

    /** Looks up the identity of a template step by its operation path. */
    interface OfficialStepIdentities {
        OfficialStepIdentity resolve(Template template, String operationPath);
    }

    void checkActive() throws ControlException;

    FailureRecorder getFailureRecorder();

    OfficialStepIdentities getOfficialStepIdentities();

    /** A permit held while the operation runs; refusal throws ControlException. */
    OperationAuthorization.Permit authorize(String operationType, String operationPath,
            Map<String, Object> parameters) throws ControlException;

    /** The hook that may repair a failed step, or null. */
    StepRecoveryHook getStepRecoveryHook();
}
