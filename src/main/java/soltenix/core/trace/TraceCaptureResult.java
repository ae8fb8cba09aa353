/* What an evidence adapter captured after a step: stored artifacts, warnings and metadata such as its capture status. */
package soltenix.core.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each add and put returns this, so a result can be built in one chained expression. The getters
 * return the live lists and map.
 */
public final class TraceCaptureResult {

    private final List<Map<String, Object>> artifacts = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    /**
     * Makes a new instance on each call, so adding to one empty result does not affect another.
     */
    public static TraceCaptureResult empty() {
        return new TraceCaptureResult();
    }

    public TraceCaptureResult addArtifact(TraceStoredArtifact artifact) {
        // Stores the new map that toMap returns, so later changes to that map do not reach this
        // result.
        artifacts.add(artifact.toMap());
        return this;
    }

    public TraceCaptureResult addWarning(String warning) {
        warnings.add(warning);
        return this;
    }

    public TraceCaptureResult putMetadata(String key, Object value) {
        // A repeated key replaces the earlier value.
        metadata.put(key, value);
        return this;
    }

    public List<Map<String, Object>> getArtifacts() { return artifacts; }
    public List<String> getWarnings() { return warnings; }
    public Map<String, Object> getMetadata() { return metadata; }
}
