/*
 * Plans and runs one platform-specific probe operation for a guard condition, then reports how
 * many matches its output variable held. prepare picks a platform, looks up that platform's probe
 * schema, and works out which locator (selector or xpath) its templates reference. run renders the
 * schema parameters, executes the probe as a nested operation, reads and then removes the output
 * variable, and counts the matches. The runtime denial state is rechecked around nearly every
 * step, so a denial at any point turns the plan or outcome into a denied one carrying its failed
 * terminal result. run relies on a plan from prepare.
 */
package soltenix.core.guard;

import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RuntimeDenialState;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.guard.GuardConditionSchema;
import soltenix.interfaces.model.guard.GuardProbeSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuardProbeRunner {

    /**
     * A denial already in force returns a denied plan before any platform or schema lookup
     * happens.
     */
    ProbePlan prepare(ExecutionContext executionContext, String requestedPlatform,
                      String selector, String xpath, GuardConditionSchema schema) {
        StepResult denial = denialResult(executionContext);
        if (denial != null) {
            return ProbePlan.denied(denial);
        }
        String platform = choosePlatform(executionContext, requestedPlatform, selector, xpath, schema);
        GuardProbeSchema probeSchema = schema.getProbe(platform);
        String operationType = probeSchema != null ? probeSchema.getOperationType() : null;
        // With no retained state, a fresh RuntimeDenialState is created only for reserved
        // operation types, so that denyReservedOperation can still be consulted for them.
        RuntimeDenialState state = retainedState(executionContext);
        if (state == null && RuntimeDenialState.isReservedOperation(operationType)) {
            state = new RuntimeDenialState();
        }
        // Because of short-circuit evaluation, denyReservedOperation is called only when the state
        // is not already denied.
        if (state != null && (state.isDenied() || state.denyReservedOperation(operationType))) {
            return ProbePlan.denied(state.toFailedTerminalResult());
        }
        String locatorKey = requiredLocatorKey(probeSchema, platform);
        // The chosen locator is the argument named by the key the templates use; a null key gives
        // a null locator. For example, key "xpath" picks the xpath argument and ignores selector.
        String locator = "selector".equals(locatorKey) ? selector : "xpath".equals(locatorKey) ? xpath : null;
        return new ProbePlan(platform, probeSchema, operationType, locatorKey, locator, null);
    }

    /**
     * A denied plan is returned as a denied outcome before anything runs. Otherwise the probe
     * writes its value into outputVariable, and run reads that value back.
     */
    ProbeOutcome run(ExecutionContext executionContext, ProbePlan plan,
                     Map<String, Object> guardFields, String outputVariable) {
        if (plan.denial != null) {
            return ProbeOutcome.denied(plan.denial);
        }
        StepResult denial = denialResult(executionContext);
        if (denial != null) {
            return ProbeOutcome.denied(denial);
        }
        Operation probeOperation = new Operation(plan.operationType);
        for (Map.Entry<String, Object> entry : plan.probeSchema.getParameters().entrySet()) {
            // Guard fields take precedence over context variables while rendering.
            Object resolved = renderParameter(entry.getValue(), guardFields, executionContext.getVariables());
            denial = denialResult(executionContext);
            if (denial != null) {
                return ProbeOutcome.denied(denial);
            }
            // Null values and blank strings are left out, so the operation never receives that
            // parameter. Non-string values such as maps or lists are kept even when empty.
            if (resolved != null && (!(resolved instanceof String) || !((String) resolved).trim().isEmpty())) {
                probeOperation.setParameterValue(entry.getKey(), ParameterValue.fixed(resolved));
            }
        }
        denial = denialResult(executionContext);
        if (denial != null) {
            return ProbeOutcome.denied(denial);
        }
        StepResult result = executionContext.executeNestedOperations("guards.probe",
                Collections.singletonList(probeOperation));
        denial = denialResult(executionContext);
        if (denial != null) {
            return ProbeOutcome.denied(denial);
        }
        Map<String, Object> variables = executionContext.getVariablesForModification();
        denial = denialResult(executionContext);
        if (denial != null) {
            return ProbeOutcome.denied(denial);
        }
        Object actualValue = variables.get(outputVariable);
        denial = denialResult(executionContext);
        if (denial != null) {
            return ProbeOutcome.denied(denial);
        }
        int matchCount = matchCount(actualValue);
        denial = denialResult(executionContext);
        if (denial != null) {
            return ProbeOutcome.denied(denial);
        }
        // The probe's output is dropped from the shared variables only on this path; the denied
        // returns above leave it in place.
        variables.remove(outputVariable);
        return new ProbeOutcome(result, matchCount, actualValue);
    }

    /**
     * Shared with GuardRecoveryRunner; returns null unless the retained state reports a denial.
     */
    static StepResult denialResult(ExecutionContext executionContext) {
        RuntimeDenialState state = retainedState(executionContext);
        return state != null && state.isDenied() ? state.toFailedTerminalResult() : null;
    }

    /**
     * A state bound to the context wins; a null context or an unbound state falls back to
     * RuntimeDenialState.current().
     */
    private static RuntimeDenialState retainedState(ExecutionContext executionContext) {
        RuntimeDenialState bound = executionContext != null ? executionContext.getRuntimeDenialState() : null;
        return bound != null ? bound : RuntimeDenialState.current();
    }

    /**
     * An explicit platform is trimmed and lower-cased, so " Android " becomes "android", and null
     * means "auto". For "auto" the rules apply in order: a non-blank selector with a browser
     * probe, an Android context with an android probe, a non-blank xpath with an android probe,
     * then the first configured platform when none is "browser", and finally "browser".
     */
    private String choosePlatform(ExecutionContext executionContext, String requestedPlatform,
                                  String selector, String xpath, GuardConditionSchema schema) {
        String platform = requestedPlatform != null ? requestedPlatform.trim().toLowerCase() : "auto";
        if (!"auto".equals(platform)) {
            return platform;
        }
        if (selector != null && !selector.trim().isEmpty() && schema.getProbe("browser") != null) {
            return "browser";
        }
        if (executionContext != null && executionContext.isAndroid() && schema.getProbe("android") != null) {
            return "android";
        }
        if (xpath != null && !xpath.trim().isEmpty() && schema.getProbe("android") != null) {
            return "android";
        }
        if (schema.getProbe("browser") == null && !schema.getProbesByPlatform().isEmpty()) {
            // Which key comes first depends on the iteration order of the map that
            // getProbesByPlatform returns.
            return schema.getProbesByPlatform().keySet().iterator().next();
        }
        return "browser";
    }

    /**
     * Without a schema the key follows the platform: "browser" maps to "selector" and any other
     * platform to "xpath". Otherwise the top-level string parameters are scanned in order. The
     * first one containing ${selector} or ${xpath} decides, with selector checked first within
     * each value. Nested maps and lists are not inspected, and null means no locator is needed.
     */
    private String requiredLocatorKey(GuardProbeSchema probeSchema, String platform) {
        if (probeSchema == null) {
            return "browser".equals(platform) ? "selector" : "xpath";
        }
        for (Object value : probeSchema.getParameters().values()) {
            if (value instanceof String) {
                String template = (String) value;
                if (template.contains("${selector}")) {
                    return "selector";
                }
                if (template.contains("${xpath}")) {
                    return "xpath";
                }
            }
        }
        return null;
    }

    /**
     * Maps are rendered recursively, with their keys turned into strings, and lists element by
     * element. Other non-string values come back unchanged.
     */
    private Object renderParameter(Object template, Map<String, Object> fields,
                                   Map<String, Object> variables) {
        if (template instanceof Map) {
            LinkedHashMap<String, Object> rendered = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) template).entrySet()) {
                rendered.put(String.valueOf(entry.getKey()),
                        renderParameter(entry.getValue(), fields, variables));
            }
            return rendered;
        }
        if (template instanceof List) {
            ArrayList<Object> rendered = new ArrayList<Object>();
            for (Object value : (List<?>) template) {
                rendered.add(renderParameter(value, fields, variables));
            }
            return rendered;
        }
        if (!(template instanceof String)) {
            return template;
        }
        String text = (String) template;
        // A string that is exactly one placeholder, such as "${count}", returns the raw object so
        // its type is kept. A field wins whenever its key is present, even if its value is null.
        if (text.startsWith("${") && text.endsWith("}") && text.indexOf("${", 2) < 0) {
            String name = text.substring(2, text.length() - 1);
            return fields.containsKey(name) ? fields.get(name) : variables.get(name);
        }
        // Mixed text is substituted fields first, then variables, with null replaced by an empty
        // string. For example, "${a}-${b}" with field a=1 and variable b=x becomes "1-x". Unknown
        // placeholders remain as written.
        String result = text;
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String token = "${" + field.getKey() + "}";
            if (result.contains(token)) {
                Object value = field.getValue();
                result = result.replace(token, value != null ? String.valueOf(value) : "");
            }
        }
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            String token = "${" + variable.getKey() + "}";
            if (result.contains(token)) {
                result = result.replace(token, variable.getValue() == null ? ""
                        : String.valueOf(variable.getValue()));
            }
        }
        return result;
    }

    /**
     * A list counts as its size, so an empty list gives 0. Any other non-null value counts as 1,
     * and null counts as 0.
     */
    private int matchCount(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).size();
        }
        return value == null ? 0 : 1;
    }

    /**
     * Immutable result of prepare. A denied plan has only the denial set and every other field
     * null.
     */
    static final class ProbePlan {
        private final String platform;
        private final GuardProbeSchema probeSchema;
        private final String operationType;
        private final String locatorKey;
        private final String locator;
        private final StepResult denial;

        private ProbePlan(String platform, GuardProbeSchema probeSchema, String operationType,
                          String locatorKey, String locator, StepResult denial) {
            this.platform = platform;
            this.probeSchema = probeSchema;
            this.operationType = operationType;
            this.locatorKey = locatorKey;
            this.locator = locator;
            this.denial = denial;
        }

        private static ProbePlan denied(StepResult denial) {
            return new ProbePlan(null, null, null, null, null, denial);
        }

        StepResult getDenial() {
            return denial;
        }

        String getPlatform() {
            return platform;
        }

        GuardProbeSchema getProbeSchema() {
            return probeSchema;
        }

        String getLocatorKey() {
            return locatorKey;
        }

        String getLocator() {
            return locator;
        }
    }

    /**
     * Result of run. A denied outcome carries the denial as its result, with 0 matches and a null
     * actual value.
     */
    static final class ProbeOutcome {
        private final StepResult result;
        private final int matchCount;
        private final Object actualValue;

        ProbeOutcome(StepResult result, int matchCount, Object actualValue) {
            this.result = result;
            this.matchCount = matchCount;
            this.actualValue = actualValue;
        }

        private static ProbeOutcome denied(StepResult denial) {
            return new ProbeOutcome(denial, 0, null);
        }

        StepResult getResult() {
            return result;
        }

        int getMatchCount() {
            return matchCount;
        }

        Object getActualValue() {
            return actualValue;
        }
    }
}
