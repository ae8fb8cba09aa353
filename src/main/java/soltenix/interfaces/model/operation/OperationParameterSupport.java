/* Shared wording for operation parameter failures. */
package soltenix.interfaces.model.operation;

import java.util.Collection;

public final class OperationParameterSupport {

    private OperationParameterSupport() {
    }

    /** "Unsupported value for jump.targetLabel: x", with the allowed values when they are known. */
    public static String unsupportedValue(String operationType, String parameterName, Object value,
            Collection<?> allowedValues) {
        return "Unsupported value for " + operationType + "." + parameterName + ": " + value
                + (allowedValues != null && !allowedValues.isEmpty() ? " (allowed: " + allowedValues + ")" : "");
    }
}
