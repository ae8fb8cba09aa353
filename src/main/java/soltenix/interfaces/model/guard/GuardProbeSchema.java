/*
 * How one platform probes a guard condition: the operation type to run and its parameter
 * templates, which hold ${...} guard fields rendered before the probe runs.
 */
package soltenix.interfaces.model.guard;

import java.util.Map;

public class GuardProbeSchema {

    private final String operationType;
    private final Map<String, Object> parameters;

    public GuardProbeSchema(String operationType, Map<String, Object> parameters) {
        this.operationType = operationType;
        this.parameters = parameters;
    }

    public String getOperationType() { return operationType; }
    public Map<String, Object> getParameters() { return parameters; }
}
