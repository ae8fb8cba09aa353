/*
 * Reads a template from its JSON text:
 *
 *   {"templateId", "templateName", "description",
 *    "parameters": [{"name", "type", "direction", "required", "defaultValue", "validationRule",
 *                    "sensitive"}],
 *    "variables": [{"name", "initialValue"}],
 *    "operations": [{"operationType", "parameters": {...}, "description", "guards", "errorHandling"}],
 *    "triggers": [{"triggerId", "type", "config": {...}, "enabled"}],
 *    "applicationInputs": ["name", ...]}
 *
 * An operation parameter written as {"$variable": "name"} is bound to that variable; any other
 * value is a fixed value, with JSON objects and arrays turned into maps and lists.
 */
package soltenix.core.loader;

import soltenix.core.executor.OperationConverter;
import soltenix.core.model.Template;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.TemplateVariable;
import soltenix.interfaces.model.Trigger;
import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.ParameterType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JsonTemplateLoader {

    /** Key of the one-key object that binds a parameter to a variable. */
    public static final String VARIABLE_KEY = "$variable";

    private JsonTemplateLoader() {
    }

    public static Template deserialize(String json) {
        JSONObject root = new JSONObject(json);
        Map<String, TemplateParameter> parameters = new LinkedHashMap<>();
        for (Object item : array(root, "parameters")) {
            JSONObject p = (JSONObject) item;
            String name = p.getString("name");
            parameters.put(name, new TemplateParameter(name,
                    ParameterType.fromName(p.optString("type", "any")),
                    ParameterDirection.fromName(p.optString("direction", "input")),
                    p.optBoolean("required", false), plain(p.opt("defaultValue")),
                    p.optString("validationRule", null), p.optBoolean("sensitive", false)));
        }
        Map<String, TemplateVariable> variables = new LinkedHashMap<>();
        for (Object item : array(root, "variables")) {
            JSONObject v = (JSONObject) item;
            variables.put(v.getString("name"), new TemplateVariable(v.getString("name"), plain(v.opt("initialValue"))));
        }
        List<Operation> operations = new ArrayList<>();
        for (Object item : array(root, "operations")) {
            Operation operation = OperationConverter.toOperation(item);
            if (operation == null) {
                throw new IllegalArgumentException("Operation without operationType: " + item);
            }
            operations.add(operation);
        }
        List<Trigger> triggers = new ArrayList<>();
        for (Object item : array(root, "triggers")) {
            JSONObject t = (JSONObject) item;
            JSONObject config = t.optJSONObject("config");
            triggers.add(new Trigger(t.getString("triggerId"), t.getString("type"),
                    config != null ? config.toMap() : null, t.optBoolean("enabled", true)));
        }
        Set<String> applicationInputs = new LinkedHashSet<>();
        for (Object item : array(root, "applicationInputs")) {
            applicationInputs.add(String.valueOf(item));
        }
        return new Template(root.optString("templateId", null), root.optString("templateName", null),
                root.optString("description", null), operations, parameters, variables, triggers,
                applicationInputs);
    }

    /** A parameter value as written in template JSON. */
    public static ParameterValue deserializeParameterValue(Object value) {
        if (value instanceof ParameterValue) {
            return (ParameterValue) value;
        }
        if (value instanceof JSONObject && ((JSONObject) value).length() == 1
                && ((JSONObject) value).opt(VARIABLE_KEY) instanceof String) {
            return ParameterValue.variable(((JSONObject) value).getString(VARIABLE_KEY));
        }
        if (value instanceof Map && ((Map<?, ?>) value).size() == 1
                && ((Map<?, ?>) value).get(VARIABLE_KEY) instanceof String) {
            return ParameterValue.variable((String) ((Map<?, ?>) value).get(VARIABLE_KEY));
        }
        return ParameterValue.fixed(plain(value));
    }

    /** Names of the template's parameters declared sensitive. */
    public static Set<String> sensitiveParameters(Template template) {
        Set<String> names = new LinkedHashSet<>();
        if (template != null) {
            template.getParameters().values().forEach(p -> {
                if (p.isSensitive()) {
                    names.add(p.getName());
                }
            });
        }
        return names;
    }

    /** Names of the inputs an application fills at run time. */
    public static Set<String> applicationInputs(Template template) {
        return template != null ? new LinkedHashSet<>(template.getApplicationInputs()) : new LinkedHashSet<>();
    }

    private static JSONArray array(JSONObject root, String key) {
        JSONArray array = root.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    /** A JSON value as plain Java: objects as maps, arrays as lists, JSON null as null. */
    public static Object plain(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).toMap();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toList();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
