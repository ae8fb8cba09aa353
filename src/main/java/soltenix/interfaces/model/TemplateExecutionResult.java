/*
 * What one template run returns to its caller: the template's id and name, success, time taken,
 * the output values, the error message of a failed run and warnings. The builder also takes the
 * input values and step results that callers hand it, and keeps neither.
 */
package soltenix.interfaces.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateExecutionResult {

    private String templateId;
    private String templateName;
    private boolean success;
    private long executionTime;
    private Map<String, Object> outputValues = new LinkedHashMap<>();
    private String errorMessage;
    private List<String> warnings = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getTemplateId() { return templateId; }
    public String getTemplateName() { return templateName; }
    public boolean isSuccess() { return success; }
    public long getExecutionTime() { return executionTime; }
    public Map<String, Object> getOutputs() { return outputValues; }
    public String getErrorMessage() { return errorMessage; }
    public List<String> getWarnings() { return warnings; }

    public static final class Builder {
        private final TemplateExecutionResult result = new TemplateExecutionResult();

        public Builder templateId(String templateId) { result.templateId = templateId; return this; }
        public Builder templateName(String templateName) { result.templateName = templateName; return this; }
        public Builder success(boolean success) { result.success = success; return this; }
        public Builder executionTime(long executionTime) { result.executionTime = executionTime; return this; }
        public Builder inputValues(Map<String, Object> values) { return this; }
        public Builder outputValues(Map<String, Object> values) { result.outputValues = values; return this; }
        public Builder errorMessage(String errorMessage) { result.errorMessage = errorMessage; return this; }
        public Builder warnings(List<String> warnings) { result.warnings = warnings; return this; }
        public Builder stepResults(List<StepResult> stepResults) { return this; }

        public TemplateExecutionResult build() {
            return result;
        }
    }
}
