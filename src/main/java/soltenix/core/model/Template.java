/*
 * A task template: id, name, description, its operations in order, declared parameters and
 * variables, triggers, and the names of inputs the application fills at run time, which are
 * treated as sensitive.
 */
package soltenix.core.model;

import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.TemplateVariable;
import soltenix.interfaces.model.Trigger;
import soltenix.interfaces.model.enums.ParameterDirection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collections are stored as given, not copied. Changes made by the caller, or through the getters,
 * change the template. Only null arguments are replaced, by empty collections.
 */
public class Template {

    private final String templateId;
    private final String templateName;
    private final String description;
    private final List<Operation> operations;
    private final Map<String, TemplateParameter> parameters;
    private final Map<String, TemplateVariable> variables;
    private final List<Trigger> triggers;
    private final Set<String> applicationInputs;

    /** A template built in code, with a generated id. */
    public Template(String templateName, List<Operation> operations, Map<String, TemplateParameter> parameters,
            Map<String, TemplateVariable> variables, String description) {
        // The generated id is "template_" followed by a random UUID, so two templates built this
        // way with the same name still get different ids. Triggers and application inputs start
        // empty.
        this("template_" + UUID.randomUUID(), templateName, description, operations, parameters, variables,
                null, null);
    }

    public Template(String templateId, String templateName, String description, List<Operation> operations,
            Map<String, TemplateParameter> parameters, Map<String, TemplateVariable> variables,
            List<Trigger> triggers, Set<String> applicationInputs) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.description = description;
        // Null lists, maps and sets become empty ones, so none of the getters ever returns null
        // and callers can loop over them without checks.
        this.operations = operations != null ? operations : new ArrayList<>();
        this.parameters = parameters != null ? parameters : new LinkedHashMap<>();
        this.variables = variables != null ? variables : new LinkedHashMap<>();
        this.triggers = triggers != null ? triggers : new ArrayList<>();
        this.applicationInputs = applicationInputs != null ? applicationInputs : new LinkedHashSet<>();
    }

    /** INPUT and INOUT parameters. */
    public Map<String, TemplateParameter> getInputParameters() {
        // Builds a new map on each call, in the parameters' declared order. Whether a parameter
        // counts as input is decided by its own isInput.
        Map<String, TemplateParameter> inputs = new LinkedHashMap<>();
        parameters.forEach((name, parameter) -> {
            if (parameter.isInput()) {
                inputs.put(name, parameter);
            }
        });
        return inputs;
    }

    /** OUTPUT and INOUT parameters. */
    public Map<String, TemplateParameter> getOutputParameters() {
        Map<String, TemplateParameter> outputs = new LinkedHashMap<>();
        parameters.forEach((name, parameter) -> {
            // Any direction other than INPUT counts as output. For parameters a INPUT, b OUTPUT
            // and c INOUT, this returns b and c, so c appears in both this map and the input map.
            if (parameter.getDirection() != ParameterDirection.INPUT) {
                outputs.put(name, parameter);
            }
        });
        return outputs;
    }

    /**
     * Zero for a template built with null or empty operations.
     */
    public int getOperationCount() {
        return operations.size();
    }

    public String getTemplateId() { return templateId; }
    public String getTemplateName() { return templateName; }
    public String getDescription() { return description; }
    public List<Operation> getOperations() { return operations; }
    public Map<String, TemplateParameter> getParameters() { return parameters; }
    public Map<String, TemplateVariable> getVariables() { return variables; }
    public List<Trigger> getTriggers() { return triggers; }
    public Set<String> getApplicationInputs() { return applicationInputs; }
}
