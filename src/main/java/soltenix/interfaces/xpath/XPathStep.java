/*
 * One location step: an axis, a node test ("*", "node()", "text()" or a name), the bracket
 * predicates in source order and a single positional index. The index is 1-based, 0 stands for
 * last() and -1 means the step has no positional bracket.
 */
package soltenix.interfaces.xpath;

import java.util.List;

/**
 * Parsed XPath location step.
 */
public class XPathStep {
    private final XPathAxis axis;
    private final String nodeTest;
    private final List<XPathPredicate> predicates;
    private final int index;

    public XPathStep(XPathAxis axis, String nodeTest, List<XPathPredicate> predicates, int index) {
        this.axis = axis;
        this.nodeTest = nodeTest;
        this.predicates = List.copyOf(predicates);
        this.index = index;
    }

    public XPathAxis getAxis() {
        return axis;
    }

    public String getNodeTest() {
        return nodeTest;
    }

    public List<XPathPredicate> getPredicates() {
        return predicates;
    }

    public boolean hasPredicates() {
        return !predicates.isEmpty();
    }

    /** 1-based position, 0 for last(), -1 when absent. */
    public int getIndex() {
        return index;
    }

    public boolean hasIndex() {
        return index >= 0;
    }
}
