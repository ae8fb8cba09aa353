/*
 * Turns raw guard values into typed ones. Strings are first resolved against the given variables
 * through ParameterResolver, and other values pass through unchanged. The boolean and long helpers
 * return null when the resolved value cannot be read as that type.
 */
package soltenix.core.guard;

import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.util.ParameterResolver;

import java.util.Map;

final class GuardValueResolver {

    Object resolveValue(Object rawValue, Map<String, Object> variables) {
        if (rawValue == null) {
            return null;
        }
        if (rawValue instanceof String) {
            return ParameterResolver.resolveParameterValue(ParameterValue.fixed(rawValue), variables);
        }
        return rawValue;
    }

    /**
     * Unlike resolveValue, the resolved value is always converted to a String unless it is null.
     */
    String resolveString(String rawValue, Map<String, Object> variables) {
        if (rawValue == null) {
            return null;
        }
        Object resolved = ParameterResolver.resolveParameterValue(ParameterValue.fixed(rawValue), variables);
        return resolved != null ? String.valueOf(resolved) : null;
    }

    /**
     * Accepts Boolean values and the strings "true" and "false" in any case and with surrounding
     * spaces. Numbers and any other text give null.
     */
    Boolean resolveBoolean(Object rawValue, Map<String, Object> variables) {
        Object resolved = resolveScalar(rawValue, variables);
        if (resolved instanceof Boolean) {
            return (Boolean) resolved;
        }
        if (resolved instanceof String) {
            String normalized = ((String) resolved).trim();
            if ("true".equalsIgnoreCase(normalized)) {
                return true;
            }
            if ("false".equalsIgnoreCase(normalized)) {
                return false;
            }
        }
        return null;
    }

    /**
     * Numbers are truncated by longValue, so 3.9 becomes 3. Strings are trimmed and parsed, so
     * "12" gives 12 while "1.5" gives null.
     */
    Long resolveLong(Object rawValue, Map<String, Object> variables) {
        Object resolved = resolveScalar(rawValue, variables);
        if (resolved instanceof Number) {
            return ((Number) resolved).longValue();
        }
        if (resolved instanceof String) {
            try {
                return Long.parseLong(((String) resolved).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private Object resolveScalar(Object rawValue, Map<String, Object> variables) {
        if (rawValue == null) {
            return null;
        }
        return rawValue instanceof String
                ? ParameterResolver.resolveParameterValue(ParameterValue.fixed(rawValue), variables)
                : rawValue;
    }
}
