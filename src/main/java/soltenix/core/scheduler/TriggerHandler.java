/*
 * Strategy for one trigger type: schedule builds a task on the given executor that invokes the
 * callback, and isValidConfig checks the trigger's config beforehand.
 */
package soltenix.core.scheduler;

import soltenix.interfaces.model.Trigger;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;

public interface TriggerHandler {

    ScheduledFuture<?> schedule(
            Trigger trigger,
            BiConsumer<Trigger, Map<String, Object>> executionCallback,
            ScheduledExecutorService scheduler
    );

    boolean isValidConfig(Trigger trigger);

    default long getNextTriggerTime(Trigger trigger) {
        // -1 means no next time is known.
        return -1;
    }
}
