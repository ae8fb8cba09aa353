/*
 * Converts a raw value to the parameter's declared type, then checks the converted value against
 * that type and throws IllegalArgumentException on a mismatch. The input and output methods differ
 * only in the message wording, so callers pick one by direction. A null parameter or a null value
 * passes through unchanged, skipping both conversion and validation.
 */
package soltenix.core.service;

import soltenix.interfaces.model.TemplateParameter;

/**
 * Normalizes template parameter values at service boundaries before they enter
 * or leave the core execution context.
 */
public final class TemplateParameterValueConverter {

    /**
     * Private constructor; the class offers only static methods.
     */
    private TemplateParameterValueConverter() {
    }

    public static Object normalizeInput(TemplateParameter parameter, Object value) {
        if (parameter == null || value == null) {
            return value;
        }

        // Validation runs on the converted result, not the raw value, so anything the type can
        // coerce passes; if convertValue returns null, the message reports "null".
        Object converted = parameter.getType().convertValue(value);
        if (!parameter.getType().isValidValue(converted)) {
            String actualType = converted == null ? "null" : converted.getClass().getSimpleName();
            throw new IllegalArgumentException("Input parameter '" + parameter.getName()
                + "' has an invalid type. Expected "
                + parameter.getType().getTypeName()
                + ", actual " + actualType + " (" + converted + ")");
        }
        return converted;
    }

    public static Object normalizeOutput(TemplateParameter parameter, Object value) {
        if (parameter == null || value == null) {
            return value;
        }

        // Same convert-then-validate sequence as normalizeInput; only the message says "Output".
        Object converted = parameter.getType().convertValue(value);
        if (!parameter.getType().isValidValue(converted)) {
            String actualType = converted == null ? "null" : converted.getClass().getSimpleName();
            throw new IllegalArgumentException("Output parameter '" + parameter.getName()
                + "' has an invalid type. Expected "
                + parameter.getType().getTypeName()
                + ", actual " + actualType + " (" + converted + ")");
        }
        return converted;
    }
}
