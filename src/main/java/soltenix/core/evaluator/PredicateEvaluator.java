/*
 * Decides whether a single node satisfies a parsed XPath predicate, reading only the node's
 * attributes, text, position and sibling count through the node adapter. The public evaluate
 * switches on the predicate type. The AND, OR, NOT and GROUP branches call evaluate again on their
 * argument predicates, so nested expressions are walked recursively against the same context node.
 * Function-call predicates turn their arguments into plain values, pass them to the held function
 * evaluator, and coerce the result to a boolean.
 */
package soltenix.core.evaluator;

import soltenix.interfaces.xpath.XPathPredicate;

import java.util.List;

/**
 * 谓词求值器
 *
 * <p>用于评估 XPath 谓词是否满足条件。
 *
 */
public class PredicateEvaluator {

    /**
     * One function evaluator per predicate evaluator, reused by every function-call predicate it
     * evaluates.
     */
    private final FunctionEvaluator functionEvaluator = new FunctionEvaluator();

    /**
     * 评估谓词
     *
     * @param context 上下文节点
     * @param predicate 谓词
     * @return 是否满足条件
     */
    public boolean evaluate(NodeAdapter<?> context, XPathPredicate predicate) {
        return switch (predicate.getType()) {
            case ATTRIBUTE_EXISTS -> evaluateAttributeExists(context, predicate);
            case ATTRIBUTE_EQUALS -> evaluateAttributeEquals(context, predicate);
            case ATTRIBUTE_NOT_EQUALS -> evaluateAttributeNotEquals(context, predicate);
            case TEXT_EQUALS -> evaluateTextEquals(context, predicate);
            case TEXT_CONTAINS -> evaluateTextContains(context, predicate);
            case INDEX -> evaluateIndex(context, predicate);
            case FUNCTION_CALL -> evaluateFunctionCall(context, predicate);
            case AND -> evaluateAnd(context, predicate);
            case OR -> evaluateOr(context, predicate);
            case NOT -> evaluateNot(context, predicate);
            case GROUP -> evaluateGroup(context, predicate);
            // A predicate type without a branch here rejects the node instead of throwing.
            default -> false;
        };
    }

    /**
     * 评估属性存在性谓词 [@name]
     */
    private boolean evaluateAttributeExists(NodeAdapter<?> context, XPathPredicate predicate) {
        return context.hasAttribute(predicate.getAttributeName());
    }

    /**
     * 评估属性相等谓词 [@name='value']
     */
    private boolean evaluateAttributeEquals(NodeAdapter<?> context, XPathPredicate predicate) {
        String attrName = predicate.getAttributeName();
        String expected = predicate.getValue();

        // An attribute name of "text()" or null compares the node's text; any other name reads
        // that attribute. A null expected value never counts as equal, and neither does a missing
        // actual value.
        String actual;
        if ("text()".equals(attrName)) {
            actual = context.getText();
        } else if (attrName == null) {
            // 如果 attributeName 为 null，使用当前节点的文本
            actual = context.getText();
        } else {
            actual = context.getAttribute(attrName);
        }

        return expected != null && expected.equals(actual);
    }

    /**
     * 评估属性不等谓词 [@name!='value']
     */
    private boolean evaluateAttributeNotEquals(NodeAdapter<?> context, XPathPredicate predicate) {
        // Negation of the equality test, except that a node lacking the attribute has no value to
        // compare and fails, as in XPath; a predicate with no value passes.
        String attrName = predicate.getAttributeName();
        if (attrName != null && !"text()".equals(attrName) && context.getAttribute(attrName) == null) {
            return false;
        }
        return !evaluateAttributeEquals(context, predicate);
    }

    /**
     * 评估文本相等谓词 [text()='value']
     */
    private boolean evaluateTextEquals(NodeAdapter<?> context, XPathPredicate predicate) {
        String expected = predicate.getValue();
        String actual = context.getText();
        return expected != null && expected.equals(actual);
    }

    /**
     * 评估文本包含谓词 [contains(text(), 'value')]
     */
    private boolean evaluateTextContains(NodeAdapter<?> context, XPathPredicate predicate) {
        String expected = predicate.getValue();
        String actual = context.getText();
        // Both strings must be present. An empty expected value then matches any node that has
        // text, since every string contains the empty string.
        return actual != null && expected != null && actual.contains(expected);
    }

