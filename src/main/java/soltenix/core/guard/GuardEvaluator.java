/*
 * Checks a step's precondition or postcondition list, taken from its operation's guards, one
 * condition at a time and stops at the first condition that fails. Each condition is resolved
 * against the context variables, looked up in a schema, probed through GuardProbeRunner and judged
 * by GuardComparator. A browser selector may be swapped for the step's healing override or
 * repaired by the recovery hook. Each failure becomes a StepResult with error flags and redacted
 * probe reports, and goes to GuardRecoveryRunner with a callback that evaluates the phase again
 * with recovery disallowed. Progress is published into the context variables, and a denial from
 * the probe runner is checked between most steps and then returned instead of any other result.
 */
package soltenix.core.guard;

import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.trace.RunTraceRecorder;
import soltenix.core.util.OperationDisplaySupport;
import soltenix.interfaces.config.OperationPlatforms;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.healing.BrowserGuardLocator;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.OperationGuardCondition;
import soltenix.interfaces.model.OperationGuards;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.model.guard.GuardConditionSchema;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.interfaces.util.ParameterResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Evaluates operation-level guard conditions around regular step execution.
 */
public final class GuardEvaluator {

    /**
     * Holds the list of per-condition probe snapshots in the context variables. It is rewritten
     * after every decided condition and once more when all conditions pass, so later steps can
     * read what the last guard evaluation saw.
     */
    private static final String GUARD_PROBE_VARIABLE = "__last_guard_probe";
    /**
     * Holds the phase value ("preconditions" or "postconditions") of the evaluation in progress.
     * It is written just before the first condition is probed.
     */
    private static final String GUARD_PROBE_PHASE_VARIABLE = "__last_guard_phase";

    private final GuardSchemaProvider schemaProvider;
    private final GuardValueResolver valueResolver;
    private final GuardProbeRunner probeRunner;
    private final GuardComparator comparator;
    private final GuardRecoveryRunner recoveryRunner;

    /**
     * Only the schema provider is supplied from outside, and it is required because every
     * condition's type is looked up through it. The other four collaborators are built per
     * evaluator.
     */
    public GuardEvaluator(GuardSchemaProvider schemaProvider) {
        if (schemaProvider == null) {
            throw new IllegalArgumentException("Guard schema provider is required");
        }
        this.schemaProvider = schemaProvider;
        this.valueResolver = new GuardValueResolver();
        this.probeRunner = new GuardProbeRunner();
        this.comparator = new GuardComparator();
        this.recoveryRunner = new GuardRecoveryRunner();
    }

    /**
     * This is the public entry point, and it allows recovery. Only the re-evaluation started from
     * failOrRecover passes false.
     */
    public GuardEvaluationResult evaluate(Step step, ExecutionContext executionContext, GuardPhase phase) {
        return evaluate(step, executionContext, phase, true);
    }

