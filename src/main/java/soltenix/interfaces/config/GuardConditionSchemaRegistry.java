/*
 * Process-wide table of the built-in guard condition types. Each type names the comparator that
 * judges it, whether it reads the condition's exists and expected fields, extra sensitivity hints,
 * and one probe per platform: the operation run to look the element up and its parameter
 * templates. Probe templates use the guard fields (${selector}, ${xpath}, ${web_page},
 * ${__probeOutput}) that GuardEvaluator renders; every probe writes what it found into the
 * ${__probeOutput} variable, a list of matches for the element probes and the text for the text
 * probes.
 */
package soltenix.interfaces.config;

import soltenix.interfaces.model.guard.GuardConditionSchema;
import soltenix.interfaces.model.guard.GuardProbeSchema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GuardConditionSchemaRegistry {

    /** Words that mark an expected text value as a secret beyond GuardEvaluator's fixed keywords. */
    private static final List<String> TEXT_SENSITIVE_HINTS = List.of("passcode", "pin", "otp", "credential");

    private final Map<String, GuardConditionSchema> schemas = new LinkedHashMap<>();

    private GuardConditionSchemaRegistry() {
        Map<String, GuardProbeSchema> elementProbes = probes("getAll");
        Map<String, GuardProbeSchema> textProbes = probes("getText");
        register("element.exists", "exists", true, false, Collections.emptyList(), elementProbes);
        register("element.countEquals", "countEquals", false, true, Collections.emptyList(), elementProbes);
        register("element.countAtLeast", "countAtLeast", false, true, Collections.emptyList(), elementProbes);
        register("element.countAtMost", "countAtMost", false, true, Collections.emptyList(), elementProbes);
        register("element.textEquals", "equals", false, true, TEXT_SENSITIVE_HINTS, textProbes);
        register("element.textContains", "contains", false, true, TEXT_SENSITIVE_HINTS, textProbes);
        register("element.textMatchesRegex", "matchesRegex", false, true, TEXT_SENSITIVE_HINTS, textProbes);
    }

    private static final class Holder {
        private static final GuardConditionSchemaRegistry INSTANCE = new GuardConditionSchemaRegistry();
    }

    public static GuardConditionSchemaRegistry getInstance() {
        return Holder.INSTANCE;
    }

    /** Returns the schema of a guard condition type, or null for an unknown or null type. */
    public GuardConditionSchema getSchema(String type) {
        return type != null ? schemas.get(type) : null;
    }

    private void register(String type, String comparator, boolean usesExists, boolean usesExpected,
            List<String> sensitiveHints, Map<String, GuardProbeSchema> probes) {
        schemas.put(type, new GuardConditionSchema(type, comparator, usesExists, usesExpected,
                sensitiveHints, probes));
    }

    /**
     * One probe per platform running the platform's element.&lt;action&gt; operation. The browser
     * probe locates by CSS selector on the bound or current page, Android and Windows by xpath.
     */
    private static Map<String, GuardProbeSchema> probes(String action) {
        Map<String, GuardProbeSchema> probes = new LinkedHashMap<>();
        probes.put("browser", new GuardProbeSchema("web.element." + action, Map.of(
                "browser", "${web_page}",
                "element", "${selector}",
                "outputVariable", "${__probeOutput}")));
        probes.put("android", new GuardProbeSchema("android.element." + action, Map.of(
                "xpath", "${xpath}",
                "outputVariable", "${__probeOutput}")));
        probes.put("windows", new GuardProbeSchema("win.element." + action, Map.of(
                "locator", "${xpath}",
                "outputVariable", "${__probeOutput}")));
        return Collections.unmodifiableMap(probes);
    }
}
