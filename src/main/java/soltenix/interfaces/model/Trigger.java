/*
 * A trigger declared by a template: its id, type (a scheduler handler name such as "schedule"),
 * handler configuration, whether it is enabled, and how often it fired and failed.
 */
package soltenix.interfaces.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Trigger {

    private final String triggerId;
    private final String type;
    private final Map<String, Object> config;
    private volatile boolean enabled;
    private final AtomicInteger triggerCount = new AtomicInteger();
    private final AtomicInteger errorCount = new AtomicInteger();

    public Trigger(String triggerId, String type, Map<String, Object> config, boolean enabled) {
        this.triggerId = triggerId;
        this.type = type;
        this.config = config != null ? config : new LinkedHashMap<>();
        this.enabled = enabled;
    }

    /** A trigger needs an id and a type. */
    public boolean isValid() {
        return triggerId != null && !triggerId.trim().isEmpty() && type != null && !type.trim().isEmpty();
    }

    public String getTriggerId() { return triggerId; }
    public String getType() { return type; }
    public Map<String, Object> getConfig() { return config; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getTriggerCount() { return triggerCount.get(); }
    public void incrementTriggerCount() { triggerCount.incrementAndGet(); }
    public int getErrorCount() { return errorCount.get(); }
    public void incrementErrorCount() { errorCount.incrementAndGet(); }
}
