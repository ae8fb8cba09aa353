/*
 * Evaluates the text inside ${...}. A bare variable name is read straight from the variables, so
 * an undefined name gives null; anything else goes to AviatorExpressionEvaluator. resolveExpressions
 * replaces every ${...} in a text with the string form of its value (null becomes the empty
 * string). A placeholder whose evaluation fails is logged and left in the text as written.
 */
package soltenix.interfaces.util;

import soltenix.core.logging.Log;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ${...} expression evaluation and text interpolation.
 */
public final class ExpressionEvaluator {

    /** One ${...} placeholder; group 1 is the expression. */
    static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Pattern VARIABLE_NAME = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*");

    private ExpressionEvaluator() {
    }

    /**
     * Evaluates one expression.
     *
     * @param expression expression without the ${...} wrapper
     * @param variables variables visible to the expression
     * @return the value
     * @throws ExpressionException when evaluation fails
     */
    public static Object evaluateExpression(String expression, Map<String, Object> variables) {
        String trimmed = expression.trim();
        if (VARIABLE_NAME.matcher(trimmed).matches()) {
            return variables != null ? variables.get(trimmed) : null;
        }
        return AviatorExpressionEvaluator.evaluate(trimmed, variables);
    }

    /**
     * Replaces every ${...} placeholder in a text with its evaluated value.
     *
     * @param text text with placeholders, may be null
     * @param variables variables visible to the expressions
     * @return the interpolated text, or {@code null} for null input
     */
    public static String resolveExpressions(String text, Map<String, Object> variables) {
        if (text == null || !text.contains("${")) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement;
            try {
                Object value = evaluateExpression(matcher.group(1), variables);
                replacement = value == null ? "" : String.valueOf(value);
            } catch (ExpressionException e) {
                Log.warn("ExpressionEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
                replacement = matcher.group();
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
