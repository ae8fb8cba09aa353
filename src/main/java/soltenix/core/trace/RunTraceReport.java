/*
 * The report of one traced run: session, application, main template and trace policy, its status
 * and timing, the events kept and the artifacts recorded. toJson gives the report file's content.
 */
package soltenix.core.trace;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every method that touches mutable state is synchronized on the report, so events and artifacts
 * can be added from several threads while toJson reads a consistent snapshot.
 */
public final class RunTraceReport {

    private final String sessionId;
    private final String applicationId;
    private final String mainTemplateId;
    private final String policyId;
    private final List<ExecutionEvent> events = new ArrayList<>();
    private final List<JSONObject> artifacts = new ArrayList<>();
    /**
     * Both times stay 0 until set, so toJson writes 0 for a run that never started or never
     * finished.
     */
    private long startedAt;
    private long finishedAt;
    /**
     * Moves from pending to running on the first startIfNeeded, then to whatever value finish is
     * given.
     */
    private String status = "pending";

    public RunTraceReport(String sessionId, String applicationId, String mainTemplateId, String policyId) {
        this.sessionId = sessionId;
        this.applicationId = applicationId;
        this.mainTemplateId = mainTemplateId;
        this.policyId = policyId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Only the first call has an effect, because startedAt is non-zero afterwards. Later calls
     * leave the start time and status alone, even after finish.
     */
    public synchronized void startIfNeeded() {
        if (startedAt == 0) {
            startedAt = System.currentTimeMillis();
            status = "running";
        }
    }

    /**
     * The order is not checked. Called before startIfNeeded, this leaves startedAt at 0, and a
     * second call overwrites both the status and the finish time.
     */
    public synchronized void finish(String finalStatus) {
        status = finalStatus;
        finishedAt = System.currentTimeMillis();
    }

    public synchronized void addEvent(ExecutionEvent event) {
        events.add(event);
    }

    public synchronized void addArtifact(String kind, Map<String, Object> artifact) {
        // kind is added after the map is copied, so it replaces any kind entry the map already
        // has. Null values in the map are dropped by the JSONObject constructor.
        artifacts.add(new JSONObject(artifact).put("kind", kind));
    }

    public synchronized JSONObject toJson() {
        JSONArray eventArray = new JSONArray();
        events.forEach(event -> eventArray.put(event.toJson()));
        // Null ids are written as JSON null, so their keys stay present. policyId is put directly,
        // and a null there leaves tracePolicy out.
        return new JSONObject()
                .put("sessionId", sessionId)
                .put("applicationId", applicationId != null ? applicationId : JSONObject.NULL)
                .put("mainTemplateId", mainTemplateId != null ? mainTemplateId : JSONObject.NULL)
                .put("tracePolicy", policyId)
                .put("status", status)
                .put("startedAt", startedAt)
                .put("finishedAt", finishedAt)
                .put("events", eventArray)
                .put("artifacts", new JSONArray(artifacts));
    }
}
