/*
 * Presents a parsed JSON accessibility dump as NodeAdapter so the shared XPath evaluator can run
 * against it. root() takes the first entry of the top-level children array as the tree root and
 * hands the tree's packageName down to every node. Child adapters are built on the first
 * getChildren call and cached, each keeping its parent, 1-based position and sibling count.
 * Attributes come from camelCase JSON keys after canonicalAttribute resolves the requested name.
 * matchCount combines these: it builds the root, evaluates the path with the nested Evaluator and
 * counts the matches.
 */
package soltenix.core.evaluator;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.interfaces.xpath.XPathException;
import soltenix.interfaces.xpath.XPathPredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON-backed accessibility adapter.
 * JSON 后台无障碍适配器。
 *
 * <p>This adapter projects a JSON tree having the structure {@code packageName + children[]}
 * into the shared XPath attribute model.
 * 该适配器把具有 {@code packageName + children[]} 结构的 JSON 树投影到共享的 XPath 属性模型中。
 *
 * <p>Child adapters are created lazily.
 * 子节点适配器按需创建。
 */
public final class JsonAccessibilityNodeAdapter implements NodeAdapter<JSONObject> {

    private final JSONObject node;
    /**
     * Null only for the root, which is what makes the root match hierarchy and report index 0.
     */
    private final JsonAccessibilityNodeAdapter parent;
    /**
     * Read once from the tree and shared by every node, so the package attribute is the same for
     * the whole tree.
     */
    private final String packageName;
    /**
     * 1-based position among the siblings, used by getIndex and thus position().
     */
    private final int position;
    private final int siblingCount;
    /**
     * Null until the first getChildren call, then the cached child list.
     */
    private List<NodeAdapter<JSONObject>> children;

    private JsonAccessibilityNodeAdapter(
        JSONObject node,
        JsonAccessibilityNodeAdapter parent,
        String packageName,
        int position,
        int siblingCount
    ) {
        this.node = node;
        this.parent = parent;
        this.packageName = packageName;
        this.position = position;
        this.siblingCount = siblingCount;
    }

    /**
     * Wraps the first top-level child of the tree as the root node.
     * 将树的第一个顶层子节点包装为根节点。
     *
     * @param tree Parsed JSON tree containing packageName and children; must not be null.
     * @return The first child as the root, or null if the tree has no usable first child.
     */
    public static JsonAccessibilityNodeAdapter root(JSONObject tree) {
        JSONArray top = tree.optJSONArray("children");
        // A missing or empty array, or a first entry that is not an object, gives null; entries
        // after the first are ignored, and the root always has position 1 and sibling count 1.
        if (top == null || top.length() == 0 || top.optJSONObject(0) == null) {
            return null;
        }
        return new JsonAccessibilityNodeAdapter(
            top.getJSONObject(0),
            null,
            tree.optString("packageName", null),
            1,
            1
        );
    }

    /**
     * Counts every match returned by the shared evaluator for one JSON tree.
     * 统计共享求值器对单棵 JSON 树返回的每一个匹配项。
     */
    public static int matchCount(JSONObject tree, String xpath) throws XPathException {
        JsonAccessibilityNodeAdapter root = root(tree);
        // Without a usable root the result is 0 and the evaluator is not called.
        return root == null ? 0 : new Evaluator().evaluate(root, xpath).size();
    }

    @Override
    public String getNodeName() {
        String className = node.optString("className", null);
        // A node with no className gets the name *.
        return className != null ? AccessibilityXPathRules.simpleClassName(className) : "*";
    }

    @Override
    public String getText() {
        // text() keeps an empty text, while the text attribute skips it. Example: a node with text
        // "" and contentDesc Back gives "" for text() but Back for @text.
        return AccessibilityXPathRules.nodeText(
            node.optString("text", null),
            node.optString("contentDesc", null)
        );
    }

    @Override
    public String getAttribute(String attrName) {
        String canonical = AccessibilityXPathRules.canonicalAttribute(attrName);
        // Unknown names give null, so hasAttribute reports them as absent.
        if (canonical == null) {
            return null;
        }
        switch (canonical) {
            case AccessibilityXPathRules.TEXT:
                return AccessibilityXPathRules.textAttribute(
                    node.optString("text", null),
                    node.optString("contentDesc", null)
                );
            case AccessibilityXPathRules.RESOURCE_ID:
                return node.optString("resourceId", null);
            case AccessibilityXPathRules.CLASS:
                return AccessibilityXPathRules.simpleClassName(
                    node.optString("className", null)
                );
            case AccessibilityXPathRules.PACKAGE:
                return packageName;
            case AccessibilityXPathRules.CONTENT_DESC:
                return node.optString("contentDesc", null);
            case AccessibilityXPathRules.CLICKABLE:
                // A missing flag key reads as false, so every flag attribute has a non-null value.
                return flag("clickable");
            case AccessibilityXPathRules.CHECKABLE:
                return flag("checkable");
            case AccessibilityXPathRules.CHECKED:
                return flag("checked");
            case AccessibilityXPathRules.FOCUSABLE:
                return flag("focusable");
            case AccessibilityXPathRules.FOCUSED:
                return flag("focused");
            case AccessibilityXPathRules.SCROLLABLE:
                return flag("scrollable");
            case AccessibilityXPathRules.LONG_CLICKABLE:
                return flag("longClickable");
            case AccessibilityXPathRules.PASSWORD:
                return flag("password");
            case AccessibilityXPathRules.SELECTED:
                return flag("selected");
            case AccessibilityXPathRules.EDITABLE:
                return flag("editable");
            case AccessibilityXPathRules.BOUNDS:
                return node.optString("bounds", null);
            case AccessibilityXPathRules.INDEX:
                // The root always reports 0; other nodes report the JSON index key, defaulting to
                // 0, which is separate from the 1-based position used by position().
                return parent == null ? "0" : String.valueOf(node.optInt("index", 0));
            default:
                return null;
        }
    }

