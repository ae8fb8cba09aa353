/*
 * Evaluates an expression with the Aviator engine against a variable map, compiling it each time
 * (nothing is cached). org.json objects and arrays in the variables are handed to Aviator as maps
 * and lists, so "order.items[0].price" works on parsed JSON as well. Any engine failure is rethrown
 * as an ExpressionException naming the expression.
 */
package soltenix.interfaces.util;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import soltenix.core.loader.JsonTemplateLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Aviator-backed expression evaluation.
 */
public final class AviatorExpressionEvaluator {

    private static final AviatorEvaluatorInstance ENGINE = AviatorEvaluator.newInstance();

    private AviatorExpressionEvaluator() {
    }

    /**
     * Evaluates an expression.
     *
     * @param expression Aviator expression without the ${...} wrapper
     * @param variables variables visible to the expression, may be null
     * @return the expression result, or {@code null} for nil
     * @throws ExpressionException when the expression cannot be compiled or evaluated
     */
    public static Object evaluate(String expression, Map<String, Object> variables) {
        Map<String, Object> env = new HashMap<>();
        if (variables != null) {
            variables.forEach((name, value) -> env.put(name, JsonTemplateLoader.plain(value)));
        }
        try {
            return ENGINE.execute(expression, env, false);
        } catch (RuntimeException e) {
            throw new ExpressionException("Failed to evaluate expression '" + expression + "': "
                    + e.getMessage(), e);
        }
    }
}
