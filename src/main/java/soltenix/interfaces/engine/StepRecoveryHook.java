/*
 * Repairs failed steps on behalf of the runtime control. diagnose is called for failures that may
 * not be retried; recover may run one healing attempt through Context.attempt and reports it in its
 * Outcome. browserGuardSelector may replace a guard's CSS selector before its probe runs.
 */
package soltenix.interfaces.engine;

import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.List;
import java.util.Map;

public interface StepRecoveryHook {

    /** What the hook sees of the failed step. */
    interface Context {
        Step getStep();

        StepResult getFailure();

        List<String> getDispatchPerAttempt();

        String getTrigger();

        ExecutionContext getExecutionContext();

        /** Runs the one healing attempt with the given parameter and control overrides. */
        StepResult attempt(Map<String, Object> parameterOverrides, Map<String, Object> controlOverrides);

        /** Emits a healing trace event and returns what the observers recorded. */
        Map<String, Object> event(String type, Map<String, Object> details);
    }

    /** Whether a healing attempt ran, and its result. */
    interface Outcome {
        boolean isAttempted();

        StepResult getAttemptResult();
    }

    void diagnose(Context context);

    Outcome recover(Context context);

    String browserGuardSelector(ExecutionContext context, Step step, String phase, int index,
            Object browser, String selector);
}
