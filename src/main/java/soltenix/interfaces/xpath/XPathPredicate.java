/*
 * Node of a bracket-filter tree. Leaf predicates hold an attribute name ("text()" or null for
 * the node text) and a literal value; function calls hold a name and argument predicates, where
 * an argument carries either a name (attribute reference) or a value (literal). AND, OR, NOT and
 * GROUP hold their operands as arguments. INDEX holds a 1-based position, with 0 for last().
 */
package soltenix.interfaces.xpath;

import java.util.List;

/**
 * Parsed XPath predicate.
 */
public class XPathPredicate {

    /** Kind of predicate, which decides the fields that are used. */
    public enum PredicateType {
        ATTRIBUTE_EXISTS,
        ATTRIBUTE_EQUALS,
        ATTRIBUTE_NOT_EQUALS,
        TEXT_EQUALS,
        TEXT_CONTAINS,
        INDEX,
        FUNCTION_CALL,
        AND,
        OR,
        NOT,
        GROUP
    }

    private final PredicateType type;
    private final String attributeName;
    private final String value;
    private final String functionName;
    private final List<XPathPredicate> arguments;
    private final int index;

    private XPathPredicate(PredicateType type, String attributeName, String value,
            String functionName, List<XPathPredicate> arguments, int index) {
        this.type = type;
        this.attributeName = attributeName;
        this.value = value;
        this.functionName = functionName;
        this.arguments = List.copyOf(arguments);
        this.index = index;
    }

    /** Comparison or literal/attribute argument: type, name and value. */
    public XPathPredicate(PredicateType type, String attributeName, String value) {
        this(type, attributeName, value, null, List.of(), -1);
    }

    /** Logical combination (AND, OR, GROUP) of the given operands. */
    public XPathPredicate(PredicateType type, List<XPathPredicate> arguments) {
        this(type, null, null, null, arguments, -1);
    }

    /** Function call "name(args)". */
    public XPathPredicate(String functionName, List<XPathPredicate> arguments) {
        this(PredicateType.FUNCTION_CALL, null, null, functionName, arguments, -1);
    }

    /** Negation "not(inner)". */
    public XPathPredicate(XPathPredicate inner) {
        this(PredicateType.NOT, null, null, null, List.of(inner), -1);
    }

    public static XPathPredicate attributeExists(String name) {
        return new XPathPredicate(PredicateType.ATTRIBUTE_EXISTS, name, null);
    }

    public static XPathPredicate attributeEquals(String name, String value) {
        return new XPathPredicate(PredicateType.ATTRIBUTE_EQUALS, name, value);
    }

    public static XPathPredicate attributeNotEquals(String name, String value) {
        return new XPathPredicate(PredicateType.ATTRIBUTE_NOT_EQUALS, name, value);
    }

    public PredicateType getType() {
        return type;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getValue() {
        return value;
    }

    public String getFunctionName() {
        return functionName;
    }

    public List<XPathPredicate> getArguments() {
        return arguments;
    }

    public int getIndex() {
        return index;
    }

    /** Whether this is the last() position predicate. */
    public boolean isLast() {
        return type == PredicateType.INDEX && index == 0;
    }
}
