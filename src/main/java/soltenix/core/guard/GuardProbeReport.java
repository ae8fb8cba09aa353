/*
 * Collects one guard condition's diagnostic fields in insertion order. Snapshots give copies so
 * that later writes to a report do not change lists already handed out.
 */
package soltenix.core.guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuardProbeReport {
    private final Map<String, Object> values = new LinkedHashMap<>();

    void put(String key, Object value) {
        values.put(key, value);
    }

    Object get(String key) {
        return values.get(key);
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }

    /**
     * Makes one copy per report, keeping list order, which is the order the conditions were
     * probed.
     */
    static List<Map<String, Object>> snapshots(List<GuardProbeReport> reports) {
        List<Map<String, Object>> snapshots = new ArrayList<>();
        for (GuardProbeReport report : reports) {
            snapshots.add(report.toMap());
        }
        return snapshots;
    }
}
