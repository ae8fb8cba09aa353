/*
 * Builds readable text for operations. The label is the operation's own description, or failing
 * that the display name from OperationTypeRegistry, and getStepSummary adds a bracketed summary of
 * at most three parameters. Parameters are picked from a fixed preference list first and then from
 * the map's other entries. Each value is formatted by its kind, keys that look secret are masked
 * and long strings are shortened. The class keeps only constant lookup tables, so no setup is
 * needed.
 */
package soltenix.core.util;

import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Formatting helpers for operation menus and node list labels.
 */
public final class OperationDisplaySupport {

    /**
     * Caps the bracketed summary at three key=value parts; any further parameters are dropped
     * without notice.
     */
    private static final int MAX_PARAM_COUNT = 3;

    /**
     * Quoted strings are cut to this many characters, counting the "..." suffix.
     */
    private static final int MAX_STRING_LENGTH = 40;

    /**
     * Matched as case-insensitive substrings, so keys like "accessToken" or "dbPassword" are
     * masked too; "apikey" and "apiKey" become the same entry after lowercasing.
     */
    private static final Set<String> SENSITIVE_KEYS = new LinkedHashSet<>(Arrays.asList(
            "token",
            "password",
            "authorization",
            "cookie",
            "secret",
            "apikey",
            "apiKey"
    ));

    /**
     * The order here decides which parameters take the three slots, ahead of the map's own order.
     */
    private static final List<String> PREFERRED_KEYS = Arrays.asList(
            "elementName", "text", "value", "direction",
            "x", "y", "startX", "startY", "endX", "endY",
            "duration", "distance", "waitFor", "timeout",
            "id", "contentDescription", "className", "templateId",
            "packageName", "appPackage", "url", "filePath"
    );

    private OperationDisplaySupport() {
    }

    /**
     * Get the display name for the operation type.
     *
     * @param operationType operation type key
     * @return readable name
     */
    public static String getDisplayName(String operationType) {
        if (operationType == null || operationType.trim().isEmpty()) {
            return "Unknown Operation";
        }
        return OperationTypeRegistry.getInstance().getDisplayName(operationType);
    }

    /**
     * Get the operation type description.
     *
     * @param operationType operation type key
     * @return readable description
     */
    public static String getDisplayDescription(String operationType) {
        if (operationType == null || operationType.trim().isEmpty()) {
            return "Operation type: unknown";
        }
        return OperationTypeRegistry.getInstance().getDescription(operationType);
    }

    /**
     * Get an operation display label.
     *
     * @param operation operation instance
     * @return readable label
     */
    public static String getDisplayLabel(Operation operation) {
        if (operation == null) {
            return "Unknown Operation";
        }

        String customDescription = operation.getDescription();
        // A non-blank custom description is returned as stored, untrimmed, and replaces the
        // registry name entirely.
        if (customDescription != null && !customDescription.trim().isEmpty()) {
            return customDescription;
        }
        return getDisplayName(operation.getOperationType());
    }

    /**
     * Get the node step summary.
     *
     * @param operation operation instance
     * @return readable summary including key parameters
     */
    public static String getStepSummary(Operation operation) {
        if (operation == null) {
            return "Unknown Operation";
        }

        String baseLabel = getDisplayLabel(operation);
        String parameterSummary = summarizeParameters(operation);
        if (parameterSummary.isEmpty()) {
            return baseLabel;
        }
        // Example: parameters text "OK", x 100, y 200 and password "p" give "Label [text='OK',
        // x=100, y=200]", because text, x and y fill all three slots before password is reached.
        return baseLabel + " [" + parameterSummary + "]";
    }

    private static String summarizeParameters(Operation operation) {
        Map<String, ParameterValue> parameterValues = operation.getParameterValues();
        if (parameterValues.isEmpty()) {
            return "";
        }

        List<String> parts = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();

        // The first pass walks PREFERRED_KEYS in list order; visited keeps the second pass from
        // formatting the same key twice.
        for (String key : PREFERRED_KEYS) {
            if (parts.size() >= MAX_PARAM_COUNT) {
                break;
            }
            String formatted = formatParameter(key, parameterValues.get(key));
            if (formatted != null) {
                parts.add(formatted);
                visited.add(key);
            }
        }

        // The second pass fills any slots that are left in the map's own iteration order.
        for (Map.Entry<String, ParameterValue> entry : parameterValues.entrySet()) {
            if (parts.size() >= MAX_PARAM_COUNT) {
                break;
            }
            if (visited.contains(entry.getKey())) {
                continue;
            }
            String formatted = formatParameter(entry.getKey(), entry.getValue());
            if (formatted != null) {
                parts.add(formatted);
            }
        }

        return String.join(", ", parts);
    }

    private static String formatParameter(String key, ParameterValue parameterValue) {
        if (key == null || key.trim().isEmpty() || parameterValue == null) {
            return null;
        }

        String normalizedKey = key.trim();
        String displayValue = formatParameterValue(normalizedKey, parameterValue);
        if (displayValue == null || displayValue.isEmpty()) {
            return null;
        }
        return normalizedKey + "=" + displayValue;
    }

    private static String formatParameterValue(String key, ParameterValue parameterValue) {
        // Masking runs before the variable-reference branch, so a secret key shows "***" even when
        // its value only names a variable.
        if (isSensitiveKey(key)) {
            return "***";
        }

        if (parameterValue.isVariableReference()) {
            return "${" + parameterValue.getVariableName() + "}";
        }

        Object value = parameterValue.getValue();
        if (value == null) {
            // The text "null" keeps a parameter that is present but null in the summary instead of
            // dropping it.
            return "null";
        }

        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }

        if (value instanceof CharSequence) {
            return "'" + truncate(value.toString()) + "'";
        }

        if (value instanceof Map) {
            return "{...}";
        }

        if (value instanceof List) {
            return "[...]";
        }

        return "<object>";
    }

    private static boolean isSensitiveKey(String key) {
        String lowerKey = key.toLowerCase();
        for (String sensitiveKey : SENSITIVE_KEYS) {
            if (lowerKey.contains(sensitiveKey.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static String truncate(String value) {
        // Newlines become spaces before the length is measured; a longer result keeps 37
        // characters plus "...", so a 50-character string comes out exactly 40 long.
        String normalized = value.replace('\n', ' ').trim();
        if (normalized.length() <= MAX_STRING_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_STRING_LENGTH - 3) + "...";
    }
}