    /**
     * Returns passed when the operation has no guards or the phase list is null or empty.
     * Otherwise it walks the conditions in list order and returns at the first one that fails
     * validation, fails its probe or fails its comparison.
     */
    private GuardEvaluationResult evaluate(Step step, ExecutionContext executionContext,
                                           GuardPhase phase, boolean allowRecovery) {
        // The denial check runs first, so a denied context never reads guards or writes variables.
        GuardEvaluationResult immediateDenial = deniedGuard(executionContext);
        if (immediateDenial != null) {
            return immediateDenial;
        }
        Operation operation = step.getOperation();
        OperationGuards guards = operation != null ? operation.getGuards() : null;
        if (guards == null) {
            return GuardEvaluationResult.passed();
        }

        List<OperationGuardCondition> conditions = phase == GuardPhase.PRECONDITION
                ? guards.getPreconditions()
                : guards.getPostconditions();
        if (conditions == null || conditions.isEmpty()) {
            return GuardEvaluationResult.passed();
        }

        // The live variable map is written directly, so the phase and probe-snapshot variables set
        // below stay visible in the context after evaluation.
        Map<String, Object> variables = executionContext.getVariablesForModification();
        Object taskObj = executionContext.getTask();
        Task task = taskObj instanceof Task ? (Task) taskObj : null;
        // Gathers the string values of variables the trace recorder would redact. Any of those
        // values that shows up in a condition name, type, selector or message is then masked in
        // diagnostics.
        Set<String> sensitiveSamples = new HashSet<>();
        variables.forEach((name, value) -> {
            if (value instanceof String && isSensitiveVariable(task, name)) {
                sensitiveSamples.add((String) value);
            }
        });
        String failAction = phase == GuardPhase.PRECONDITION
                ? guards.getOnPreconditionFail()
                : guards.getOnPostconditionFail();
        // A missing or blank action means raiseerror, the only action accepted,
        // case-insensitively. Any other value fails the phase before a condition is probed, with
        // an empty probe list.
        if (failAction == null || failAction.trim().isEmpty()) {
            failAction = "raiseerror";
        }
        if (!"raiseerror".equalsIgnoreCase(failAction)) {
            return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                    createFailure(step, guards, phase, "GUARD_UNSUPPORTED_ACTION",
                            "Unsupported guard failure action: " + failAction, new ArrayList<GuardProbeReport>(),
                            sensitiveSamples));
        }

