/*
 * Runs an XPath expression over a tree reached through node adapters and returns the matching
 * adapters. A string is parsed first. Evaluation then starts from the context, from the tree root
 * for absolute paths, or from one chosen node of a grouped sub-expression, and each step's output
 * list feeds the next step. Every step gathers candidates along its axis for each input node, then
 * filters by name, predicates and index in that order. When any step uses a sibling, ancestor or
 * descendant-or-self axis, the final list is deduplicated and re-sorted into document order by a
 * walk from the root.
 */
package soltenix.core.evaluator;

import soltenix.core.logging.Log;
import soltenix.core.xpath.XPathParser;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.interfaces.xpath.XPathAxis;
import soltenix.interfaces.xpath.XPathException;
import soltenix.interfaces.xpath.XPathExpression;
import soltenix.interfaces.xpath.XPathPredicate;
import soltenix.interfaces.xpath.XPathStep;

import java.util.ArrayList;
import java.util.List;

/**
 * XPath 表达式求值器抽象基类
 *
 * <p>定义了 XPath 求值器的通用结构。
 *
 */
public abstract class XPathEvaluator<T> {

    /**
     * 从上下文节点执行 XPath 查询并返回单个节点，未命中时返回 {@code null}。
     *
     * @param context 上下文节点
     * @param expression XPath 表达式
     * @return 命中的第一个节点，或 {@code null}
     * @throws XPathException XPath 解析或查询失败
     */
    public NodeAdapter<T> evaluateSingleNode(NodeAdapter<T> context, String expression)
            throws XPathException {
        // Returns the first node of the full result list. It is first in document order only when
        // evaluate reordered the list.
        List<NodeAdapter<T>> results = evaluate(context, expression);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * 在上下文节点上评估 XPath 表达式。
     *
     * @param context XPath 上下文节点
     * @param expression XPath 表达式
     * @return 匹配的节点列表
     */
    public List<NodeAdapter<T>> evaluate(NodeAdapter<T> context, String expression)
            throws XPathException {
        return evaluate(context, XPathParser.parse(expression));
    }

    /**
     * 评估 XPath 表达式
     *
     * @param context 上下文节点
     * @param expression 已解析的 XPath 表达式
     * @return 匹配的节点列表
     */
    public List<NodeAdapter<T>> evaluate(NodeAdapter<T> context, XPathExpression expression)
            throws XPathException {
        List<NodeAdapter<T>> results = evaluateUnordered(context, expression);
        // Only the axes listed below trigger reordering. Results of child, descendant, parent and
        // self steps keep the order in which the step loops produced them, duplicates included. A
        // limit of results.size() keeps every distinct node.
        return expression.getSteps().stream().anyMatch(step -> needsDocumentOrder(step.getAxis()))
                ? inDocumentOrder(context, results, results.size())
                : results;
    }

    private boolean needsDocumentOrder(XPathAxis axis) {
        // Preceding siblings and ancestors are gathered nearest-first. Overlapping contexts on
        // these axes can also yield the same node more than once, which the document-order pass
        // collapses.
        return switch (axis) {
            case FOLLOWING_SIBLING,
                    PRECEDING_SIBLING,
                    ANCESTOR,
                    ANCESTOR_OR_SELF,
                    DESCENDANT_OR_SELF -> true;
            default -> false;
        };
    }

    private List<NodeAdapter<T>> evaluateUnordered(
            NodeAdapter<T> context, XPathExpression expression) {
        List<NodeAdapter<T>> start = List.of(context);
        // An absolute path takes precedence over any group, and its steps start at the tree root.
        if (expression.isAbsolute()) {
            start = List.of(findRoot(context));
        } else if (expression.getGroup() != null) {
            int position = expression.getGroupPosition();
            // A group position of 0 yields no nodes at all, unlike applyIndex, where 0 selects the
            // last node.
            if (position == 0) {
                return List.of();
            }
            var matches = evaluateUnordered(context, expression.getGroup());
            // The group's matches are sorted only as far as the requested position, then that node
            // is picked. For example, position 2 over matches c, a, b, whose document order is a,
            // b, c, sorts to a, b and selects b. The following steps then run from that single
            // node.
            start = applyIndex(inDocumentOrder(context, matches, position), position);
        }
        return evaluatePath(start, expression);
    }

    /**
     * 评估路径中的所有步骤
     *
     * @param currentNodes 当前节点列表
     * @param expression 表达式
     * @return 最终匹配的节点列表
     */
    protected List<NodeAdapter<T>> evaluatePath(List<NodeAdapter<T>> currentNodes, XPathExpression expression) {
        for (XPathStep step : expression.getSteps()) {
            // An empty list cannot produce any later match, so the remaining steps are skipped.
            if (currentNodes.isEmpty()) {
                break;
            }
            currentNodes = evaluateStep(currentNodes, step);
        }
        return currentNodes;
    }

    private List<NodeAdapter<T>> inDocumentOrder(
            NodeAdapter<T> context, List<NodeAdapter<T>> nodes, int limit) {
        if (nodes.size() <= 1) {
            return nodes;
        }

        // Matches are keyed by native node, so duplicates collapse and the first adapter seen for
        // each node is kept. This depends on the native type's equals and hashCode.
        var remaining = new java.util.HashMap<T, NodeAdapter<T>>();
        for (NodeAdapter<T> node : nodes) {
            remaining.putIfAbsent(node.getNativeNode(), node);
        }
        if (remaining.size() == 1) {
            return new ArrayList<>(remaining.values());
        }

        // Pre-order walk from the root of the context's tree. Children are pushed last to first,
        // so the first child is popped next, giving document order. The walk stops once every
        // match is found or limit nodes are collected, and matches not reachable from that root
        // are dropped. For example, with root children a, b, c and matches c, a, the walk visits
        // root, a, b, c and returns a, c.
        var ordered = new ArrayList<NodeAdapter<T>>();
        var pending = new java.util.ArrayDeque<NodeAdapter<T>>();
        pending.push(findRoot(context));
        while (!pending.isEmpty() && !remaining.isEmpty() && ordered.size() < limit) {
            var node = pending.pop();
            var matched = remaining.remove(node.getNativeNode());
            if (matched != null) {
                ordered.add(matched);
                if (remaining.isEmpty() || ordered.size() == limit) {
                    return ordered;
                }
            }

            var children = getChildren(node);
            for (int i = children.size() - 1; i >= 0; i--) {
                pending.push(children.get(i));
            }
        }
        return ordered;
    }

    /**
     * 评估单个步骤
     *
     * @param contexts 上下文节点列表
     * @param step 路径步骤
     * @return 匹配的节点列表
     */
    protected List<NodeAdapter<T>> evaluateStep(List<NodeAdapter<T>> contexts, XPathStep step) {
        List<NodeAdapter<T>> results = new ArrayList<>();

        // Axis, name, predicates and index are applied per context node. An index such as [1]
        // therefore picks the first candidate of each context, not the first overall result.
        for (NodeAdapter<T> context : contexts) {
            // 根据轴获取候选节点
            List<NodeAdapter<T>> candidateNodes =
                    switch (step.getAxis()) {
                        case CHILD -> getChildren(context);
                        case DESCENDANT -> getDescendants(context);
                        case PARENT -> {
                            NodeAdapter<T> parent = context.getParent();
                            yield parent != null ? List.of(parent) : List.of();
                        }
                        // Preceding siblings come back nearest-first, so index 1 on that axis
                        // selects the closest earlier sibling.
                        case FOLLOWING_SIBLING, PRECEDING_SIBLING ->
                                getSiblings(
                                        context,
                                        step.getAxis() == XPathAxis.FOLLOWING_SIBLING);
                        // ANCESTOR starts the walk at the parent and ANCESTOR_OR_SELF at the node
                        // itself; both list nodes nearest-first up to the root.
                        case ANCESTOR, ANCESTOR_OR_SELF ->
                                getAncestors(
                                        step.getAxis() == XPathAxis.ANCESTOR
                                                ? context.getParent()
                                                : context);
                        case DESCENDANT_OR_SELF -> {
                            var expanded = new ArrayList<NodeAdapter<T>>();
                            expanded.add(context);
                            expanded.addAll(getDescendants(context));
                            yield expanded;
                        }
                        case SELF -> List.of(context);
                        // Any other axis contributes no candidates.
                        default -> new ArrayList<>();
                    };

            // 应用节点名称过滤
            candidateNodes = filterByName(candidateNodes, step.getNodeTest());

            // 应用谓词过滤
            if (step.hasPredicates()) {
                candidateNodes = filterByPredicates(candidateNodes, step.getPredicates());
            }

            // 应用索引
            if (step.hasIndex()) {
                candidateNodes = applyIndex(candidateNodes, step.getIndex());
            }

            results.addAll(candidateNodes);
        }

        return results;
    }

    private List<NodeAdapter<T>> getSiblings(NodeAdapter<T> context, boolean following) {
        NodeAdapter<T> parent = context.getParent();
        if (parent == null) {
            return List.of();
        }
        // The context is located by native-node equality among its parent's children. For example,
        // children a, b, c, d with context c give following d and preceding b, a. A node with no
        // parent, or one not found among the children, gets an empty list.
        List<NodeAdapter<T>> siblings = getChildren(parent);
        for (int i = 0; i < siblings.size(); i++) {
            if (java.util.Objects.equals(
                    context.getNativeNode(),
                    siblings.get(i).getNativeNode())) {
                if (following) {
                    // A subList view backed by the children list, not a copy.
                    return siblings.subList(i + 1, siblings.size());
                }
                var preceding = new ArrayList<NodeAdapter<T>>(i);
                for (int j = i - 1; j >= 0; j--) {
                    preceding.add(siblings.get(j));
                }
                return preceding;
            }
        }
        return List.of();
    }

    private List<NodeAdapter<T>> getAncestors(NodeAdapter<T> node) {
        var ancestors = new ArrayList<NodeAdapter<T>>();
        // A null start, as for ANCESTOR at the root, gives an empty list.
        for (NodeAdapter<T> current = node; current != null; current = current.getParent()) {
            ancestors.add(current);
        }
        return ancestors;
    }

    /**
     * 获取子节点列表
     *
     * @param node 父节点
     * @return 子节点列表
     */
    protected List<NodeAdapter<T>> getChildren(NodeAdapter<T> node) {
        return node.getChildren();
    }

    /**
     * 获取所有后代节点列表
     *
     * @param node 父节点
     * @return 后代节点列表
     */
    protected List<NodeAdapter<T>> getDescendants(NodeAdapter<T> node) {
        return node.getDescendants();
    }

    /**
     * 按节点名称过滤
     *
     * @param nodes 候选节点
     * @param name 节点名称
     * @return 过滤后的节点列表
     */
    protected List<NodeAdapter<T>> filterByName(
            List<NodeAdapter<T>> nodes, String name) {
        // Both wildcards return the input list itself rather than a filtered copy.
        if ("*".equals(name) || "node()".equals(name)) {
            return nodes; // 通配符和 node() 匹配所有节点
        }

        List<NodeAdapter<T>> filtered = new ArrayList<>();
        for (NodeAdapter<T> node : nodes) {
            if (node.matchesName(name)) {
                filtered.add(node);
            }
        }
        return filtered;
    }

    /**
     * 按谓词过滤
     *
     * @param nodes 候选节点
     * @param predicates 谓词列表
     * @return 过滤后的节点列表
     */
    protected List<NodeAdapter<T>> filterByPredicates(
            List<NodeAdapter<T>> nodes, List<XPathPredicate> predicates) {
        List<NodeAdapter<T>> filtered = nodes;
        // Predicates run in sequence, each on the survivors of the previous one, so later
        // predicates never see rejected nodes. Filtering stops once nothing is left.
        for (XPathPredicate predicate : predicates) {
            filtered = filterByPredicate(filtered, predicate);
            if (filtered.isEmpty()) {
                break;
            }
        }
        return filtered;
    }

    /**
     * 按单个谓词过滤
     *
     * @param nodes 候选节点
     * @param predicate 谓词
     * @return 满足条件的节点列表
     */
    protected List<NodeAdapter<T>> filterByPredicate(
            List<NodeAdapter<T>> nodes, XPathPredicate predicate) {
        // A fresh predicate evaluator, and with it a fresh function evaluator, is created on each
        // call, once per predicate per step context.
        PredicateEvaluator evaluator = createPredicateEvaluator();
        List<NodeAdapter<T>> filtered = new ArrayList<>();

        for (NodeAdapter<T> node : nodes) {
            if (evaluator.evaluate(node, predicate)) {
                filtered.add(node);
            }
        }

        return filtered;
    }

    /**
     * 应用索引过滤
     *
     * @param nodes 候选节点列表
     * @param index 1-based index, 0 表示 last()
     * @return 索引处的节点
     */
    protected List<NodeAdapter<T>> applyIndex(List<NodeAdapter<T>> nodes, int index) {
        // Indices are 1-based. A negative index returns the list untouched, 0 means last(), 1 to
        // size selects one node, and anything larger gives an empty list; e.g. index 3 on two
        // nodes yields nothing.
        if (index < 0) {
            // 负数表示未定义，返回所有节点
            return nodes;
        }
        int idx = index - 1; // Convert to 0-based
        if (index == 0) {
            // last()
            if (!nodes.isEmpty()) {
                return List.of(nodes.get(nodes.size() - 1));
            }
            return List.of();
        } else if (idx >= 0 && idx < nodes.size()) {
            return List.of(nodes.get(idx));
        }
        return List.of();
    }

    /**
     * 查找根节点
     *
     * @param node 起始节点
     * @return 根节点
     */
    protected NodeAdapter<T> findRoot(NodeAdapter<T> node) {
        NodeAdapter<T> current = node;
        // Climbs parent links to the node with no parent. That node is the start for absolute
        // paths and for the document-order walk.
        NodeAdapter<T> parent = current.getParent();
        while (parent != null) {
            current = parent;
            parent = current.getParent();
        }
        return current;
    }

    /**
     * 创建谓词求值器
     *
     * @return 谓词求值器实例
     */
    protected PredicateEvaluator createPredicateEvaluator() {
        // Overriding this changes the evaluator used by filterByPredicate, which calls it on every
        // invocation.
        return new PredicateEvaluator();
    }

    /**
     * 检查表达式语法是否有效。
     *
     * @param expression XPath 表达式
     * @return 当表达式可解析时返回 {@code true}
     */
    public boolean isValid(String expression) {
        try {
            // Only parsing is checked. A parse failure is logged as a warning and reported as
            // false, while any other exception propagates.
            XPathParser.parse(expression);
            return true;
        } catch (XPathException e) {
            Log.warn("XPathEvaluator", "Failure: %s", FailureDiagnostics.describe(e));
            return false;
        }
    }
}
