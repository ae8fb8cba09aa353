/*
 * How much a run trace records. FAILED_STEPS records every event and captures evidence only for
 * failed steps; FULL also captures evidence after each completed step.
 */
package soltenix.core.trace;

public enum TracePolicy {
    FAILED_STEPS("failed_steps", false),
    FULL("full", true);

    private final String id;
    private final boolean completedStepEvidence;

    TracePolicy(String id, boolean completedStepEvidence) {
        this.id = id;
        this.completedStepEvidence = completedStepEvidence;
    }

    public String id() {
        return id;
    }

    public boolean recordsEvents() {
        return true;
    }

    public boolean capturesFailedStepEvidence() {
        return true;
    }

    public boolean capturesCompletedStepEvidence() {
        return completedStepEvidence;
    }
}
