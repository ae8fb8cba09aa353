/*
 * One guard condition type: the comparator that judges the probe output, whether the condition
 * reads its exists and expected fields, extra sensitivity hints, and one probe per platform.
 */
package soltenix.interfaces.model.guard;

import java.util.List;
import java.util.Map;

public class GuardConditionSchema {

    private final String type;
    private final String comparator;
    private final boolean usesExists;
    private final boolean usesExpected;
    private final List<String> sensitiveHints;
    private final Map<String, GuardProbeSchema> probesByPlatform;

    public GuardConditionSchema(String type, String comparator, boolean usesExists, boolean usesExpected,
            List<String> sensitiveHints, Map<String, GuardProbeSchema> probesByPlatform) {
        this.type = type;
        this.comparator = comparator;
        this.usesExists = usesExists;
        this.usesExpected = usesExpected;
        this.sensitiveHints = sensitiveHints;
        this.probesByPlatform = probesByPlatform;
    }

    /** The probe of a platform, or null when the type has none for it. */
    public GuardProbeSchema getProbe(String platform) {
        return platform != null ? probesByPlatform.get(platform) : null;
    }

    public String getType() { return type; }
    public String getComparator() { return comparator; }
    public boolean usesExistsField() { return usesExists; }
    public boolean usesExpectedField() { return usesExpected; }
    public List<String> getSensitiveHints() { return sensitiveHints; }
    public Map<String, GuardProbeSchema> getProbesByPlatform() { return probesByPlatform; }
}