    private String flag(String name) {
        return String.valueOf(node.optBoolean(name, false));
    }

    @Override
    public List<String> getAttributeNames() {
        // The same fixed list is returned for every node, whatever keys its JSON holds.
        return Collections.unmodifiableList(Arrays.asList(
            AccessibilityXPathRules.TEXT,
            AccessibilityXPathRules.RESOURCE_ID,
            AccessibilityXPathRules.CLASS,
            AccessibilityXPathRules.PACKAGE,
            AccessibilityXPathRules.CONTENT_DESC,
            AccessibilityXPathRules.CLICKABLE,
            AccessibilityXPathRules.CHECKABLE,
            AccessibilityXPathRules.CHECKED,
            AccessibilityXPathRules.FOCUSABLE,
            AccessibilityXPathRules.FOCUSED,
            AccessibilityXPathRules.SCROLLABLE,
            AccessibilityXPathRules.LONG_CLICKABLE,
            AccessibilityXPathRules.PASSWORD,
            AccessibilityXPathRules.SELECTED,
            AccessibilityXPathRules.EDITABLE,
            AccessibilityXPathRules.BOUNDS,
            AccessibilityXPathRules.INDEX
        ));
    }

    @Override
    public List<NodeAdapter<JSONObject>> getChildren() {
        if (children == null) {
            List<NodeAdapter<JSONObject>> list = new ArrayList<>();
            JSONArray array = node.optJSONArray("children");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped, but positions still come from the
                    // array slot and the count from the array length. Example: [a, null, b] gives
                    // a position 1 and b position 3, each with sibling count 3.
                    JSONObject child = array.optJSONObject(i);
                    if (child != null) {
                        list.add(new JsonAccessibilityNodeAdapter(
                            child,
                            this,
                            packageName,
                            i + 1,
                            array.length()
                        ));
                    }
                }
            }
            children = list;
        }
        return children;
    }

    @Override
    public List<NodeAdapter<JSONObject>> getDescendants() {
        // Builds a new list on each call in depth-first pre-order, excluding this node; the
        // children it walks are the cached lists.
        List<NodeAdapter<JSONObject>> result = new ArrayList<>();
        collect(this, result);
        return result;
    }

    private static void collect(
        NodeAdapter<JSONObject> node,
        List<NodeAdapter<JSONObject>> result
    ) {
        for (NodeAdapter<JSONObject> child : node.getChildren()) {
            result.add(child);
            collect(child, result);
        }
    }

    @Override
    public NodeAdapter<JSONObject> getParent() {
        return parent;
    }

    @Override
    public JSONObject getNativeNode() {
        return node;
    }

    @Override
    public boolean matchesName(String name) {
        // The hierarchy test succeeds only for the node with no parent, the one created by root().
        return AccessibilityXPathRules.matchesName(
            name,
            node.optString("className", null),
            () -> parent == null
        );
    }

    @Override
    public boolean hasAttribute(String attrName) {
        // Presence means a non-null value, so flag attributes are always present.
        return getAttribute(attrName) != null;
    }

    @Override
    public int getIndex() {
        return position;
    }

    @Override
    public int getSiblingCount() {
        return siblingCount;
    }

    /** XPath evaluator that treats predicates failing with an exception as non-matching. */
    public static final class Evaluator extends AccessibilityXPathEvaluator<JSONObject> {

        @Override
        protected PredicateEvaluator createPredicateEvaluator() {
            return new PredicateEvaluator() {
                @Override
                public boolean evaluate(NodeAdapter<?> context, XPathPredicate predicate) {
                    // Any exception from a predicate is logged and turned into false, so one
                    // failing node is dropped instead of aborting the whole query.
                    try {
                        return super.evaluate(context, predicate);
                    } catch (Exception e) {
                        Log.warn(
                            "JsonAccessibilityNodeAdapter",
                            "Failure: %s",
                            FailureDiagnostics.describe(e)
                        );
                        return false;
                    }
                }
            };
        }
    }
}
