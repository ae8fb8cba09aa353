/*
 * Decides what executors may show of parameter and variable values, using the Task that owns the
 * execution context and the rules in RunTraceRecorder. parameter and variable give masked views
 * for messages, consoleOutput and text scrub output and error text, and knownValues collects the
 * text of sensitive variables so it can be cut out wherever it appears. A context that is not an
 * ExecutionContext leaves both fields null, and the variable map is then empty; a context whose
 * owner is not a Task leaves task null.
 */
package soltenix.core.executor;

import soltenix.core.model.Task;
import soltenix.core.trace.RunTraceRecorder;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Redaction helpers shared by executors for console output and failure messages.
 */
final class ExecutorDiagnostics {
    /**
     * Shared mask text; sensitive(String) also compares against it to tell whether
     * RunTraceRecorder masked a value.
     */
    static final String MASK = "<redacted>";

    private final ExecutionContext context;
    private final Task task;

    ExecutorDiagnostics(Object executionContext) {
        context = executionContext instanceof ExecutionContext
                ? (ExecutionContext) executionContext : null;
        Object owner = context == null ? null : context.getTask();
        task = owner instanceof Task ? (Task) owner : null;
    }

    boolean sensitive(String path) {
        // A name counts as sensitive when RunTraceRecorder replaces a probe value for it with
        // MASK.
        return MASK.equals(RunTraceRecorder.diagnosticValue(task, path, "diagnostic sample"));
    }

    boolean sensitive(ParameterValue binding) {
        // A binding is sensitive if RunTraceRecorder flags it directly or any variable root it
        // refers to is sensitive by name.
        return RunTraceRecorder.sensitiveBinding(task, binding, variables())
                || RunTraceRecorder.bindingRoots(binding).stream().anyMatch(this::sensitive);
    }

    Object parameter(Operation operation, String name, Object value) {
        return sensitive(operation.getParameterValue(name)) ? MASK : variable(name, value);
    }

    Object variable(String name, Object value) {
        return RunTraceRecorder.diagnosticValue(task, name, value);
    }

    Map<String, Object> variableMap() {
        Map<String, Object> projected = new LinkedHashMap<>();
        variables().forEach((name, value) -> projected.put(name, variable(name, value)));
        return projected;
    }

    void recordAssignment(String name, boolean expressionSensitive) {
        RunTraceRecorder.recordAssignment(task, name, expressionSensitive);
    }

    String consoleOutput(Operation operation, String text) {
        // Masks the whole message when its binding or the name "message" is sensitive; otherwise
        // only the known sensitive values are removed from the text.
        if (sensitive(operation.getParameterValue("message")) || sensitive("message")) {
            return MASK;
        }
        return FailureDiagnostics.redactFullText(text, knownValues());
    }

    String text(String value) {
        return FailureDiagnostics.redact(value, knownValues());
    }

    String failure(Throwable throwable) {
        return text(FailureDiagnostics.describe(throwable));
    }

    private Map<String, Object> variables() {
        return context == null ? Map.of() : context.getVariables();
    }

    private Set<String> knownValues() {
        Set<String> values = new HashSet<>();
        variables().forEach((name, value) -> {
            // Only scalar values are collected, as their toString form; maps, lists and other
            // objects held by sensitive variables are not added.
            if (sensitive(name) && (value instanceof CharSequence || value instanceof Number
                    || value instanceof Boolean)) {
                values.add(value.toString());
            }
        });
        return values;
    }
}
