/* Declared shape of one operation parameter: name, type, whether required, default and allowed values. */
package soltenix.interfaces.model.operation;

import soltenix.interfaces.model.enums.ParameterType;

import java.util.List;

public class OperationParameterSchema {

    private String name;
    /**
     * Stays ANY unless type is called, and calling type(null) stores null.
     */
    private ParameterType type = ParameterType.ANY;
    /**
     * A parameter is optional unless required(true) is called.
     */
    private boolean required;
    private String description;
    private Object defaultValue;
    /**
     * Both allowedTypes and enumValues stay null until they are set, and the builder stores the
     * caller's lists without copying them.
     */
    private List<ParameterType> allowedTypes;
    private List<String> enumValues;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * One instance is filled in place, so build hands back the same object each time and any
         * later builder call changes it too.
         */
        private final OperationParameterSchema schema = new OperationParameterSchema();

        public Builder name(String name) { schema.name = name; return this; }
        public Builder type(ParameterType type) { schema.type = type; return this; }
        public Builder required(boolean required) { schema.required = required; return this; }
        public Builder description(String description) { schema.description = description; return this; }
        public Builder defaultValue(Object defaultValue) { schema.defaultValue = defaultValue; return this; }
        public Builder allowedTypes(List<ParameterType> allowedTypes) { schema.allowedTypes = allowedTypes; return this; }
        public Builder enumValues(List<String> enumValues) { schema.enumValues = enumValues; return this; }

        public OperationParameterSchema build() {
            return schema;
        }
    }
}
