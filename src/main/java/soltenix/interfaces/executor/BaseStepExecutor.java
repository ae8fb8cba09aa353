/*
 * Base class of the core executors. Subclasses name their operation type and implement execute;
 * this class adds the parameter helpers they call on resolved parameter maps. Required helpers
 * throw IllegalArgumentException for a missing value, optional helpers fall back to the given
 * default for a missing (null) value, and the typed helpers convert strings such as "5" or "true"
 * and throw IllegalArgumentException for values they cannot convert. validationError and
 * missingParamError build failures tagged with the shared parameter error codes.
 */
package soltenix.interfaces.executor;

import soltenix.core.model.ErrorCode;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseStepExecutor implements StepExecutor {

    /** Operation type string this executor is registered under, for example "log.write". */
    protected abstract String getOperationTypeIdentifier();

    /** A step is valid for this executor when its operation has this executor's type. */
    @Override
    public boolean validate(Step step) {
        Operation operation = step != null ? step.getOperation() : null;
        return operation != null && getOperationTypeIdentifier().equals(operation.getOperationType());
    }

    protected Object getRequiredParam(Map<String, Object> params, String name) {
        Object value = params.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing required parameter: " + name);
        }
        return value;
    }

    /** Like getRequiredParam, and a value that is blank as text counts as missing too. */
    protected String getRequiredStringParam(Map<String, Object> params, String name) {
        String value = String.valueOf(getRequiredParam(params, name));
        if (value.trim().isEmpty()) {
            throw new IllegalArgumentException("Parameter must not be empty: " + name);
        }
        return value;
    }

    /**
     * Returns null for a missing value, the value itself when it has the requested type, and its
     * text when String is requested; any other value is rejected.
     */
    protected <T> T getParam(Map<String, Object> params, String name, Class<T> type) {
        Object value = params.get(name);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            return type.cast(String.valueOf(value));
        }
        throw new IllegalArgumentException("Parameter " + name + " must be of type "
                + type.getSimpleName() + ", got " + value.getClass().getSimpleName());
    }

    protected String getOptionalStringParam(Map<String, Object> params, String name, String defaultValue) {
        Object value = params.get(name);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    protected boolean getOptionalBooleanParam(Map<String, Object> params, String name, boolean defaultValue) {
        Object value = params.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        throw new IllegalArgumentException("Parameter " + name + " must be a boolean: " + value);
    }

    protected int getOptionalIntegerParam(Map<String, Object> params, String name, int defaultValue) {
        Object value = params.get(name);
        if (value == null) {
            return defaultValue;
        }
        long number = toLong(name, value);
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Parameter " + name + " is out of integer range: " + value);
        }
        return (int) number;
    }

    protected long getOptionalLongParam(Map<String, Object> params, String name, long defaultValue) {
        Object value = params.get(name);
        return value == null ? defaultValue : toLong(name, value);
    }

    /** Failure for a parameter value that was present but unusable. */
    protected StepResult validationError(String message) {
        return parameterFailure(ErrorCode.INVALID_PARAMETER, "Parameter validation failed: " + message);
    }

    /** Failure for a required parameter that was not supplied. */
    protected StepResult missingParamError(String name) {
        return parameterFailure(ErrorCode.MISSING_PARAMETER, "Missing required parameter: " + name);
    }

    private StepResult parameterFailure(ErrorCode code, String message) {
        Map<String, Object> data = new HashMap<>();
        data.put("__error_code", code.getCode());
        data.put("__error_operation_type", getOperationTypeIdentifier());
        return StepResult.failure(message, data);
    }

    /** Whole numbers only: 3 and "3" convert, while 2.5 and "abc" are rejected. */
    private static long toLong(String name, Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number)) {
                return ((Number) value).longValue();
            }
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parameter " + name + " must be a whole number: " + value);
        }
    }
}
