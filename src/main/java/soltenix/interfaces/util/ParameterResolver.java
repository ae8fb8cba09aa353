/*
 * Resolves an operation parameter binding against the variables. A variable reference yields the
 * variable's value. A string that is exactly one ${...} yields the typed value of that expression,
 * so "${count + 1}" gives a number; a string with placeholders inside other text is interpolated
 * into a string; any other value, including lists and maps of nested operations, is returned as
 * written.
 */
package soltenix.interfaces.util;

import soltenix.interfaces.model.ParameterValue;

import java.util.Map;

/**
 * Parameter binding resolution.
 */
public final class ParameterResolver {

    private ParameterResolver() {
    }

    /**
     * Resolves a parameter binding.
     *
     * @param parameterValue binding, may be null
     * @param variables current variables
     * @return the resolved value, or {@code null} for a null binding
     * @throws ExpressionException when a ${...} expression cannot be evaluated
     */
    public static Object resolveParameterValue(ParameterValue parameterValue, Map<String, Object> variables) {
        if (parameterValue == null) {
            return null;
        }
        if (parameterValue.isVariableReference()) {
            return variables != null ? variables.get(parameterValue.getVariableName()) : null;
        }
        Object value = parameterValue.getValue();
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        // A whole-string ${...} with no other placeholder inside.
        var whole = ExpressionEvaluator.PLACEHOLDER.matcher(text.trim());
        if (whole.matches()) {
            return ExpressionEvaluator.evaluateExpression(whole.group(1), variables);
        }
        return ExpressionEvaluator.resolveExpressions(text, variables);
    }
}
