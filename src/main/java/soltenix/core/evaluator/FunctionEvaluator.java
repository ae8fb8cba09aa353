/*
 * Evaluates XPath function calls by dispatching the lowercased function name to small
 * implementations that read the context node through NodeAdapter. Arguments arrive as already
 * evaluated objects; getStringValue turns each into a string, reading an attribute of the context
 * node when the argument is an XPathPredicate that names one. Unknown names throw
 * IllegalArgumentException. extractValue offers the same predicate-to-value rule to outside
 * callers.
 */
package soltenix.core.evaluator;

import soltenix.interfaces.xpath.XPathPredicate;

import java.util.List;

/**
 * XPath Function Evaluator
 * Supports common XPath functions: contains, starts-with, ends-with, text, normalize-space, etc.
 * XPath 函数评估器：支持常用 XPath 函数
 */
public class FunctionEvaluator {

    /**
     * Evaluate function call
     * 评估函数调用
     *
     * @param context  Current node context
     * @param functionName Function name to evaluate
     * @param args Function arguments
     * @return Evaluation result
     * @throws IllegalArgumentException if function is not supported
     */
    public Object evaluate(NodeAdapter<?> context, String functionName, Object[] args) {
        // Lowercasing makes dispatch case-insensitive, so Contains and contains both reach
        // evalContains; functionName must be non-null.
        switch (functionName.toLowerCase()) {
            case "contains":
                return evalContains(context, args);
            case "starts-with":
                return evalStartsWith(context, args);
            case "ends-with":
                return evalEndsWith(context, args);
            case "text":
                return evalText(context, args);
            case "normalize-space":
                return evalNormalizeSpace(context, args);
            case "string":
                return evalString(context, args);
            case "boolean":
                return evalBoolean(context, args);
            case "number":
                return evalNumber(context, args);
            case "not":
                return evalNot(context, args);
            case "true":
                return true;
            case "false":
                return false;
            case "last":
                return evalLast(context, args);
            case "position":
                return evalPosition(context, args);
            case "count":
                return evalCount(context, args);
            case "contains-any":
                return evalContainsAny(context, args);
            default:
                throw new IllegalArgumentException("Unknown function: " + functionName);
        }
    }

    // ========== String Functions ==========

    private boolean evalContains(NodeAdapter<?> context, Object[] args) {
        // Fewer than two arguments gives false rather than an error. A null haystack, such as an
        // attribute the node lacks, is also false. Example: contains(@text, 'Sign') on a node with
        // text Sign in gives true.
        if (args.length < 2) return false;
        String haystack = getStringValue(context, args[0]);
        String needle = getStringValue(context, args[1]);
        return haystack != null && needle != null && haystack.contains(needle);
    }

    private boolean evalStartsWith(NodeAdapter<?> context, Object[] args) {
        if (args.length < 2) return false;
        String text = getStringValue(context, args[0]);
        String prefix = getStringValue(context, args[1]);
        return text != null && prefix != null && text.startsWith(prefix);
    }

    private boolean evalEndsWith(NodeAdapter<?> context, Object[] args) {
        if (args.length < 2) return false;
        String text = getStringValue(context, args[0]);
        String suffix = getStringValue(context, args[1]);
        return text != null && suffix != null && text.endsWith(suffix);
    }

    /**
     * Arguments are ignored; the result is always the context node's text.
     */
    private String evalText(NodeAdapter<?> context, Object[] args) {
        return context.getText();
    }

    private String evalNormalizeSpace(NodeAdapter<?> context, Object[] args) {
        String str = args.length > 0 ? getStringValue(context, args[0]) : context.getText();
        if (str == null) return "";
        // Example: "  Sign \n in  " becomes "Sign in"; a null input gives an empty string.
        return str.trim().replaceAll("\\s+", " ");
    }

    private String evalString(NodeAdapter<?> context, Object[] args) {
        if (args.length == 0) return context.getText();
        return getStringValue(context, args[0]);
    }

    // ========== Type Conversion Functions ==========

    private boolean evalBoolean(NodeAdapter<?> context, Object[] args) {
        // Only the first argument is read. Any non-empty string is true, so boolean('false') gives
        // true, and objects other than strings, numbers and booleans are true.
        if (args.length == 0) return false;
        Object arg = args[0];
        if (arg == null) return false;
        if (arg instanceof Boolean) return (Boolean) arg;
        if (arg instanceof Number) return ((Number) arg).doubleValue() != 0;
        if (arg instanceof String) return !((String) arg).isEmpty();
        return true;
    }