    /**
     * 评估索引谓词 [n] 或 [last()]
     */
    private boolean evaluateIndex(NodeAdapter<?> context, XPathPredicate predicate) {
        int index = predicate.getIndex();

        // For last(), the node matches when its own position equals its sibling count, e.g. the
        // third of three siblings. The stored index is not consulted on this path.
        if (predicate.isLast()) {
            // 与兄弟节点数量比较
            int currentIndex = context.getIndex();
            int total = context.getSiblingCount();
            return currentIndex == total;
        }

        // 索引从 1 开始
        return context.getIndex() == index;
    }

    /**
     * 评估函数调用谓词
     */
    private boolean evaluateFunctionCall(NodeAdapter<?> context, XPathPredicate predicate) {
        String functionName = predicate.getFunctionName();
        List<XPathPredicate> args = predicate.getArguments();

        // 提取函数参数
        Object[] argValues = extractArguments(context, args);

        // 评估函数
        Object result = functionEvaluator.evaluate(context, functionName, argValues);

        // 将结果转换为布尔值
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        // A non-boolean result counts as true unless it is null, an Integer zero or the empty
        // string. The equals checks use exact types, so a Long 0 or a Double 0.0 result counts as
        // true.
        return result != null && !result.equals(false) && !result.equals(0) && !result.equals("");
    }

    /**
     * 评估逻辑与谓词
     */
    private boolean evaluateAnd(NodeAdapter<?> context, XPathPredicate predicate) {
        List<XPathPredicate> args = predicate.getArguments();
        for (XPathPredicate arg : args) {
            if (!evaluate(context, arg)) {
                return false;
            }
        }
        // Any false argument has already returned; reaching here with an empty argument list
        // yields false rather than true.
        return !args.isEmpty();
    }

    /**
     * 评估逻辑或谓词
     */
    private boolean evaluateOr(NodeAdapter<?> context, XPathPredicate predicate) {
        List<XPathPredicate> args = predicate.getArguments();
        for (XPathPredicate arg : args) {
            if (evaluate(context, arg)) {
                return true;
            }
        }
        // Returns on the first true argument; with no arguments the result is false.
        return false;
    }

    /**
     * 评估逻辑非谓词
     */
    private boolean evaluateNot(NodeAdapter<?> context, XPathPredicate predicate) {
        List<XPathPredicate> args = predicate.getArguments();
        // NOT with no arguments is true, and only the first argument is negated; any further
        // arguments are ignored.
        if (args.isEmpty()) {
            return true;
        }
        return !evaluate(context, args.get(0));
    }

    /**
     * 评估括号分组谓词 ((...))
     *
     * <p>括号内的表达式作为单个谓词单元进行评估。
     */
    private boolean evaluateGroup(NodeAdapter<?> context, XPathPredicate predicate) {
        List<XPathPredicate> args = predicate.getArguments();
        // Like NOT, an empty group passes and only the first inner predicate is evaluated.
        if (args.isEmpty()) {
            return true;
        }
        // 评估括号内的表达式
        return evaluate(context, args.get(0));
    }

    /**
     * 提取函数参数值
     */
    private Object[] extractArguments(NodeAdapter<?> context, List<XPathPredicate> predicates) {
        // Each argument predicate fills one slot. A literal value wins; otherwise the slot gets
        // the node text for "text()" or ".", or the named attribute, or the node text when no name is set.
        // A slot holds null when the node lacks that attribute or text.
        Object[] args = new Object[predicates.size()];

        for (int i = 0; i < predicates.size(); i++) {
            XPathPredicate pred = predicates.get(i);

            if (pred.getValue() != null) {
                // 字符串或数字常量
                args[i] = pred.getValue();
            } else if (pred.getAttributeName() != null) {
                // 属性或文本
                if ("text()".equals(pred.getAttributeName()) || ".".equals(pred.getAttributeName())) {
                    args[i] = context.getText();
                } else {
                    args[i] = context.getAttribute(pred.getAttributeName());
                }
            } else if (".".equals(pred.getAttributeName()) || pred.getAttributeName() == null) {
                // 当前节点
                args[i] = context.getText();
            }
        }

        return args;
    }

    /**
     * 获取函数求值器
     */
    public FunctionEvaluator getFunctionEvaluator() {
        return functionEvaluator;
    }
}
