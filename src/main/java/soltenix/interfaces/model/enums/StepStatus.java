/* Lifecycle state of one step. */
package soltenix.interfaces.model.enums;

public enum StepStatus {
    PENDING, RUNNING, COMPLETED, FAILED
}