        List<GuardProbeReport> probes = new ArrayList<>();
        // The step's healing override for its element replaces a guard selector further down, but
        // only when that guard targets the same element as the step.
        String overrideSelector = BrowserGuardLocator.selector(step.getHealingOverrides().get("element"));
        // A base selector exists only for browser operations whose original element parameter is a
        // fixed value. Otherwise null is passed to the match check below.
        ParameterValue elementParam = OperationPlatforms.isBrowser(operation.getOperationType())
                ? step.getOriginalOperation().getParameterValue("element") : null;
        String baseSelector = elementParam != null && elementParam.isFixedValue()
                ? BrowserGuardLocator.selector(elementParam.getValue()) : null;
        immediateDenial = deniedGuard(executionContext);
        if (immediateDenial != null) {
            return immediateDenial;
        }
        variables.put(GUARD_PROBE_PHASE_VARIABLE, phase.value());
        // Every failure path inside the loop returns, so the loop only runs to the end when each
        // condition has passed.
        for (int index = 0; index < conditions.size(); index++) {
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            OperationGuardCondition condition = conditions.get(index);
            GuardProbeReport probe = new GuardProbeReport();
            probe.put("index", index);
            probe.put("phase", phase.value());
            probe.put("name", condition != null
                    ? FailureDiagnostics.redact(condition.getName(), sensitiveSamples) : null);
            // A null entry gets a probe with only its index, phase, a null name and passed false,
            // and fails as an invalid condition.
            if (condition == null) {
                probe.put("passed", false);
                probes.add(probe);
                updateProbeVariable(variables, probes);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase, "GUARD_INVALID_CONDITION",
                                "Guard condition must not be null", probes, sensitiveSamples));
            }

            String type = valueResolver.resolveString(condition.getType(), variables);
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            // A blank type falls back to element.exists, which also turns on the browser polling
            // further down.
            if (type == null || type.trim().isEmpty()) {
                type = "element.exists";
            }
            GuardConditionSchema schema = schemaProvider.getSchema(type);
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            // An unknown type records the redacted type and fails without probing.
            if (schema == null) {
                probe.put("passed", false);
                probe.put("type", FailureDiagnostics.redact(type, sensitiveSamples));
                probes.add(probe);
                updateProbeVariable(variables, probes);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase, "GUARD_UNSUPPORTED_CONDITION_TYPE",
                                "Unsupported guard condition type: " + type, probes, sensitiveSamples));
            }

            // An empty platform becomes "auto". Later browser decisions use the platform chosen by
            // the probe plan, not this raw value.
            String platform = valueResolver.resolveString(condition.getPlatform(), variables);
            if (platform == null || platform.trim().isEmpty()) {
                platform = "auto";
            }
            String selector = valueResolver.resolveString(condition.getSelector(), variables);
            // When the guard targets the step's own element and a healing override exists, the
            // guard probes the overridden selector. For example, a guard selector equal to the
            // fixed element gets replaced, while a different selector is kept.
            boolean sameAsBase = BrowserGuardLocator.matches(platform, selector, baseSelector);
            if (sameAsBase && overrideSelector != null) {
                selector = overrideSelector;
            }
            String xpath = valueResolver.resolveString(condition.getXpath(), variables);
            GuardProbeRunner.ProbePlan plan = probeRunner.prepare(executionContext, platform,
                    selector, xpath, schema);
            StepResult planDenial = plan.getDenial();
            // A denial carried by the plan is returned as is, with no probe report and no
            // recovery.
            if (planDenial != null) {
                return GuardEvaluationResult.failed(planDenial);
            }
            RuntimeExecutionControl runtimeControl = executionContext.getRuntimeExecutionControl();
            // A guard that targets the step's own element is bound to the step's browser;
            // otherwise the selector may be repaired by the recovery hook.
            ParameterValue boundBrowser = operation.getParameterValue("browser");
            Object guardBrowser = null;
            // Binding applies only when the guard shares the step's element and the operation has
            // a browser parameter. Healing applies to a non-null selector when a recovery hook
            // exists, unless the selector was already taken from the healing override. Both take
            // effect only when the plan's platform is browser.
            boolean bindToBrowser = sameAsBase && boundBrowser != null;
            boolean healSelector = (!sameAsBase || overrideSelector == null)
                    && selector != null && runtimeControl != null
                    && runtimeControl.getStepRecoveryHook() != null;
            if ("browser".equals(plan.getPlatform())
                    && (bindToBrowser || healSelector)) {
                if (bindToBrowser) {
                    guardBrowser = ParameterResolver.resolveParameterValue(
                            boundBrowser, variables);
                } else {
                    // Without a bound browser, the current page is used.
                    guardBrowser = variables.get("web_page");
                }
                if (healSelector) {
                    // The hook is called only while the runtime control is active. A null healed
                    // selector keeps the original selector and leaves the binding as it was.
                    runtimeControl.checkActive();
                    String healedSelector = runtimeControl.getStepRecoveryHook()
                            .browserGuardSelector(executionContext, step, phase.value(),
                                    index, guardBrowser, selector);
                    if (healedSelector != null) {
                        selector = healedSelector;
                        // Keep the repaired selector bound to the page it was repaired against.
                        bindToBrowser = true;
                    }
                }
            }
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            Boolean exists = valueResolver.resolveBoolean(condition.getExists(), variables);
            Object expected = valueResolver.resolveValue(condition.getExpected(), variables);
            Long timeoutMs = valueResolver.resolveLong(condition.getTimeoutMs(), variables);
            // The unresolved expected value is inspected so that references to sensitive
            // variables are redacted from diagnostics.
            ParameterValue expectedSource = ParameterValue.fixed(condition.getExpected());
            // The expected value counts as sensitive only for schemas that use it, and then when
            // any of three checks holds. The first is a keyword or schema hint in the condition's
            // text. The second is a sensitive binding of the unresolved expected value. The third
            // is a root variable the recorder redacts.
            boolean expectedSensitive = schema.usesExpectedField() && (isSensitive(condition, plan.getLocator(), schema)
                    || RunTraceRecorder.sensitiveBinding(task, expectedSource, variables)
                    || RunTraceRecorder.bindingRoots(expectedSource).stream().anyMatch(name -> isSensitiveVariable(task, name)));
            // The per-condition copy keeps this condition's expected and actual values from
            // masking text in later conditions' reports.
            Set<String> samples = new HashSet<>(sensitiveSamples);
            if (expectedSensitive && expected instanceof String) {
                samples.add((String) expected);
            }
            probe.put("type", FailureDiagnostics.redact(type, samples));
            probe.put("platform", FailureDiagnostics.redact(plan.getPlatform(), samples));
            probe.put("selector", RunTraceRecorder.diagnosticValue(selector, samples));
            probe.put("xpath", RunTraceRecorder.diagnosticValue(xpath, samples));
            probe.put("timeoutMs", timeoutMs);
            probe.put("expectedExists", exists);
            // A sensitive expected value is shown only as "<redacted>" plus its length. For
            // example, a 12-character value becomes expected "<redacted>" with expectedLength 12.
            probe.put("expected", expectedSensitive ? "<redacted>"
                    : RunTraceRecorder.diagnosticValue(expected, samples));
            if (expectedSensitive) {
                probe.put("expectedLength", valueLength(expected));
            }
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }

            // Validation runs in this order: platform support, locator, exists, expected. Each
            // failure keeps the fields already written to the probe and adds passed false.
            if (plan.getProbeSchema() == null) {
                probe.put("passed", false);
                probes.add(probe);
                updateProbeVariable(variables, probes);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase, "GUARD_UNSUPPORTED_PLATFORM",
                                "Guard condition type " + type + " does not support platform: "
                                        + plan.getPlatform(), probes, samples));
            }

            probe.put("operationType", plan.getProbeSchema().getOperationType());
            // A locator key named by the plan means a locator is required, and a null or blank
            // resolved locator fails here.
            if (plan.getLocatorKey() != null && (plan.getLocator() == null || plan.getLocator().trim().isEmpty())) {
                probe.put("passed", false);
                probes.add(probe);
                updateProbeVariable(variables, probes);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase, "GUARD_INVALID_LOCATOR",
                                "Guard condition is missing a valid " + plan.getLocatorKey(), probes, samples));
            }
            if (schema.usesExistsField() && exists == null) {
                probe.put("passed", false);
                probes.add(probe);
                updateProbeVariable(variables, probes);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase, "GUARD_INVALID_EXISTS",
                                "Guard condition exists must resolve to a boolean", probes, samples));
            }
            // This tests the unresolved expected value, so a reference that resolves to null is
            // not caught by this check.
            if (schema.usesExpectedField() && condition.getExpected() == null) {
                probe.put("passed", false);
                probes.add(probe);
                updateProbeVariable(variables, probes);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase, "GUARD_INVALID_EXPECTED",
                                "Guard condition expected value is required for " + type, probes, samples));
            }

            // The name is unique per step, phase and condition. For example, global sequence 7,
            // postconditions, index 2 gives "__guard_matches_7_postconditions_2".
            String outputVariable = "__guard_matches_"
                    + step.getGlobalSequence() + "_" + phase.value() + "_" + index;
            Map<String, Object> guardFields = guardFields(
                    type, plan.getPlatform(), selector, xpath, exists, expected, timeoutMs,
                    outputVariable);
            // Only a bound browser guard gets an explicit web_page field, set to the resolved
            // browser or the healed page.
            if (bindToBrowser && "browser".equals(plan.getPlatform())) {
                guardFields.put("web_page", guardBrowser);
            }
            long probeStartedAt = System.nanoTime();
            // For sensitive guards the first probe run is bracketed by recordAssignment calls on
            // the output variable. The finally block makes sure the closing call runs even when
            // the probe throws.
            if (expectedSensitive) {
                RunTraceRecorder.recordAssignment(task, outputVariable, true);
            }
            GuardProbeRunner.ProbeOutcome outcome;
            try {
                outcome = probeRunner.run(executionContext, plan, guardFields, outputVariable);
            } finally {
                if (expectedSensitive) {
                    RunTraceRecorder.recordAssignment(task, outputVariable, false);
                }
            }
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            // Browser existence checks are polled until they pass or the timeout elapses.
            if ("browser".equals(plan.getPlatform())
                    && "element.exists".equals(type)) {
                // The budget defaults to 10000 ms, and a negative timeout clamps to zero, which
                // allows only the first probe. It is measured from probeStartedAt, so the first
                // probe's own time counts against it.
                long waitBudgetNanos = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(Math.max(0L,
                        timeoutMs == null ? 10000L : timeoutMs));
                // Repeats while the probe succeeds but the comparison fails, sleeping at most 100
                // ms or whatever budget is left. With timeoutMs 250 that is roughly two 100 ms
                // sleeps, then one shorter sleep, with a probe after each.
                while (outcome.getResult() != null && outcome.getResult().isSuccess()) {
                    immediateDenial = deniedGuard(executionContext);
                    if (immediateDenial != null) {
                        return immediateDenial;
                    }
                    if (comparator.compare(schema, exists, expected, outcome.getMatchCount(), outcome.getActualValue())) {
                        break;
                    }
                    long remaining = waitBudgetNanos - (System.nanoTime() - probeStartedAt);
                    if (remaining <= 0L) {
                        break;
                    }
                    immediateDenial = deniedGuard(executionContext);
                    if (immediateDenial != null) {
                        return immediateDenial;
                    }
                    try {
                        java.util.concurrent.TimeUnit.NANOSECONDS.sleep(
                                java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(100L) > remaining
                                        ? remaining : java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(100L));
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and a failed outcome with zero matches
                        // replaces the last one, so the condition is reported as
                        // GUARD_PROBE_FAILED.
                        Thread.currentThread().interrupt();
                        outcome = new GuardProbeRunner.ProbeOutcome(StepResult.failure(
                                "Guard wait interrupted"), 0, null);
                        break;
                    }
                    outcome = probeRunner.run(executionContext, plan, guardFields, outputVariable);
                }
            }
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            StepResult probeResult = outcome.getResult();
            Object actualValue = outcome.getActualValue();
            int matchCount = outcome.getMatchCount();
            probe.put("matchCount", matchCount);
            // Adding the actual value to the samples masks it in the probe message and technical
            // detail as well.
            if (expectedSensitive && actualValue instanceof String) {
                samples.add((String) actualValue);
            }
            probe.put("actual", expectedSensitive ? "<redacted>"
                    : RunTraceRecorder.diagnosticValue(actualValue, samples));
            if (expectedSensitive) {
                probe.put("actualLength", valueLength(actualValue));
            }
            probe.put("probeSuccess", probeResult != null && probeResult.isSuccess());
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            // A null or unsuccessful probe result fails the condition without comparing.
            if (probeResult == null || !probeResult.isSuccess()) {
                probe.put("passed", false);
                probe.put("probeMessage", probeResult != null
                        ? FailureDiagnostics.redact(probeResult.getMessage(), samples)
                        : "guard probe returned null");
                immediateDenial = deniedGuard(executionContext);
                if (immediateDenial != null) {
                    return immediateDenial;
                }
                probes.add(probe);
                updateProbeVariable(variables, probes);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase, "GUARD_PROBE_FAILED",
                                "Guard probe failed: " + probe.get("probeMessage"), probes, samples));
            }

            boolean passed = comparator.compare(
                    schema, exists, expected, matchCount, actualValue);
            immediateDenial = deniedGuard(executionContext);
            if (immediateDenial != null) {
                return immediateDenial;
            }
            probe.put("passed", passed);
            probes.add(probe);
            updateProbeVariable(variables, probes);
            // Both snapshots were already redacted when they were stored in the probe. When the
            // comparator normalizes the actual value to empty, null is passed as actual. The
            // condition's own failure message, if it has one, replaces the generic sentence.
            if (!passed) {
                Object expectedSnapshot = probe.get("expected");
                // Report the redacted snapshots rather than the raw values.
                Object actualSnapshot = comparator.normalize(actualValue).isEmpty()
                        ? null : probe.get("actual");
                String technicalDetail = comparator.failureDetail(
                        schema, exists, expectedSnapshot, matchCount, actualSnapshot);
                return failOrRecover(step, executionContext, guards, phase, allowRecovery,
                        createFailure(step, guards, phase,
                                phase == GuardPhase.PRECONDITION
                                        ? "GUARD_PRECONDITION_FAILED" : "GUARD_POSTCONDITION_FAILED",
                                technicalDetail,
                                comparator.comparisonSummary(schema, exists, expectedSnapshot,
                                        matchCount, actualSnapshot),
                                valueResolver.resolveString(condition.getFailureMessage(), variables),
                                probes, samples));
            }
        }

        immediateDenial = deniedGuard(executionContext);
        if (immediateDenial != null) {
            return immediateDenial;
        }
        // After all conditions pass, the full list of passed probes is published one last time.
        updateProbeVariable(variables, probes);
        return GuardEvaluationResult.passed();
    }

    /**
     * The retry callback evaluates the same phase with allowRecovery false, so failures inside it
     * reach the recovery runner with recovery disallowed. A denial found after recovery replaces
     * the recovered result.
     */
    private GuardEvaluationResult failOrRecover(Step step, ExecutionContext executionContext,
                                                OperationGuards guards, GuardPhase phase,
                                                boolean allowRecovery,
                                                StepResult failureResult) {
        GuardEvaluationResult immediateDenial = deniedGuard(executionContext);
        if (immediateDenial != null) {
            return immediateDenial;
        }
        GuardEvaluationResult result = recoveryRunner.recover(executionContext, guards, failureResult,
                phase, allowRecovery, () -> evaluate(step, executionContext, phase, false));
        immediateDenial = deniedGuard(executionContext);
        return immediateDenial != null ? immediateDenial : result;
    }

    /**
     * Wraps the runner's denial, if any, in a failed result. Null means evaluation may continue.
     */
    private static GuardEvaluationResult deniedGuard(ExecutionContext context) {
        StepResult denial = GuardProbeRunner.denialResult(context);
        return denial != null ? GuardEvaluationResult.failed(denial) : null;
    }

    private Map<String, Object> guardFields(String type, String platform, String selector,
                                            String xpath, Boolean exists, Object expected,
                                            Long timeoutMs, String outputVariable) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("type", type);
        fields.put("platform", platform);
        fields.put("selector", selector);
        fields.put("xpath", xpath);
        fields.put("exists", exists);
        fields.put("expected", expected);
        fields.put("timeoutMs", timeoutMs);
        // Rounds milliseconds up to whole seconds, with at least 1 and a default of 10. For
        // example, 1500 ms gives (1500 + 999) / 1000 = 2, and 0 ms gives 1.
        fields.put("timeoutSeconds", timeoutMs == null ? 10L : Math.max(1L, (timeoutMs + 999L) / 1000L));
        fields.put("__probeOutput", outputVariable);
        return fields;
    }

    /**
     * The snapshots are copies, so later put calls on the probe objects do not change a list
     * already published.
     */
    private void updateProbeVariable(Map<String, Object> variables, List<GuardProbeReport> probes) {
        variables.put(GUARD_PROBE_VARIABLE,
                GuardProbeReport.snapshots(probes));
    }

    /**
     * Matches the condition's raw name, selector, xpath and expected value, plus the resolved
     * locator, against fixed keywords and the schema's hints, case-insensitively. For example, a
     * selector "#Password-Field" returns true.
     */
    private boolean isSensitive(OperationGuardCondition condition, String resolvedLocator,
                                GuardConditionSchema schema) {
        StringBuilder combined = new StringBuilder();
        appendSensitivitySource(combined, condition.getName());
        appendSensitivitySource(combined, condition.getSelector());
        appendSensitivitySource(combined, condition.getXpath());
        appendSensitivitySource(combined, condition.getExpected());
        appendSensitivitySource(combined, resolvedLocator);
        String text = combined.toString().toLowerCase(Locale.ROOT);
        if (text.contains("password") || text.contains("secret") || text.contains("token")
                || text.contains("cookie") || text.contains("authorization")) {
            return true;
        }
        for (String hint : schema.getSensitiveHints()) {
            if (text.contains(hint.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The leading space keeps neighbouring fields from running together into a false keyword
     * match. Null fields are skipped.
     */
    private void appendSensitivitySource(StringBuilder builder, Object value) {
        if (value != null) {
            builder.append(' ').append(value);
        }
    }

    private int valueLength(Object value) {
        return value == null ? 0 : String.valueOf(value).length();
    }

    /**
     * A variable counts as sensitive when the trace recorder would show its value as "<redacted>".
     */
    private static boolean isSensitiveVariable(Task task, String name) {
        return "<redacted>".equals(RunTraceRecorder.diagnosticValue(
                task, name, "diagnostic sample"));
    }

    private StepResult createFailure(Step step, OperationGuards guards, GuardPhase phase,
                                     String defaultErrorCode, String technicalDetail,
                                     List<GuardProbeReport> probes, Set<String> samples) {
        return createFailure(step, guards, phase, defaultErrorCode, technicalDetail, null,
                null, probes, samples);
    }

    private StepResult createFailure(Step step, OperationGuards guards, GuardPhase phase,
                                     String defaultErrorCode, String technicalDetail,
                                     String safeCheckContext, String rawFailureMessage,
                                     List<GuardProbeReport> probes, Set<String> samples) {
        // Every failure path adds the failing probe last, so the last report describes it. The
        // unsupported-action path passes an empty list and gets a blank report.
        GuardProbeReport failed = probes.isEmpty() ? new GuardProbeReport()
                : probes.get(probes.size() - 1);
        String conditionName = FailureDiagnostics.redact(
                (String) failed.get("name"), samples).trim();
        String stepName = FailureDiagnostics.redact(
                OperationDisplaySupport.getDisplayLabel(step.getOperation()), samples);
        String conditionText = conditionName.isEmpty() ? "the check"
                : "the check " + JSONObject.quote(conditionName);
        // For example, a condition named "Logged in" on step "Open menu" with summary S reads:
        // Open menu: the check "Logged in" did not pass (S).
        String contextSuffix = safeCheckContext == null ? " could not be completed."
                : " did not pass (" + safeCheckContext + ").";
        String operationType = (String) failed.get("operationType");
        String technicalText = (operationType == null ? "" : operationType + ": ") + technicalDetail;
        technicalText = FailureDiagnostics.redact(technicalText, samples);
        Log.warn("GuardEvaluator", "%s at %s: %s",
                phase.value(), step.getOperationPath(), technicalText);

        Map<String, Object> data = new HashMap<>();
        String errorCode = guards.getErrorCode();
        // The guards' own error code wins over the default code when it is not blank.
        data.put("__error_code", errorCode != null && !errorCode.trim().isEmpty()
                ? errorCode : defaultErrorCode);
        data.put("__error_operation_type", step.getOperation().getOperationType());
        data.put("__error_operation_index", step.getOperationIndex());
        data.put("__error_step_index", step.getGlobalSequence());
        data.put("__error_raised", true);
        data.put("__error_propagated", true);
        data.put("__verification_failed", phase == GuardPhase.POSTCONDITION);
        data.put("__guard_phase", phase.value());
        data.put("__guard_failed", true);
        data.put("__guard_probe", GuardProbeReport.snapshots(probes));
        data.put("__guard_failure", Map.of(
                "stepName", stepName,
                "stepIndex", step.getOperationIndex() + 1,
                "phase", phase.value(),
                "technicalDetail", technicalText));
        String failureReason = rawFailureMessage != null && !rawFailureMessage.isBlank()
                ? FailureDiagnostics.redact(rawFailureMessage, samples)
                : conditionText + contextSuffix;
        String failureMessage = stepName + ": " + failureReason;
        return StepResult.failure(failureMessage, data);
    }
}
