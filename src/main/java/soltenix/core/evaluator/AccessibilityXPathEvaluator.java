/*
 * Runs an XPath expression step by step over a working node set, replacing the set with each
 * step's result and stopping once it is empty. When an absolute path starts with the name
 * hierarchy, the first step keeps only the context nodes that accept that name. A following
 * child-axis step is then tested against those same nodes instead of their children. Every other
 * step goes to evaluateStep, and each step ends with afterStep, which reports through trace, a
 * hook that does nothing unless overridden.
 */
package soltenix.core.evaluator;

import soltenix.interfaces.xpath.XPathAxis;
import soltenix.interfaces.xpath.XPathExpression;
import soltenix.interfaces.xpath.XPathStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared XPath steering layer for accessibility node trees.
 * 共享的无障碍节点树XPath引导层。
 *
 * <p>For absolute paths starting with {@code hierarchy}, the hierarchy step matches the
 * context root itself, and the following child step is matched against that real root
 * instead of its children. All other steps delegate to {@link XPathEvaluator}.
 * 对于以 hierarchy 开头的绝对路径，hierarchy 步骤匹配上下文根节点本身，紧随其后的子节点步骤直接针对该真实根节点进行匹配，而不是针对其子节点。
 * 其余步骤委托给 {@link XPathEvaluator}。
 */
public abstract class AccessibilityXPathEvaluator<T> extends XPathEvaluator<T> {

    /**
     * Emits implementation-specific diagnostics. The default implementation is
     * intentionally silent.
     *
     * @param message Diagnostic message supplied by the evaluation pipeline.
     */
    protected void trace(String message) {
    }

    @Override
    protected List<NodeAdapter<T>> evaluatePath(
            List<NodeAdapter<T>> currentNodes,
            XPathExpression expression) {
        List<XPathStep> steps = expression.getSteps();

        // The special case needs all three: an absolute path, at least one step, and a first node
        // test equal to hierarchy exactly, so Hierarchy or a relative path fall through to
        // ordinary evaluation.
        boolean hierarchyPath = expression.isAbsolute()
            && !steps.isEmpty()
            && "hierarchy".equals(steps.get(0).getNodeTest());

        // The empty check ends the loop early: once no node survives a step, the remaining steps
        // are skipped and the empty list is returned.
        for (int i = 0; i < steps.size() && !currentNodes.isEmpty(); i++) {
            XPathStep step = steps.get(i);

            if (i == 0 && hierarchyPath) {
                List<NodeAdapter<T>> filtered = new ArrayList<>();
                for (NodeAdapter<T> node : currentNodes) {
                    if (node.matchesName("hierarchy")) {
                        filtered.add(node);
                    }
                }
                currentNodes = filtered;
                trace("Special handling hierarchy step: match current node");
            } else if (i == 1 && hierarchyPath && step.getAxis() == XPathAxis.CHILD) {
                trace("The first level node after the absolute path hierarchy is matched according to the real root:"
                    + step.getNodeTest());
                currentNodes = evaluateHierarchyRootStep(currentNodes, step);
            } else {
                currentNodes = evaluateStep(currentNodes, step);
            }
            afterStep(i, currentNodes);
        }

        return currentNodes;
    }

    /**
     * Optional post-step hook for implementation-specific diagnostics.
     *
     * @param stepIndex Position of the completed step.
     * @param nodes Node set after evaluating the step.
     */
    protected void afterStep(int stepIndex, List<NodeAdapter<T>> nodes) {
        trace("step" + (stepIndex + 1) + "Completed, number of remaining nodes:" + nodes.size());
    }

    /**
     * Applies the name test, then the predicates, then the index, so the index counts only among
     * the nodes that survived the predicates.
     */
    private List<NodeAdapter<T>> evaluateHierarchyRootStep(
            List<NodeAdapter<T>> contexts,
            XPathStep step) {
        List<NodeAdapter<T>> candidateNodes = filterByName(contexts, step.getNodeTest());
        if (step.hasPredicates()) {
            candidateNodes = filterByPredicates(candidateNodes, step.getPredicates());
        }
        if (step.hasIndex()) {
            candidateNodes = applyIndex(candidateNodes, step.getIndex());
        }
        trace("Number of first-level matching results in hierarchy:" + candidateNodes.size());
        return candidateNodes;
    }
}