    private double evalNumber(NodeAdapter<?> context, Object[] args) {
        // With no argument the node text is parsed, so a node with text 42 gives 42.0; missing or
        // non-numeric text gives NaN, as does an argument of an unhandled type.
        if (args.length == 0) {
            String text = context.getText();
            try {
                return text != null ? Double.parseDouble(text) : Double.NaN;
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        Object arg = args[0];
        if (arg instanceof Number) return ((Number) arg).doubleValue();
        if (arg instanceof Boolean) return ((Boolean) arg) ? 1.0 : 0.0;
        if (arg instanceof String) {
            try {
                return Double.parseDouble((String) arg);
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    // ========== Logic Functions ==========

    private boolean evalNot(NodeAdapter<?> context, Object[] args) {
        // not() with no argument gives true, since an empty argument list counts as false.
        if (args.length == 0) return true;
        return !evalBoolean(context, args);
    }

    // ========== Context Functions ==========

    private int evalLast(NodeAdapter<?> context, Object[] args) {
        // last() is the context node's sibling count and position() its index, which NodeAdapter
        // documents as 1-based, so the last child of three has position 3 and last 3.
        return context.getSiblingCount();
    }

    private int evalPosition(NodeAdapter<?> context, Object[] args) {
        return context.getIndex();
    }

    private int evalCount(NodeAdapter<?> context, Object[] args) {
        // Only a List or an array is counted; any other argument, or none, gives 0.
        if (args.length > 0) {
            if (args[0] instanceof List) {
                return ((List<?>) args[0]).size();
            }
            if (args[0] instanceof Object[]) {
                return ((Object[]) args[0]).length;
            }
        }
        return 0;
    }

    // ========== Multi-value Functions ==========

    /**
     * Check if the string contains any of the given needles
     * 检查字符串是否包含任意一个指定的子串
     */
    private boolean evalContainsAny(NodeAdapter<?> context, Object[] args) {
        // Returns true on the first needle found in the haystack. Example: contains-any(@text,
        // ['OK', 'Yes']) on text Yes please gives true.
        if (args.length < 2) return false;
        String haystack = getStringValue(context, args[0]);
        if (haystack == null) return false;

        Object needlesObj = args[1];
        // The needles must be a List or an array; a single string or any other type gives false.
        // Null needles are skipped.
        if (needlesObj instanceof List) {
            List<?> needles = (List<?>) needlesObj;
            for (Object needle : needles) {
                String needleStr = getStringValue(context, needle);
                if (needleStr != null && haystack.contains(needleStr)) {
                    return true;
                }
            }
        } else if (needlesObj instanceof Object[]) {
            Object[] needles = (Object[]) needlesObj;
            for (Object needle : needles) {
                String needleStr = getStringValue(context, needle);
                if (needleStr != null && haystack.contains(needleStr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Predicates resolve to their literal value first, then to the named attribute of the context
     * node. A predicate with neither, and any other type, falls back to toString, so a number 3
     * becomes 3.
     */
    private String getStringValue(NodeAdapter<?> context, Object arg) {
        if (arg == null) return null;
        if (arg instanceof String) return (String) arg;
        if (arg instanceof XPathPredicate) {
            XPathPredicate pred = (XPathPredicate) arg;
            if (pred.getValue() != null) {
                return pred.getValue();
            }
            if (pred.getAttributeName() != null) {
                return context.getAttribute(pred.getAttributeName());
            }
        }
        return arg.toString();
    }

    /**
     * Extract value from XPath value object
     * 从 XPath 值对象中提取实际值
     */
    public String extractValue(NodeAdapter<?> context, XPathPredicate predicate) {
        // A literal value wins over an attribute name, and with neither the result is null.
        if (predicate.getValue() != null) {
            return predicate.getValue();
        }
        if (predicate.getAttributeName() != null && !"text()".equals(predicate.getAttributeName())) {
            return context.getAttribute(predicate.getAttributeName());
        }
        if ("text()".equals(predicate.getAttributeName())) {
            return context.getText();
        }
        return null;
    }
}
