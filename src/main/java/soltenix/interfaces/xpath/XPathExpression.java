/*
 * Root of a parsed XPath: the original input, its location steps and whether it starts at the
 * document root. A parenthesized group "(inner)[n]/steps" keeps the inner expression and the
 * 1-based group position (0 selects nothing), and its steps then run from the selected node.
 * empty() is the result for blank input: no steps, relative, no group.
 */
package soltenix.interfaces.xpath;

import java.util.List;

/**
 * Parsed XPath expression.
 */
public class XPathExpression {
    private final String input;
    private final List<XPathStep> steps;
    private final boolean absolute;
    private final XPathExpression group;
    private final int groupPosition;

    public XPathExpression(String input, List<XPathStep> steps, boolean absolute) {
        this(input, steps, absolute, null, -1);
    }

    public XPathExpression(String input, List<XPathStep> trailingSteps, XPathExpression inner, int groupPosition) {
        this(input, trailingSteps, false, inner, groupPosition);
    }

    private XPathExpression(String input, List<XPathStep> steps, boolean absolute,
            XPathExpression group, int groupPosition) {
        this.input = input;
        this.steps = List.copyOf(steps);
        this.absolute = absolute;
        this.group = group;
        this.groupPosition = groupPosition;
    }

    /** Expression for blank input. */
    public static XPathExpression empty() {
        return new XPathExpression("", List.of(), false);
    }

    public List<XPathStep> getSteps() {
        return steps;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    /** Inner expression of a "(...)[n]" group, or {@code null}. */
    public XPathExpression getGroup() {
        return group;
    }

    public int getGroupPosition() {
        return groupPosition;
    }
}
