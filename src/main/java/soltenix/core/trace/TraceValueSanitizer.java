/*
 * Makes values safe for a trace: a value under a sensitive key is masked, text is redacted through
 * FailureDiagnostics and shortened, and maps and lists are sanitized entry by entry. presanitized
 * marks a value that is already safe, so ExecutionEvent stores it as it is.
 */
package soltenix.core.trace;

import soltenix.interfaces.util.FailureDiagnostics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TraceValueSanitizer {

    private static final int MAX_TEXT = 8192;

    /** A value that needs no further sanitizing. */
    static final class Presanitized {
        final Object value;

        private Presanitized(Object value) {
            this.value = value;
        }
    }

    private TraceValueSanitizer() {
    }

    public static Object presanitized(Object value) {
        return new Presanitized(value);
    }

    public static Map<String, Object> sanitizeMap(Map<String, Object> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (values != null) {
            values.forEach((key, value) -> result.put(key, sanitizeValue(key, value)));
        }
        return result;
    }

    public static Object sanitizeValue(String key, Object value) {
        if (value instanceof Presanitized) {
            return ((Presanitized) value).value;
        }
        if (value == null) {
            return null;
        }
        if (key != null && RunTraceRecorder.isSensitiveName(null, key)) {
            return FailureDiagnostics.MASK;
        }
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((name, item) -> result.put(String.valueOf(name), sanitizeValue(String.valueOf(name), item)));
            return result;
        }
        if (value instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                result.add(sanitizeValue(null, item));
            }
            return result;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        String text = FailureDiagnostics.redactFullText(String.valueOf(value), null);
        return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "..." : text;
    }
}
