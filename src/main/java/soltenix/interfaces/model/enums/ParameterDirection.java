/* Whether a template parameter is read by the template, written by it, or both. */
package soltenix.interfaces.model.enums;

public enum ParameterDirection {
    INPUT, OUTPUT, INOUT;

    /** The direction named by the text, ignoring case; INPUT when the text names none. */
    public static ParameterDirection fromName(String name) {
        for (ParameterDirection direction : values()) {
            if (direction.name().equalsIgnoreCase(name)) {
                return direction;
            }
        }
        return INPUT;
    }
}
