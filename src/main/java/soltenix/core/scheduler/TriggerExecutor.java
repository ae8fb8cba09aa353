/*
 * Contract for running a trigger's action; isReady requires a non-null, enabled and valid trigger.
 */
package soltenix.core.scheduler;

import soltenix.interfaces.model.Trigger;

import java.util.Map;

public interface TriggerExecutor {

    boolean execute(Trigger trigger, Map<String, Object> triggerSource);

    default boolean isReady(Trigger trigger) {
        return trigger != null && trigger.isEnabled() && trigger.isValid();
    }
}
