/*
 * The XPath axes a location step can name. fromName maps the spelling used before "::" to a
 * constant, case-insensitively like the lexer's keyword check, and gives null for an unknown
 * name so the parser can report it.
 */
package soltenix.interfaces.xpath;

/**
 * XPath axis of a location step.
 */
public enum XPathAxis {
    CHILD("child"),
    PARENT("parent"),
    ANCESTOR("ancestor"),
    ANCESTOR_OR_SELF("ancestor-or-self"),
    DESCENDANT("descendant"),
    DESCENDANT_OR_SELF("descendant-or-self"),
    FOLLOWING("following"),
    PRECEDING("preceding"),
    FOLLOWING_SIBLING("following-sibling"),
    PRECEDING_SIBLING("preceding-sibling"),
    SELF("self"),
    ATTRIBUTE("attribute"),
    NAMESPACE("namespace");

    private final String axisName;

    XPathAxis(String axisName) {
        this.axisName = axisName;
    }

    /**
     * Looks up an axis by its XPath name.
     *
     * @param name axis name such as "following-sibling"
     * @return matching axis, or {@code null} when the name is unknown
     */
    public static XPathAxis fromName(String name) {
        for (XPathAxis axis : values()) {
            if (axis.axisName.equalsIgnoreCase(name)) {
                return axis;
            }
        }
        return null;
    }
}
