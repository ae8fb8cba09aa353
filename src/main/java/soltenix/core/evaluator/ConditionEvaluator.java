/*
 * Turns a condition string into a boolean. The usual path strips the ${...} wrapper, inlines
 * string, number and boolean variables as literals, evaluates the result with
 * AviatorExpressionEvaluator and coerces it with convertToBoolean. Two negation forms, a leading !
 * and ${not ...}, look up or evaluate the inner text and invert it; a leading ! before more than a
 * name is evaluated whole. Any exception is logged and yields false, so a failed evaluation and a
 * false condition return the same value.
 * isValidCondition checks only the wrapper shape.
 */
package soltenix.core.evaluator;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.AviatorExpressionEvaluator;
import soltenix.interfaces.util.ExpressionException;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Condition Evaluator
 * 条件评估器
 *
 * Uses Aviator expression engine to evaluate conditions
 * 使用 Aviator 表达式引擎评估条件表达式
 */
public class ConditionEvaluator {

    /**
     * Evaluate condition expression
     * 评估条件表达式
     *
     * @param condition Condition expression in ${expr} format / ${expr} 格式的条件表达式
     * @param variables Variable map / 变量映射表
     * @return true if condition is true; false if it is false, empty or cannot be evaluated
     *         / 条件为真返回 true；条件为假、为空或无法求值时返回 false
     */
    public static boolean evaluateCondition(String condition, Map<String, Object> variables) {
        try {
            if (condition == null || condition.trim().isEmpty()) {
                return false;
            }

            String trimmed = condition.trim();

            // The text after ! is used without unwrapping: a bare identifier is read straight from
            // the map and inverted, anything else is evaluated whole with the ! by getVariableValue,
            // so the negation binds to the first operand only.
            if (trimmed.startsWith("!")) {
                String innerExpr = trimmed.substring(1).trim();
                if (!innerExpr.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
                    return convertToBoolean(getVariableValue(trimmed, variables));
                }
                return !convertToBoolean(getVariableValue(innerExpr, variables));
            }

            if (trimmed.startsWith("${not ")) {
                // The substring drops the leading ${ and the final character, taken to be the
                // closing brace. Example: ${not isLoggedIn} gives not isLoggedIn, then isLoggedIn
                // after the prefix is cut, and the result is the inverse of that variable.
                String innerExpr = trimmed.substring(2, trimmed.length() - 1).trim();
                if (innerExpr.startsWith("not ")) {
                    innerExpr = innerExpr.substring(4).trim();
                }
                return !convertToBoolean(getVariableValue(innerExpr, variables));
            }

            if (!trimmed.startsWith("${") || !trimmed.endsWith("}")) {
                // This exception is caught below, so a malformed condition logs an error and
                // evaluates to false.
                throw new IllegalArgumentException(
                    "Condition expression must use ${expr} format, current value: " + condition);
            }

            String expression = trimmed.substring(2, trimmed.length() - 1).trim();

            // 将变量名替换为变量值
            String resolvedExpr = resolveConditionVariables(expression, variables);

            // The variables map is passed as well, so names left unreplaced, such as complex
            // objects, can still be resolved by Aviator.
            Object result = AviatorExpressionEvaluator.evaluate(resolvedExpr, variables);
            return convertToBoolean(result, variables);

        } catch (ExpressionException e) {
            Log.error("ConditionEvaluator", "Condition evaluation failed: " + condition + ", error: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.error("ConditionEvaluator", "Condition evaluation error: " + condition + ", error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Replace variable names in expression with literal values of strings, numbers and booleans
     * 将表达式中的变量名替换为字符串、数字和布尔值的字面量
     */
    private static String resolveConditionVariables(String expression, Map<String, Object> variables) {
        // Quoted literals and names after a dot are matched too, so they are kept as written.
        Pattern varPattern = Pattern.compile("(?<![.\\w])([a-zA-Z_][a-zA-Z0-9_]*)|'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"");
        Matcher matcher = varPattern.matcher(expression);
        StringBuffer sb = new StringBuffer();

        // Example: with count = "5", ok = "TRUE" and name = "O'Brien", the expression count > 3 &&
        // ok && name == 'x' becomes 5 > 3 && true && 'O\'Brien' == 'x'.
        while (matcher.find()) {
            String varName = matcher.group(1);

            // 忽略 Aviator 内置关键字、字符串字面量和成员名
            if (varName == null || isAviatorKeyword(varName)) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(0)));
                continue;
            }

            Object value = variables.get(varName);
            if (value != null) {
                if (value instanceof String) {
                    String strVal = (String) value;
                    if ("true".equalsIgnoreCase(strVal)) {
                        matcher.appendReplacement(sb, "true");
                    } else if ("false".equalsIgnoreCase(strVal)) {
                        matcher.appendReplacement(sb, "false");
                    } else {
                        try {
                            Double.parseDouble(strVal);
                            matcher.appendReplacement(sb, strVal);
                        } catch (NumberFormatException e) {
                            // Backslashes and single quotes are escaped to form a single-quoted
                            // string literal, and quoteReplacement stops appendReplacement from
                            // treating a backslash or $ in the value as special.
                            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                                "'" + strVal.replace("\\", "\\\\").replace("'", "\\'") + "'"));
                        }
                    }
                } else if (value instanceof Number || value instanceof Boolean) {
                    // 直接使用原生数字和布尔值
                    matcher.appendReplacement(sb, String.valueOf(value));
                } else {
                    // 复杂对象，保持原样，交给 Aviator 处理
                    matcher.appendReplacement(sb, matcher.group(0));
                }
            } else {
                // 变量未定义，保持原样
                matcher.appendReplacement(sb, matcher.group(0));
            }
        }
        // appendTail copies the text after the last identifier, such as a closing operator or
        // literal.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Get variable value (support expression format)
     * 获取变量值（支持表达式格式）
     */
    private static Object getVariableValue(String expr, Map<String, Object> variables) {
        // A bare identifier is read directly, so an undefined name gives null, which converts to
        // false.
        if (expr.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
            return variables.get(expr);
        }
        try {
            String resolvedExpr = resolveConditionVariables(expr, variables);
            return AviatorExpressionEvaluator.evaluate(resolvedExpr, variables);
        } catch (RuntimeException e) {
            Log.warn("ConditionEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
            // Rethrown, so a failed inner expression makes the whole condition false instead of
            // being inverted.
            throw e;
        }
    }

    /**
     * Check if word is Aviator keyword that should not be replaced
     */
    private static boolean isAviatorKeyword(String word) {
        // These words are kept verbatim so they remain operators or literals; the comparison is
        // case-sensitive, so True is treated as a variable name.
        return word.equals("true") || word.equals("false") || word.equals("nil")
            || word.equals("and") || word.equals("or") || word.equals("not")
            || word.equals("if") || word.equals("then") || word.equals("else")
            || word.equals("case") || word.equals("when") || word.equals("end")
            || word.equals("for") || word.equals("while") || word.equals("let");
    }

    /**
     * Convert value to boolean
     * 将值转换为布尔值
     */
    public static boolean convertToBoolean(Object value) {
    	return convertToBoolean(value, null);
    }

    /**
     * Coercion rules: null is false, a number is false only when zero, a collection or map is
     * false when empty, and any other object is true. Strings are trimmed first; true and false
     * are read case-insensitively, and empty, null and nil are false. Example: the number 0 gives
     * false but the string "0" gives true.
     */
    public static boolean convertToBoolean(Object value, Map<String, Object> variables) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0.0;
        }
        if (value instanceof String) {
            String str = ((String) value).trim();
            if ("true".equalsIgnoreCase(str)) {
                return true;
            }
            if ("false".equalsIgnoreCase(str)) {
                return false;
            }
            return !str.isEmpty() && !"null".equalsIgnoreCase(str) && !"nil".equalsIgnoreCase(str);
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return true;
    }

    /**
     * Validate if condition format is valid
     * 验证条件表达式格式是否有效
     *
     * @param condition Condition expression / 条件表达式
     * @return true if format is valid / 格式有效返回 true
     */
    public static boolean isValidCondition(String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return false;
        }
        String trimmed = condition.trim();
        // Only the wrapper is checked, so ${} counts as valid here even though it contains no
        // expression.
        return trimmed.startsWith("${") && trimmed.endsWith("}");
    }
}
