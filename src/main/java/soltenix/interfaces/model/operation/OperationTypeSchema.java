/* Registered description of one operation type: display name, description, category, platforms and executor class. */
package soltenix.interfaces.model.operation;

import java.util.ArrayList;
import java.util.List;

public class OperationTypeSchema {

    /**
     * Every string field stays null until its builder method is called.
     */
    private String operationType;
    private String displayName;
    private String description;
    private String category;
    /**
     * addPlatform appends in call order and keeps duplicates, because the list does no checking.
     */
    private final List<String> platforms = new ArrayList<>();
    private String executorClass;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * operationType, category and platforms have no getters in this class, so only these three
     * values can be read from outside.
     */
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public String getExecutorClass() { return executorClass; }

    public static final class Builder {
        /**
         * build returns this same instance each time, so further builder calls, including
         * addPlatform, change a schema that was already built.
         */
        private final OperationTypeSchema schema = new OperationTypeSchema();

        public Builder operationType(String operationType) { schema.operationType = operationType; return this; }
        public Builder displayName(String displayName) { schema.displayName = displayName; return this; }
        public Builder description(String description) { schema.description = description; return this; }
        public Builder category(String category) { schema.category = category; return this; }
        public Builder addPlatform(String platform) { schema.platforms.add(platform); return this; }
        public Builder executorClass(String executorClass) { schema.executorClass = executorClass; return this; }

        public OperationTypeSchema build() {
            return schema;
        }
    }
}
