/*
 * One declared template parameter: name, type, direction, whether it is required, its default
 * value, an optional validation rule expression, and whether its value is sensitive.
 */
package soltenix.interfaces.model;

import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.ParameterType;

public class TemplateParameter {

    private final String name;
    private final ParameterType type;
    private final ParameterDirection direction;
    private final boolean required;
    private final Object defaultValue;
    private final String validationRule;
    private final boolean sensitive;

    public TemplateParameter(String name, ParameterType type, ParameterDirection direction, boolean required,
            Object defaultValue, String validationRule, boolean sensitive) {
        this.name = name;
        this.type = type != null ? type : ParameterType.ANY;
        this.direction = direction != null ? direction : ParameterDirection.INPUT;
        this.required = required;
        this.defaultValue = defaultValue;
        this.validationRule = validationRule;
        this.sensitive = sensitive;
    }

    /** INPUT and INOUT parameters are read by the template. */
    public boolean isInput() {
        return direction != ParameterDirection.OUTPUT;
    }

    public String getName() { return name; }
    public ParameterType getType() { return type; }
    public ParameterDirection getDirection() { return direction; }
    public boolean isRequired() { return required; }
    public Object getDefaultValue() { return defaultValue; }
    public String getValidationRule() { return validationRule; }
    public boolean isSensitive() { return sensitive; }
}
