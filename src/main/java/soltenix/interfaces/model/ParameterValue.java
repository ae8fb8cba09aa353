/*
 * One operation parameter binding: either a fixed value written in the template (which may still
 * hold ${...} expressions or nested operations) or a reference to a variable by name, whose value
 * is that name.
 */
package soltenix.interfaces.model;

public class ParameterValue {

    private final Object value;
    private final String variableName;

    private ParameterValue(Object value, String variableName) {
        this.value = value;
        this.variableName = variableName;
    }

    public static ParameterValue fixed(Object value) {
        return new ParameterValue(value, null);
    }

    public static ParameterValue variable(String variableName) {
        return new ParameterValue(variableName, variableName);
    }

    public boolean isVariableReference() {
        return variableName != null;
    }

    public boolean isFixedValue() {
        return variableName == null;
    }

    public Object getValue() {
        return value;
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public String toString() {
        return isVariableReference() ? "${" + variableName + "}" : String.valueOf(value);
    }
}
