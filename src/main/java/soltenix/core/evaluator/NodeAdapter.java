package soltenix.core.evaluator;

import java.util.List;

/**
 * Accessibility node projection consumed by the shared XPath evaluator.
 * 共享XPath求值器使用的无障碍节点投影接口。
 *
 * <p>Implementations map native or recorded nodes to the canonical attribute names consumed
 * by XPath predicates, and provide the traversal methods used for XPath axes.
 * 实现类把原生节点或已录制节点映射到XPath谓词所使用的规范属性名，并提供XPath轴所需的遍历方法。
 *
 * @param <T> Native or recorded representation wrapped by the adapter.
 */
public interface NodeAdapter<T> {

    /**
     * @return The class-like node name tested by ordinary XPath name steps.
     */
    String getNodeName();

    /**
     * @return Native text if present, otherwise a content-description fallback.
     */
    String getText();

    /**
     * Reads a canonical accessibility attribute.
     *
     * @param attrName Attribute name.
     * @return The attribute value, or {@code null} when it does not exist.
     */
    String getAttribute(String attrName);

    /**
     * @return List of canonical accessibility attribute names.
     */
    List<String> getAttributeNames();

    /**
     * @return Direct children in the order produced by the source tree.
     */
    List<NodeAdapter<T>> getChildren();

    /**
     * @return All descendants.
     */
    List<NodeAdapter<T>> getDescendants();

    /**
     * @return Direct parent, or {@code null} for the root.
     */
    NodeAdapter<T> getParent();

    /**
     * @return Platform-specific native or recorded object backing this adapter.
     */
    T getNativeNode();

    /**
     * Checks the adapter's runtime-specific XPath name semantics.
     *
     * @param name XPath name being tested; wildcards and implementation-defined synthetic names are valid.
     * @return Whether this adapter addresses the requested node name.
     */
    boolean matchesName(String name);

    /**
     * Tests attribute presence using the adapter's canonical attribute names.
     *
     * @param attrName XPath attribute name being tested.
     * @return Whether the attribute is present and non-null.
     */
    boolean hasAttribute(String attrName);

    /**
     * @return 1-based position of this node among its siblings.
     */
    int getIndex();

    /**
     * @return Number of siblings, including this node.
     */
    int getSiblingCount();
}
