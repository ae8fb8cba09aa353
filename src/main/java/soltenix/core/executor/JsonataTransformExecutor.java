/*
 * Evaluates a JSONata expression against step data. Parameters are resolved deeply against the
 * context's variables, and data and expression are read as required values. The input is
 * normalized into plain Maps and Lists, and strings that look like JSON documents are parsed
 * first. After the expression is compiled and evaluated, the output is normalized back so that the
 * JSONata null sentinel becomes Java null. The result is stored under outputVariable when one is
 * named and is also returned in the result data under "result". JException,
 * IllegalArgumentException and other exceptions each produce a differently worded failure.
 */
package soltenix.core.executor;

import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.JsonObjects;

import com.dashjoin.jsonata.JException;
import com.dashjoin.jsonata.Jsonata;
import com.dashjoin.jsonata.json.Json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transform JSON data with a JSONata expression.
 */
public class JsonataTransformExecutor extends BaseStepExecutor {

    @Override
    protected String getOperationTypeIdentifier() {
        return "jsonata.transform";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        ExecutorDiagnostics diag = new ExecutorDiagnostics(context);
        try {
            if (!(context instanceof ExecutionContext)) {
                return StepResult.failure("Invalid execution context");
            }

            ExecutionContext exec = (ExecutionContext) context;
            Operation operation = step.getOperation();
            Map<String, Object> params = operation.resolveParametersDeep(exec.getVariables());

            Object data = getRequiredParam(params, "data");
            String expression = getRequiredStringParam(params, "expression");
            // A non-String outputVariable throws ClassCastException, which the generic handler
            // below turns into a failure.
            String outputVariable = (String) params.get("outputVariable");

            Log.info("JsonataTransformExecutor", "data parameter type: " + (data != null ? data.getClass().getName() : "null"));
            Log.info("JsonataTransformExecutor", "expression: %s", diag.parameter(operation, "expression", expression));
            Log.info("JsonataTransformExecutor", "outputVariable: " + outputVariable);
            // If either input is flagged as sensitive, the logged result is masked and the
            // assignment is recorded as redacted.
            boolean redact = diag.sensitive(operation.getParameterValue("data"))
                    || diag.sensitive(operation.getParameterValue("expression"));

            Object input = normalizeInput(data, diag);
            // The expression is compiled again on every execution.
            Jsonata jsonata = Jsonata.jsonata(expression);
            Object result = normalizeOutput(jsonata.evaluate(input));

            Log.info("JsonataTransformExecutor", "result type: " + (result != null ? result.getClass().getName() : "null"));
            Log.info("JsonataTransformExecutor", "result value: %s", redact ? "<redacted>" : diag.variable(outputVariable, result));
            // With a null or empty name the result is only returned, never stored.
            if (outputVariable != null && !outputVariable.isEmpty()) {
                exec.setVariable(outputVariable, result);
                diag.recordAssignment(outputVariable, redact);
            }

            // The "result" entry is present even when the result is null.
            Map<String, Object> resultData = new HashMap<>();
            resultData.put("result", result);
            return StepResult.success("JSON transformation succeeded", resultData);

        } catch (JException e) {
            Log.warn("JsonataTransformExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure("JSONata execution failed: " + diag.text(e.getDetailedErrorMessage()));
        } catch (IllegalArgumentException e) {
            Log.warn("JsonataTransformExecutor", "Failure: %s", diag.failure(e));
            return StepResult.failure(diag.text(e.getMessage()));
        } catch (Exception e) {
            Log.error("JsonataTransformExecutor", "Execution failed: " + diag.failure(e));
            return StepResult.failure("JSON transformation failed: " + diag.text(e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    private Object normalizeInput(Object value, ExecutorDiagnostics diag) {
        if (value == null) return null;
        if (value instanceof String) {
            String raw = (String) value;
            String trimmed = raw.trim();
            // Only trimmed text wrapped in {} or [] is parsed, and the parsed tree is normalized
            // again. Example: "{oops}" looks like JSON but fails to parse, so the original
            // untrimmed string is evaluated as text.
            if (looksLikeJsonDocument(trimmed)) {
                try {
                    return normalizeInput(Json.parseJson(trimmed), diag);
                } catch (RuntimeException e) {
                    Log.warn("JsonataTransformExecutor", "String input looks like JSON but could not be parsed; evaluating it as plain text: " + diag.failure(e));
                    return raw;
                }
            }
            return raw;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> normalized = new LinkedHashMap<>();
            // Entries go into a LinkedHashMap in the order JsonObjects.keys yields them.
            for (String key : JsonObjects.keys(object)) {
                normalized.put(key, normalizeInput(object.opt(key), diag));
            }
            return normalized;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> normalized = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                normalized.add(normalizeInput(array.opt(i), diag));
            }
            return normalized;
        }
        if (value instanceof Map) {
            Map<String, Object> normalized = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                // Keys are turned into strings with String.valueOf, so an Integer key 1 becomes
                // "1".
                normalized.put(String.valueOf(entry.getKey()), normalizeInput(entry.getValue(), diag));
            }
            return normalized;
        }
        if (value instanceof Collection) {
            List<Object> normalized = new ArrayList<>();
            for (Object item : (Collection<Object>) value) {
                normalized.add(normalizeInput(item, diag));
            }
            return normalized;
        }
        // Reflection also handles primitive arrays such as int[], which the Collection check above
        // does not catch.
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> normalized = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                normalized.add(normalizeInput(Array.get(value, i), diag));
            }
            return normalized;
        }
        // JSONObject.NULL matches none of the container checks above, so it reaches this point and
        // becomes Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Object normalizeOutput(Object value) {
        // JSONata's null sentinel is mapped to null at every depth, because maps and collections
        // are rebuilt recursively with the same call.
        if (value == Jsonata.NULL_VALUE) {
            return null;
        }
        if (value instanceof Map) {
            Map<Object, Object> normalized = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                normalized.put(entry.getKey(), normalizeOutput(entry.getValue()));
            }
            return normalized;
        }
        if (value instanceof Collection) {
            List<Object> normalized = new ArrayList<>();
            for (Object item : (Collection<Object>) value) {
                normalized.add(normalizeOutput(item));
            }
            return normalized;
        }
        return value;
    }

    /**
     * Only the first and last characters are checked. A match still has to be parsed to count as
     * JSON.
     */
    private boolean looksLikeJsonDocument(String value) {
        return (value.startsWith("{") && value.endsWith("}")) || (value.startsWith("[") && value.endsWith("]"));
    }

    @Override
    public String getDescription() {
        return "jsonata.transform - transform JSON data with a JSONata expression";
    }
}
