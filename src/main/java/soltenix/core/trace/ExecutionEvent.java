/*
 * One trace event: session, event id, sequence number, channel and type, plus named fields and a
 * payload. Every value passes through TraceValueSanitizer on the way in.
 */
package soltenix.core.trace;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ExecutionEvent {

    private final String eventId;
    private final String type;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    /**
     * The header fields are stored without sanitizing. The timestamp is taken when the event is
     * constructed, in milliseconds since the epoch.
     */
    public ExecutionEvent(String sessionId, String eventId, int sequence, String channel, String type) {
        this.eventId = eventId;
        this.type = type;
        fields.put("sessionId", sessionId);
        fields.put("eventId", eventId);
        fields.put("sequence", sequence);
        fields.put("timestamp", System.currentTimeMillis());
        fields.put("channel", channel);
        fields.put("type", type);
    }

    /**
     * A later put with a header key such as type overwrites it in fields, while getType still
     * returns the constructor value.
     */
    public ExecutionEvent put(String key, Object value) {
        fields.put(key, TraceValueSanitizer.sanitizeValue(key, value));
        return this;
    }

    public ExecutionEvent putMap(String key, Map<String, Object> value) {
        // A null map is stored as null. putPayload differs, storing an empty map for null because
        // sanitizeMap returns an empty map then.
        fields.put(key, value != null ? TraceValueSanitizer.sanitizeMap(value) : null);
        return this;
    }

    public ExecutionEvent putPayload(Map<String, Object> payload) {
        fields.put("payload", TraceValueSanitizer.sanitizeMap(payload));
        return this;
    }

    public String getEventId() { return eventId; }
    public String getType() { return type; }

    /**
     * Returns the live map, so changes made by the caller go into the event and its JSON without
     * sanitizing.
     */
    public Map<String, Object> fields() {
        return fields;
    }

    /**
     * Builds a new JSONObject on each call. Nested maps and lists become JSON objects and arrays,
     * and entries with a null value are left out.
     */
    public JSONObject toJson() {
        return new JSONObject(fields);
    }
}
