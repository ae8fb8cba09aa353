/*
 * One step of a template as written: its operation type, parameter bindings, optional description,
 * guards and error handling. resolveParameters turns the bindings into values for the current
 * variables.
 */
package soltenix.interfaces.model;

import soltenix.interfaces.util.ParameterResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps its bindings in a LinkedHashMap, so getParameters, resolveParameters and
 * resolveParametersDeep all return them in the order they were added; only the operation type is
 * fixed once constructed.
 */
public class Operation {

    private final String operationType;
    private final Map<String, ParameterValue> parameters = new LinkedHashMap<>();
    private String description;
    private OperationGuards guards;
    private OperationErrorHandling errorHandling;

    public Operation(String operationType) {
        this.operationType = operationType;
    }

    /**
     * The caller's map is copied in, so later changes to it do not reach this operation; a null
     * map simply leaves the operation with no bindings.
     */
    public Operation(String operationType, Map<String, ParameterValue> parameters) {
        this(operationType);
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    public String getOperationType() { return operationType; }

    /** A copy that a caller may change without changing the operation. */
    public Map<String, ParameterValue> getParameters() { return new LinkedHashMap<>(parameters); }

    /**
     * Returns the live map, unlike getParameters; Step.getOperation passes it to the copying
     * constructor, so its overrides land on a new operation and never on this one.
     */
    public Map<String, ParameterValue> getParameterValues() { return parameters; }

    public ParameterValue getParameterValue(String name) { return parameters.get(name); }

    /**
     * Putting a name that is already bound replaces its binding but keeps its original position in
     * the order.
     */
    public void setParameterValue(String name, ParameterValue value) { parameters.put(name, value); }

    /** Each binding resolved once against the variables; nested values stay as written. */
    public Map<String, Object> resolveParameters(Map<String, Object> variables) {
        Map<String, Object> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterValue> entry : parameters.entrySet()) {
            // Each binding is resolved independently, e.g. bindings {url: fixed "${base}/x", n:
            // variable "count"} give two resolved entries in that same order.
            resolved.put(entry.getKey(), ParameterResolver.resolveParameterValue(entry.getValue(), variables));
        }
        return resolved;
    }

    /** Like resolveParameters, but also resolves the strings inside nested maps and lists. */
    public Map<String, Object> resolveParametersDeep(Map<String, Object> variables) {
        Map<String, Object> resolved = new LinkedHashMap<>();
        // Top-level bindings are resolved first, and only their results are walked for nested
        // strings.
        for (Map.Entry<String, Object> entry : resolveParameters(variables).entrySet()) {
            resolved.put(entry.getKey(), resolveDeep(entry.getValue(), variables));
        }
        return resolved;
    }

    /**
     * Builds new LinkedHashMap and ArrayList copies while walking, so the returned structure
     * shares no containers with the first-pass result; map keys are kept as they are and are never
     * resolved.
     */
    private static Object resolveDeep(Object value, Map<String, Object> variables) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), resolveDeep(entry.getValue(), variables));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(resolveDeep(item, variables));
            }
            return copy;
        }
        // A nested string is wrapped as a fixed binding so that ParameterResolver treats its
        // ${...} expressions exactly as it would a top-level fixed value; numbers, booleans and
        // other values pass through unchanged.
        return value instanceof String
                ? ParameterResolver.resolveParameterValue(ParameterValue.fixed(value), variables) : value;
    }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public OperationGuards getGuards() { return guards; }
    public void setGuards(OperationGuards guards) { this.guards = guards; }
    public OperationErrorHandling getErrorHandling() { return errorHandling; }
    public void setErrorHandling(OperationErrorHandling errorHandling) { this.errorHandling = errorHandling; }
}
