/* Lifecycle state of one task run. */
package soltenix.interfaces.model.enums;

public enum TaskStatus {
    PENDING, RUNNING, PAUSED, COMPLETED, FAILED, CANCELLED
}
