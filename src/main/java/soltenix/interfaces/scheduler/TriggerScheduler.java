/*
 * Contract of a trigger scheduler: a lifecycle (initialize, start, pause, resume, stop) reported
 * through SchedulerStatus, a registry of triggers keyed by id that can be enabled or disabled, a
 * manual triggerNow and a printable statistics summary.
 */
package soltenix.interfaces.scheduler;

import soltenix.interfaces.model.Trigger;

import java.util.List;
import java.util.Map;

public interface TriggerScheduler {

    /** Prepares the scheduler's resources; the scheduler stays STOPPED until start. */
    void initialize();

    /** Schedules every enabled trigger and moves to RUNNING. */
    void start();

    /** Cancels scheduled runs but keeps the triggers, moving to PAUSED. */
    void pause();

    /** Schedules the enabled triggers again after a pause. */
    void resume();

    /** Cancels scheduled runs, releases resources and moves to STOPPED. */
    void stop();

    SchedulerStatus getStatus();

    /** Registers a valid trigger under a new id; returns false if rejected. */
    boolean registerTrigger(Trigger trigger);

    /** Removes a trigger and cancels its schedule; returns whether it was registered. */
    boolean unregisterTrigger(String triggerId);

    List<Trigger> getRegisteredTriggers();

    /** The trigger registered under the id, or null. */
    Trigger getTrigger(String triggerId);

    boolean enableTrigger(String triggerId);

    boolean disableTrigger(String triggerId);

    /**
     * Runs a trigger once without waiting for its schedule.
     *
     * @param additionalParameters source data handed to the execution
     * @return whether the trigger was found and submitted
     */
    boolean triggerNow(String triggerId, Map<String, Object> additionalParameters);

    /** Multi-line summary of status, trigger counts and execution counters. */
    String getStatistics();
}
