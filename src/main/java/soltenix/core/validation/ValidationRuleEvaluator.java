/*
 * Evaluates small text rules against one value and turns the outcome into a ValidationResult.
 * evaluate trims the rule and dispatches on substrings in a fixed order: range, regex, length,
 * then comparison, with "value " prepended to bare comparisons. The range and comparison paths
 * type their literals with parseValue, and the length path reuses the comparison path on the
 * computed count. Every ordered check ends in checkComparison. Any exception that escapes a path
 * is logged and returned as a failure instead of being thrown, and since the class holds no state,
 * one instance can serve many rules.
 */
package soltenix.core.validation;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.interfaces.validation.ValidationResult;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Validation rule evaluator.
 * <p>
 * Responsibilities:
 *   - Parse and evaluate custom validation rule expressions
 *   - Support comparison, range, regex, and length checks
 *   - Return structured validation results
 * 
 * <p>Evaluates custom validation rules for parameters.
 * Supports various comparison operators and validation patterns.
 */
public class ValidationRuleEvaluator {

    /**
     * Evaluates a validation rule against a value.
     * 
     * <p>Supported rules:
     * <ul>
     *   <li>Numeric comparisons: ">", "<", ">=", "<=", "==", "!="</li>
     *   <li>Range checks: "value between min and max"</li>
     *   <li>Pattern matching: "value matches pattern" (regex)</li>
     *   <li>Length checks: "value.length >= min"</li>
     * </ul>
     * 
     * @param rule The validation rule expression
     * @param value The value to validate
     * @param context Additional context (e.g., variable values)
     * @return Validation result
     */
    public ValidationResult evaluate(String rule, Object value, Map<String, Object> context) {
        if (rule == null || rule.trim().isEmpty()) {
            // No rule means validation passes
            return ValidationResult.success();
        }

        rule = rule.trim();

        try {
            // Parse different rule patterns
            if (rule.contains(" between ")) {
                // Order matters: a rule holding both " between " and " matches " is treated as a
                // range, and ".length" is only looked for after those two.
                return evaluateRangeRule(rule, value);
            } else if (rule.contains(" matches ")) {
                return evaluatePatternRule(rule, value);
            } else if (rule.contains(".length")) {
                return evaluateLengthRule(rule, value);
            } else if (rule.startsWith("value ")) {
                // Rules starting with "value " are passed through; bare ones such as "> 0" become
                // "value > 0", while "size > 0" becomes "value size > 0" and fails the left-side
                // check.
                return evaluateComparisonRule(rule, value);
            } else {
                // Try as a simple comparison
                return evaluateComparisonRule("value " + rule, value);
            }
        } catch (Exception e) {
            Log.warn("ValidationRuleEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
            // Exceptions not handled inside a path, such as one thrown during a comparison, end up
            // here as a single failure message.
            return ValidationResult.failure("Rule evaluation failed: " + e.getMessage());
        }
    }

    /**
     * Evaluates a comparison rule (value > 0, value == test, etc.).
     */
    private ValidationResult evaluateComparisonRule(String rule, Object value) {
        // Match pattern: value <operator> <argument>
        String[] operatorPatterns = {">=", "<=", ">", "<", "==", "!="};
        
        // Two-character operators come before ">" and "<", so "value >= 3" is split on ">=" rather
        // than on ">", which would leave "= 3" as the argument.
        for (String op : operatorPatterns) {
            if (rule.contains(op)) {
                // The escapes are harmless in a regex and keep the split literal. "value >= 3"
                // splits into "value " and " 3", while "value > 1 > 2" gives three parts and
                // "value >" gives one, because split drops trailing empty strings; both of those
                // fall through to the failure below.
                String[] parts = rule.split(op.replace("<", "\\<").replace(">", "\\>").replace("=", "\\="));
                if (parts.length == 2) {
                    String left = parts[0].trim();
                    String right = parts[1].trim();

                    if (!left.equals("value")) {
                        return ValidationResult.failure(
                            "Invalid rule format, left side must be 'value'"
                        );
                    }

                    Object compareValue = parseValue(right);
                    return compare(value, op, compareValue);
                }
                // The first operator found decides; a malformed split is not retried
                break;
            }
        }

        return ValidationResult.failure("Unable to parse comparison rule: " + rule);
    }

    /**
     * Evaluates a range rule (value between min and max).
     */
    private ValidationResult evaluateRangeRule(String rule, Object value) {
        // Match pattern: value between <min> and <max>
        try {
            String[] parts = rule.split(" between ");
            // The split gives exactly two parts only when " between " occurs once, and the left
            // side must be exactly "value" after trimming.
            if (parts.length != 2 || !parts[0].trim().equals("value")) {
                return ValidationResult.failure(
                    "Invalid range rule format, expected: value between min and max"
                );
            }

            // Example: "value between 1 and 10" gives min "1" and max "10".
            String[] rangeParts = parts[1].split(" and ");
            if (rangeParts.length != 2) {
                return ValidationResult.failure(
                    "Invalid range rule format, missing 'and'"
                );
            }

            Object min = parseValue(rangeParts[0].trim());
            Object max = parseValue(rangeParts[1].trim());

            // Bounds are inclusive and compared as doubles: 10 passes "between 1 and 10" and 10.5
            // fails; a string value, or a bound that parseValue keeps as text, always fails.
            if (value instanceof Number && min instanceof Number && max instanceof Number) {
                double numValue = ((Number) value).doubleValue();
                double numMin = ((Number) min).doubleValue();
                double numMax = ((Number) max).doubleValue();

                if (numValue >= numMin && numValue <= numMax) {
                    return ValidationResult.success();
                } else {
                    // The message rounds to two decimals, so 10.004 outside [0, 10] is shown as
                    // "10.00" even though it failed.
                    return ValidationResult.failure(
                        String.format("Value %.2f is not within range [%.2f, %.2f]", 
                            numValue, numMin, numMax)
                    );
                }
            } else {
                return ValidationResult.failure(
                    "Range rules only support numeric values"
                );
            }
        } catch (Exception e) {
            Log.warn("ValidationRuleEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
            return ValidationResult.failure("Failed to parse range rule: " + e.getMessage());
        }
    }

    /**
     * Evaluates a pattern matching rule (value matches pattern).
     */
    private ValidationResult evaluatePatternRule(String rule, Object value) {
        // Match pattern: value matches <regex>
        try {
            // A regex that itself contains " matches " splits into more than two parts and is
            // rejected as malformed.
            String[] parts = rule.split(" matches ");
            if (parts.length != 2 || !parts[0].trim().equals("value")) {
                return ValidationResult.failure(
                    "Invalid pattern rule format, expected: value matches pattern"
                );
            }

            String pattern = parts[1].trim();
            // null is checked as the empty string and other values through toString, so numbers
            // can be matched too: 42 passes "value matches \d+".
            String strValue = value != null ? value.toString() : "";

            try {
                // The regex is compiled on every call; matches() requires the whole string to
                // match, so "value matches abc" rejects "xabc".
                Pattern regex = Pattern.compile(pattern);
                if (regex.matcher(strValue).matches()) {
                    return ValidationResult.success();
                } else {
                    return ValidationResult.failure(
                        String.format("Value '%s' does not match pattern '%s'", strValue, pattern)
                    );
                }
            } catch (Exception e) {
                Log.warn("ValidationRuleEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
                // PatternSyntaxException lands in this inner catch, so the message shows the
                // pattern text rather than the exception text.
                return ValidationResult.failure("Invalid regular expression: " + pattern);
            }
        } catch (Exception e) {
            Log.warn("ValidationRuleEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
            return ValidationResult.failure("Failed to parse pattern rule: " + e.getMessage());
        }
    }

    /**
     * Evaluates a length rule (value.length > 5).
     */
    private ValidationResult evaluateLengthRule(String rule, Object value) {
        try {
            int length;
            // Strings count chars, collections and maps count entries, and arrays use reflection
            // so primitive arrays work too; a null value reaches getClass, and the exception it
            // throws is turned into a failure by the catch below.
            if (value instanceof String) {
                length = ((String) value).length();
            } else if (value instanceof Collection) {
                length = ((Collection<?>) value).size();
            } else if (value.getClass().isArray()) {
                length = Array.getLength(value);
            } else if (value instanceof Map) {
                length = ((Map<?, ?>) value).size();
            } else {
                return ValidationResult.failure(
                    "Type does not support .length checks"
                );
            }

            // Parse comparison operator and value
            String remainingRule = rule.replaceFirst("value\\.length\\s*", "").trim();
            // Example: "value.length >= 3" loses its prefix, leaving ">= 3", and is rechecked as
            // "value >= 3" against the count, so "abcd" gives compare(4, ">=", 3), which passes.
            return evaluateComparisonRule("value " + remainingRule, length);
        } catch (Exception e) {
            Log.warn("ValidationRuleEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
            return ValidationResult.failure("Failed to parse length rule: " + e.getMessage());
        }
    }

    /**
     * Compares two values using the specified operator.
     */
    private ValidationResult compare(Object value1, String operator, Object value2) {
        // parseValue never returns null, so from the shown callers this branch is reached only for
        // a null value: result -1, so "<", "<=" and "!=" pass while ">", ">=" and "==" fail.
        if (value1 == null || value2 == null) {
            // Null handling
            int result = (value1 == null ? 0 : 1) - (value2 == null ? 0 : 1);
            return checkComparison(result, operator);
        }

        // Integer 5 and Double 5.0 compare equal here, since both become doubles.
        if (value1 instanceof Number && value2 instanceof Number) {
            // Numeric comparison
            double num1 = ((Number) value1).doubleValue();
            double num2 = ((Number) value2).doubleValue();
            int result = Double.compare(num1, num2);
            return checkComparison(result, operator);
        } else if (value1 instanceof String || value2 instanceof String) {
            // String comparison
            String str1 = value1.toString();
            String str2 = value2.toString();
            // If either side is a string, both are compared as text: the value "10" fails "value >
            // 9" because "1" sorts before "9".
            int result = str1.compareTo(str2);
            return checkComparison(result, operator);
        } else {
            // Comparable ordering, falling back to equality and hash code order
            try {
                if (value1 instanceof Comparable) {
                    @SuppressWarnings("unchecked")
                    Comparable<Object> comparable = (Comparable<Object>) value1;
                    // A Boolean value checked against a number throws ClassCastException here; it
                    // is logged, and the code falls through to the equality fallback below.
                    int result = comparable.compareTo(value2);
                    return checkComparison(result, operator);
                }
            } catch (Exception e) {
                Log.warn("ValidationRuleEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
            }
            
            // Unequal values are ordered by hash code, so for ordered operators the outcome
            // depends on hash codes: true against 1 gives 1, since 1231 > 1.
            int result = value1.equals(value2) ? 0 : (value1.hashCode() > value2.hashCode() ? 1 : -1);
            return checkComparison(result, operator);
        }
    }

    /**
     * Checks a comparison result against an operator.
     */
    private ValidationResult checkComparison(int result, String operator) {
        boolean valid;
        switch (operator) {
            case ">":
                valid = result > 0;
                break;
            case ">=":
                valid = result >= 0;
                break;
            case "<":
                valid = result < 0;
                break;
            case "<=":
                valid = result <= 0;
                break;
            case "==":
                valid = result == 0;
                break;
            case "!=":
                valid = result != 0;
                break;
            default:
                return ValidationResult.failure(
                    "Unknown comparison operator: " + operator
                );
        }

        // The failure text names neither the operator nor the operands.
        return valid ? ValidationResult.success() : ValidationResult.failure(
            "Comparison validation failed"
        );
    }

    /**
     * Parses a string value into an appropriate type.
     */
    private Object parseValue(String valueStr) {
        if (valueStr == null || valueStr.trim().isEmpty()) {
            // Blank input becomes the empty string, never null, which the null branch in compare
            // relies on.
            return "";
        }

        valueStr = valueStr.trim();

        // Boolean
        if (valueStr.equalsIgnoreCase("true")) {
            // Case is ignored, so "TRUE" and "False" become Booleans.
            return true;
        }
        if (valueStr.equalsIgnoreCase("false")) {
            return false;
        }

        // Integer
        try {
            // Integers are tried before doubles, so "3" becomes Integer 3 and "3.5" becomes Double
            // 3.5, while "3000000000" overflows int and becomes a Double.
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException ignored) {
        }

        // Double
        try {
            // Double.parseDouble also accepts forms such as "NaN", "1e3" and "10d", which become
            // numbers rather than strings.
            return Double.parseDouble(valueStr);
        } catch (NumberFormatException ignored) {
        }

        // String
        return valueStr;
    }
}
