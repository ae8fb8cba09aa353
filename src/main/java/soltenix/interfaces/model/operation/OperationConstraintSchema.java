/* Cross-parameter rules of an operation type: groups of which one is required, and nested-operation parameters. */
package soltenix.interfaces.model.operation;

import java.util.ArrayList;
import java.util.List;

public class OperationConstraintSchema {

    /**
     * Each inner list is one group of parameter names, and at least one name in the group is
     * required; List.of makes each group immutable and throws on a null name.
     */
    private final List<List<String>> oneOfRequired = new ArrayList<>();
    /**
     * Not final because the builder replaces it, and it holds the caller's list itself, not a
     * copy.
     */
    private List<String> nestedOperations = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * build returns this same instance, so builder calls made after build still change the
         * built schema.
         */
        private final OperationConstraintSchema schema = new OperationConstraintSchema();

        public Builder addOneOfRequired(String... parameterNames) {
            schema.oneOfRequired.add(List.of(parameterNames));
            return this;
        }

        public Builder nestedOperations(List<String> parameterNames) {
            schema.nestedOperations = parameterNames;
            return this;
        }

        public OperationConstraintSchema build() {
            return schema;
        }
    }
}
