/*
 * Lifecycle states of a TriggerScheduler: the stable STOPPED, RUNNING and PAUSED states and the
 * transitional STARTING, PAUSING and STOPPING states held while a transition is in progress. Each
 * carries a display name for status reports.
 */
package soltenix.interfaces.scheduler;

public enum SchedulerStatus {
    STOPPED("Stopped"),
    STARTING("Starting"),
    RUNNING("Running"),
    PAUSING("Pausing"),
    PAUSED("Paused"),
    STOPPING("Stopping");

    private final String displayName;

    SchedulerStatus(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Human-readable name, e.g. "Running".
     */
    public String getDisplayName() {
        return displayName;
    }
}
