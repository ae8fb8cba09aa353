/* A trace artifact written to disk: id, stored file name, root-relative and absolute paths, content type, size and SHA-256. */
package soltenix.core.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TraceStoredArtifact {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public TraceStoredArtifact(String artifactId, String fileName, String relativePath, String absolutePath,
            String contentType, long size, String sha256) {
        fields.put("artifactId", artifactId);
        fields.put("fileName", fileName);
        fields.put("relativePath", relativePath);
        fields.put("absolutePath", absolutePath);
        fields.put("contentType", contentType);
        fields.put("size", size);
        fields.put("sha256", sha256);
    }

    /** The fields as a map, as the trace report lists them. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(fields);
    }
}
