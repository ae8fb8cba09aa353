/*
 * Stateless helpers shared by accessibility node adapters: attribute-name canonicalization, XPath
 * name-test matching, class-name shortening, text fallback and bounds formatting. An adapter
 * passes a requested name through canonicalAttribute and switches on the returned constant, so
 * aliases such as id, resourceId and RESOURCE-ID all reach the same branch. The constants serve
 * both as the canonical names and as those switch labels.
 */
package soltenix.core.evaluator;

import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Shared semantic rules for Android accessibility nodes represented by
 * multiple runtime-specific models.
 * 面向多种运行时无障碍节点模型的共享语义规则。
 *
 * <p>This class contains only stateless rules. Attribute names are
 * canonicalized here, including case and known compatibility aliases.
 * 该类只保存无状态规则。属性名在此处规范化，包括大小写和已知兼容别名。
 */
public final class AccessibilityXPathRules {

    /** Text content attribute consumed by ordinary adapters. */
    public static final String TEXT = "text";
    /**
     * All constants are lowercase because canonicalAttribute lowercases its input before matching;
     * a constant with an uppercase letter could never be matched.
     */
    public static final String RESOURCE_ID = "resource-id";
    public static final String CLASS = "class";
    public static final String PACKAGE = "package";
    public static final String CONTENT_DESC = "content-desc";
    public static final String CLICKABLE = "clickable";
    public static final String CHECKABLE = "checkable";
    public static final String CHECKED = "checked";
    public static final String ENABLED = "enabled";
    public static final String FOCUSABLE = "focusable";
    public static final String FOCUSED = "focused";
    public static final String SCROLLABLE = "scrollable";
    public static final String LONG_CLICKABLE = "long-clickable";
    public static final String PASSWORD = "password";
    public static final String SELECTED = "selected";
    public static final String EDITABLE = "editable";
    public static final String BOUNDS = "bounds";
    public static final String INDEX = "index";

    /**
     * The private constructor keeps this holder of static rules from being instantiated.
     */
    private AccessibilityXPathRules() {
    }

    /**
     * Strips the package-qualifier prefix from one class-like value.
     *
     * @param className Fully qualified or already simple class-like value.
     * @return The simple name portion, or the original value when no dot exists.
     */
    public static String simpleClassName(String className) {
        if (className == null) {
            return null;
        }
        // Example: android.widget.Button gives Button. With no dot, lastDot is -1 and the value
        // comes back unchanged, and a trailing dot such as a.b. also returns the value unchanged
        // rather than an empty string.
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 && lastDot < className.length() - 1
            ? className.substring(lastDot + 1)
            : className;
    }

    /**
     * Decides whether the current XPath node test addresses the supplied node.
     *
     * @param name XPath name being tested.
     * @param className Raw class-like value carried by the node model.
     * @param isRoot Lazily computed root flag used only by the synthetic {@code hierarchy} name.
     * @return Whether the node name satisfies the current XPath test.
     */
    public static boolean matchesName(String name, String className, BooleanSupplier isRoot) {
        // The wildcards match every node before any other check; past this point name must be
        // non-null, since name.equals is called on it.
        if ("*".equals(name) || "node()".equals(name)) {
            return true;
        }
        if ("hierarchy".equals(name)) {
            // The root flag is computed only here, so adapters can pass a supplier that is costly
            // or not always meaningful.
            return isRoot.getAsBoolean();
        }
        // A node with no class name gets the simple name *, so it matches only wildcards,
        // hierarchy when it is the root, or a dotted test ending in .* via the next check.
        String simple = className != null ? simpleClassName(className) : "*";
        if (name.equals(simple)) {
            return true;
        }
        // A dotted test is compared by its last segment alone. Example: android.widget.TextView
        // matches a node whose class is com.example.TextView, because both shorten to TextView.
        if (name.contains(".")) {
            return simpleClassName(name).equals(simple);
        }
        return className != null && className.equals(name);
    }

    /**
     * Canonicalizes one accessibility attribute name.
     *
     * @param name Requested attribute name.
     * @return Canonical attribute name, or {@code null} when no alias matches.
     */
    public static String canonicalAttribute(String name) {
        if (name == null) {
            return null;
        }
        // Lowercasing with Locale.ROOT makes matching independent of the default locale and of
        // case, so isClickable, isclickable and CLICKABLE all map to clickable.
        switch (name.toLowerCase(Locale.ROOT)) {
            case TEXT:
                return TEXT;
            case "id":
            case "resourceid":
            case RESOURCE_ID:
                return RESOURCE_ID;
            case "classname":
            case CLASS:
                return CLASS;
            case "packagename":
            case PACKAGE:
                return PACKAGE;
            case "contentdescription":
            case CONTENT_DESC:
                return CONTENT_DESC;
            case "isclickable":
            case CLICKABLE:
                return CLICKABLE;
            case "ischeckable":
            case CHECKABLE:
                return CHECKABLE;
            case "ischecked":
            case CHECKED:
                return CHECKED;
            case "isenabled":
            case ENABLED:
                return ENABLED;
            case "isfocusable":
            case FOCUSABLE:
                return FOCUSABLE;
            case "isfocused":
            case FOCUSED:
                return FOCUSED;
            case "isscrollable":
            case SCROLLABLE:
                return SCROLLABLE;
            case "islongclickable":
            case "longclickable":
            case LONG_CLICKABLE:
                return LONG_CLICKABLE;
            case "ispassword":
            case PASSWORD:
                return PASSWORD;
            case "isselected":
            case SELECTED:
                return SELECTED;
            case "iseditable":
            case EDITABLE:
                return EDITABLE;
            case BOUNDS:
                return BOUNDS;
            case INDEX:
                return INDEX;
            default:
                // Unknown names give null, which adapters return as a missing attribute.
                return null;
        }
    }

    /**
     * Returns the first non-empty text value, falling back to content description.
     *
     * @param text Native accessibility text.
     * @param contentDescription Native content description.
     * @return A non-null text value.
     */
    public static String textAttribute(CharSequence text, CharSequence contentDescription) {
        // Unlike nodeText, an empty text counts as absent here. Example: text "" with description
        // Back gives Back here but "" from nodeText.
        if (text != null && text.length() > 0) {
            return text.toString();
        }
        if (contentDescription != null && contentDescription.length() > 0) {
            return contentDescription.toString();
        }
        return "";
    }

    /**
     * Normalizes the standard accessibility node {@code text()} projection.
     *
     * @param text Native accessibility text.
     * @param contentDescription Native content description.
     * @return Native accessibility text when present, otherwise the content description, or an empty string.
     */
    public static String nodeText(CharSequence text, CharSequence contentDescription) {
        // Only null text falls back to the description; empty text is returned as it is.
        if (text != null) {
            return text.toString();
        }
        if (contentDescription != null) {
            return contentDescription.toString();
        }
        return "";
    }

    /**
     * Formats screen bounds.
     *
     * @param left Left screen coordinate.
     * @param top Top screen coordinate.
     * @param right Right screen coordinate.
     * @param bottom Bottom screen coordinate.
     * @return A rectangle string in {@code [left,top][right,bottom]} form.
     */
    public static String bounds(int left, int top, int right, int bottom) {
        // Example: bounds(0, 0, 1080, 1920) gives [0,0][1080,1920].
        return "[" + left + "," + top + "][" + right + "," + bottom + "]";
    }
}
